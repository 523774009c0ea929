/*
 * Subsumption variant for the superset direction, held as one instance at frame index 3.
 */
package uk.ac.ic.doc.automed.matching.relationships;

public class Superset extends Subsumption {
    public static final Subsumption INSTANCE = new Superset();
    public static final int INDEX = 3;

    public static SemanticRelationship getRelationship() {
        return INSTANCE;
    }

    /**
     * Overwrites the defaults from Subsumption's field initialisers, which run before this body.
     */
    private Superset() {
        REL_BETWEEN_ELEMENTS = "is a superset of";
        NAME = "Superset";

    }
}
