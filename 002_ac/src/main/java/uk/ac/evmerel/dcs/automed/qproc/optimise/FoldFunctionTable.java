package uk.ac.evmerel.dcs.automed.qproc.optimise;

import java.util.HashMap;

/**
 * The fold functions known to the optimisers, by name.
 */
public class FoldFunctionTable {

	private HashMap<String, FoldFunction> foldFunctions = new HashMap<String, FoldFunction>();

	public void addFoldFunction(FoldFunction f) {
		foldFunctions.put(f.getName(), f);
	}

	/**
	 * The fold function of that name, or null.
	 */
	FoldFunction getFoldFunction(String name) {
		return foldFunctions.get(name);
	}
}
