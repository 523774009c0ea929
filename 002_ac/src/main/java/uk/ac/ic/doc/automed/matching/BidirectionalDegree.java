package uk.ac.ic.doc.automed.matching;

/**
 * The similarity degrees of a pair of elements: of the first to the second (forward) and of the
 * second to the first (backward).
 */
public class BidirectionalDegree {

	private double forward;
	private double backward;

	public BidirectionalDegree(double forward, double backward) {
		this.forward = forward;
		this.backward = backward;
	}

	public String toString() {
		return forward + " " + backward;
	}
}
