package uk.ac.ic.doc.automed.editor;

/**
 * What a tool's entry point gives back to the editor that ran it. The tools return null: they
 * show or print their results themselves.
 */
public class UserActionResult {
}
