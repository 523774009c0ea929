/*
 * Defines the overlap relationship as one shared instance at frame index 4 with strength 3,
 * printed as "overlaps with".
 */
package uk.ac.ic.doc.automed.matching.relationships;

public class Overlapness extends SemanticRelationship {
    public static final int INDEX = 4;
    public static final SemanticRelationship INSTANCE = new Overlapness();

    public final String NAME = "Overlapness";

    public final String REL_BETWEEN_ELEMENTS = "overlaps with";

    private Overlapness() {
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
     * Identity equality suffices, as INSTANCE is the only object the private constructor permits.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return false;
    }

    private static final int strength = 3;
}
