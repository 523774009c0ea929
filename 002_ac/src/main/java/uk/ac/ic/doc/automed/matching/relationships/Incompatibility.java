/*
 * Defines the incompatibility relationship as one shared instance at frame index 0 with strength
 * 0, the lowest of the relationships here, printed as "is incompatible with".
 */
package uk.ac.ic.doc.automed.matching.relationships;

public class Incompatibility extends SemanticRelationship {
    public static final int INDEX = 0;
    public static final SemanticRelationship INSTANCE = new Incompatibility();

    public final String NAME = "Incompatibility";

    public final String REL_BETWEEN_ELEMENTS = "is incompatible with";

    private Incompatibility() {
    }

    public static SemanticRelationship getRelationship() {
        return INSTANCE;
    }

    protected int getStrength() {
        return strength;
    }

    public String getName() {
            return NAME;
    }

    public String toString() {
        return REL_BETWEEN_ELEMENTS;
    }

    /**
     * Only the same object is equal, and only INSTANCE can exist because the constructor is
     * private.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return false;
    }

    private static final int strength = 0;
}
