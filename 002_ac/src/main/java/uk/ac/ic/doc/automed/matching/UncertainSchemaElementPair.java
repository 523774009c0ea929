package uk.ac.ic.doc.automed.matching;

import it.unibo.cs.belief.MassPotential;

/**
 * A pair of elements together with the mass a module assigns to the semantic relationships that
 * may hold between them.
 */
public class UncertainSchemaElementPair extends SchemaElementPair {

	private MassPotential massPotential;

	public UncertainSchemaElementPair(SchemaElementPair pair, MassPotential massPotential) {
		super(pair.getFirstElement(), pair.getSecondElement());
		this.massPotential = massPotential;
	}

	public String toString() {
		return super.toString() + ": " + massPotential;
	}
}
