package uk.ac.ic.doc.automed.matching;

import java.util.Comparator;

/**
 * A distinct value of an element with the number of times it occurs. An Instance is also the
 * comparator that orders instances by value.
 */
public class Instance implements Comparator<Instance> {

	private String value;
	private Integer count;

	public Instance() {
	}

	public Instance(String value, Integer count) {
		this.value = value;
		this.count = count;
	}

	public int compare(Instance a, Instance b) {
		return a.value.compareTo(b.value);
	}

	public String toString() {
		return value + "(" + count + ")";
	}
}
