package uk.ac.ic.doc.automed.matching.modules;

import uk.ac.ic.doc.automed.matching.SchemaElement;

/**
 * A schema element described by a vector of numbers, for comparing it with others.
 */
public class ElementVectorRepresentation {

	private SchemaElement element;
	private double[] vector;

	public ElementVectorRepresentation(SchemaElement element, double[] vector) {
		this.element = element;
		this.vector = vector;
	}

	SchemaElement getSchemaElement() {
		return element;
	}

	/**
	 * The Euclidean distance of the two vectors
	 */
	double distanceTo(ElementVectorRepresentation other) {
		double sum = 0;
		for (int i = 0; i < vector.length; i++)
			sum += (vector[i] - other.vector[i]) * (vector[i] - other.vector[i]);
		return Math.sqrt(sum);
	}
}
