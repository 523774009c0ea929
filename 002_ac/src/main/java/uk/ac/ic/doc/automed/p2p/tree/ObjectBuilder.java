package uk.ac.ic.doc.automed.p2p.tree;

import java.util.HashMap;
import java.util.Map;

import uk.ac.ic.doc.automed.reps.Model;

/**
 * Makes the objects a tree describes in the local repository.
 */
public abstract class ObjectBuilder {

	protected Root tree;

	/** The models made, by name */
	protected Map modelMap = new HashMap();

	public ObjectBuilder(Root tree) {
		this.tree = tree;
	}

	/**
	 * Removes a model that could not be made whole
	 */
	protected void retractModel(Model model) {
		model.retract();
	}
}
