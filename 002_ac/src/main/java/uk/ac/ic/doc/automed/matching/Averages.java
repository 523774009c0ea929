package uk.ac.ic.doc.automed.matching;

import java.util.Arrays;

/**
 * The statistics of an element's values, as SchemaElement computes them. Equal when the
 * values are.
 */
public class Averages {

	private double[] values;

	public Averages(double[] values) {
		this.values = values;
	}

	public boolean equals(Object o) {
		return o instanceof Averages && Arrays.equals(values, ((Averages) o).values);
	}

	public int hashCode() {
		return Arrays.hashCode(values);
	}

	public String toString() {
		return Arrays.toString(values);
	}
}
