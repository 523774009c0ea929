package uk.ac.ic.doc.automed.matching;

/**
 * The smallest and the largest of an element's values, in some order: lengths, numbers or text.
 */
public class Range {

	private Comparable min;
	private Comparable max;

	public Range(Comparable min, Comparable max) {
		this.min = min;
		this.max = max;
	}

	public String toString() {
		return min + ".." + max;
	}
}
