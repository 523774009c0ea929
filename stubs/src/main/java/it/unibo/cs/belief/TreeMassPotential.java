package it.unibo.cs.belief;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the mass potential of the belief-function library it.unibo.cs.belief, which no
 * Maven registry serves: the masses of the propositions of one frame, in a tree ordered by
 * proposition. Mass given to the same proposition twice adds up.
 */
public class TreeMassPotential implements MassPotential {

	private final TreeMap<Proposition, Double> masses = new TreeMap<Proposition, Double>();

	public TreeMassPotential(Frame frame) {
	}

	/**
	 * Adds the given mass to a copy of the proposition, so later changes to the proposition do not
	 * move it
	 */
	public void addEvidence(Proposition proposition, double mass) {
		masses.merge(proposition.copy(), mass, Double::sum);
	}

	/**
	 * The propositions and their masses, as {Equivalence}=700.0 {Incompatibility,...}=300.0
	 */
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<Proposition, Double> e : masses.entrySet())
			b.append(b.length() > 0 ? " " : "").append(e.getKey()).append('=').append(e.getValue());
		return b.toString();
	}
}
