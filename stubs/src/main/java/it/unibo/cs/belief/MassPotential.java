package it.unibo.cs.belief;

/**
 * Stand-in for the mass potential of the belief-function library it.unibo.cs.belief, which no
 * Maven registry serves: masses assigned to propositions of one frame, not normalised.
 */
public interface MassPotential {

	/**
	 * Adds the given mass to the proposition
	 */
	void addEvidence(Proposition proposition, double mass);
}
