package uk.ac.ic.doc.automed.matching.modules;

import java.util.ArrayList;
import java.util.Hashtable;

import uk.ac.ic.doc.automed.matching.SchemaElementPair;

/**
 * Classifies each vector of one set among the vectors of another: the degree of a vector x to a
 * vector y is its closeness 1/(1+d(x,y)) divided by the closeness of x to the nearest vector of
 * the other set, so the nearest gets 1.0 and the others less, down towards 0.
 */
public class ClustererClassifier {

	/**
	 * The degrees of every pair of a vector of the first set and one of the second, keyed by the
	 * pair of their elements; empty if either set is null
	 */
	public static Hashtable<SchemaElementPair, Double> getRelativeDegrees(ArrayList<ElementVectorRepresentation> first,
			ArrayList<ElementVectorRepresentation> second) {
		Hashtable<SchemaElementPair, Double> degrees = new Hashtable<SchemaElementPair, Double>();
		if (first == null || second == null)
			return degrees;
		for (ElementVectorRepresentation x : first) {
			double nearest = 0;
			for (ElementVectorRepresentation y : second)
				nearest = Math.max(nearest, 1 / (1 + x.distanceTo(y)));
			for (ElementVectorRepresentation y : second)
				degrees.put(new SchemaElementPair(x.getSchemaElement(), y.getSchemaElement()),
						1 / (1 + x.distanceTo(y)) / nearest);
		}
		return degrees;
	}
}
