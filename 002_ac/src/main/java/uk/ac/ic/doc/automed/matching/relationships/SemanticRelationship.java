package uk.ac.ic.doc.automed.matching.relationships;

/**
 * A semantic relationship that may hold between two schema elements, such as equivalence. The
 * stronger a relationship, the more it says about the elements.
 */
public abstract class SemanticRelationship {

	public abstract String getName();

	protected abstract int getStrength();
}
