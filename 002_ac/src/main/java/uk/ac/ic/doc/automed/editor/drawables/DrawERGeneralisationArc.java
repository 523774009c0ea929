package uk.ac.ic.doc.automed.editor.drawables;

/**
 * Stand-in for the schema editor's drawing of an ER generalisation arc. Models store only this class's name as
 * the construct's drawable; the editor that draws schemas is not part of this project.
 */
public class DrawERGeneralisationArc {
}
