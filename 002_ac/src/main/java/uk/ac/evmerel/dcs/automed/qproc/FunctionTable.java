package uk.ac.evmerel.dcs.automed.qproc;

import java.util.HashMap;

/**
 * The functions an {@link Evaluator} can apply, by the name of their function or special cell.
 */
public class FunctionTable {

	private HashMap<String, BuiltInFunction> functions = new HashMap<String, BuiltInFunction>();

	/**
	 * Registers a function under a name, replacing any function of that name.
	 */
	public void addFunction(String name, BuiltInFunction f) {
		functions.put(name, f);
	}

	/**
	 * The function of that name, or null.
	 */
	public BuiltInFunction getFunction(String name) {
		return functions.get(name);
	}
}
