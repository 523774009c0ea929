/*
 * Subsumption variant for the subset direction, held as one instance at frame index 2.
 */
package uk.ac.ic.doc.automed.matching.relationships;

public class Subset extends Subsumption{
    public static final Subsumption INSTANCE = new Subset();
    public static final int INDEX = 2;

    public static SemanticRelationship getRelationship() {
        return INSTANCE;
    }

    /**
     * Runs after Subsumption's field initialisers, so it replaces their defaults with its own name
     * and phrase.
     */
    private Subset() {
        REL_BETWEEN_ELEMENTS = "is a subset of";
        NAME = "Subset";

    }
}
