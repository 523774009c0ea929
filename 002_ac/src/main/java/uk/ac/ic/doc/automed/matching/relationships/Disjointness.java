/*
 * Defines the disjointness relationship as one shared instance at frame index 5 with strength 1,
 * printed as "is disjoint with".
 */
package uk.ac.ic.doc.automed.matching.relationships;

public class Disjointness extends SemanticRelationship {
    public static final int INDEX = 5;
    public static final SemanticRelationship INSTANCE = new Disjointness();

    public final String NAME = "Disjointness";

    public final String REL_BETWEEN_ELEMENTS = "is disjoint with";

    private Disjointness() {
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
     * Equality by identity is enough, because the private constructor leaves INSTANCE as the only
     * object of this class.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return false;
    }

    private static final int strength = 1;
}
