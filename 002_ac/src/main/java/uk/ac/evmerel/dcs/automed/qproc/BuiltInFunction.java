package uk.ac.evmerel.dcs.automed.qproc;

/**
 * A function of the query language, applied by the {@link Evaluator} once it has as many
 * arguments as its arity.
 */
public interface BuiltInFunction {

	/**
	 * The number of arguments the function takes.
	 */
	int getArity();

	/**
	 * Applies the function. The arguments are unevaluated cells of the graph; the function
	 * forces what it needs through eval. The result replaces the application and is reduced
	 * further by the evaluator.
	 * @param args getArity() argument cells
	 * @param eval the evaluator applying the function
	 * @return the result cell
	 */
	Cell perform(Cell[] args, Evaluator eval);
}
