package uk.ac.ic.doc.automed.matching;

/**
 * Two schema elements taken together. Pairs are equal whatever the order of their elements, so
 * the pair of a forward table finds the swapped pair of a backward table.
 */
public class SchemaElementPair {

	private SchemaElement first;
	private SchemaElement second;

	public SchemaElementPair(SchemaElement first, SchemaElement second) {
		this.first = first;
		this.second = second;
	}

	public SchemaElement getFirstElement() {
		return first;
	}

	public SchemaElement getSecondElement() {
		return second;
	}

	public boolean equals(Object o) {
		if (!(o instanceof SchemaElementPair))
			return false;
		SchemaElementPair p = (SchemaElementPair) o;
		return first.equals(p.first) && second.equals(p.second) || first.equals(p.second) && second.equals(p.first);
	}

	public int hashCode() {
		return first.hashCode() + second.hashCode();
	}

	public String toString() {
		return first + " " + second;
	}
}
