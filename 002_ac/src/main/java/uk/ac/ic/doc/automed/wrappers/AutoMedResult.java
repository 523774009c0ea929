package uk.ac.ic.doc.automed.wrappers;

/**
 * The result of a query that a wrapper ran in the language of its data source.
 */
public class AutoMedResult {
}
