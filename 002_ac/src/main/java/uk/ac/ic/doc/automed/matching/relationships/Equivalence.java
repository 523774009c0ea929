/*
 * Defines the equivalence relationship as one shared instance at frame index 1 with strength 5,
 * the highest of the relationships here. StatisticsModule sets and unsets this index in its
 * propositions.
 */
package uk.ac.ic.doc.automed.matching.relationships;

public class Equivalence extends SemanticRelationship {
    public static final int INDEX = 1;
    public static final SemanticRelationship INSTANCE = new Equivalence();

    public final String NAME = "Equivalence";

    public final String REL_BETWEEN_ELEMENTS = "is equivalent to";

    private Equivalence() {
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
     * Identity equality suffices, since the private constructor allows only INSTANCE.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return false;
    }

    private static final int strength = 5;

}
