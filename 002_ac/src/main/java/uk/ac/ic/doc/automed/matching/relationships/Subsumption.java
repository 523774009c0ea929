/*
 * Shared base for Subset and Superset. It gives both strength 4, identity equality, and name and
 * phrase accessors over fields that each subclass constructor fills in.
 */
package uk.ac.ic.doc.automed.matching.relationships;

public abstract class Subsumption extends SemanticRelationship {
    protected String NAME = "Subsumption";
    /**
     * Stays null unless a subclass constructor assigns it, so toString returns null for a subclass
     * that does not.
     */
    protected String REL_BETWEEN_ELEMENTS = null;

    public String getName() {
        return NAME;
    }

    public String toString() {
        return REL_BETWEEN_ELEMENTS;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return false;
    }

    protected int getStrength() {
        return strength;
    }

    private static final int strength = 4;

}
