package uk.ac.evmerel.dcs.automed.qproc.optimise;

/**
 * The standard collection of fold functions supporting a range of
 * aggregation, filter and transform functions. These include: <code>count</code>,
 * <code>sum</code>, <code>max</code>, <code>min</code>, <code>sort</code>,
 * <code>distinct</code>, <code>group</code>, <code>gc</code>, <code>flatmap</code> and
 * <code>map</code>.
 */
public class StandardFoldFunctionTable extends FoldFunctionTable {

	public StandardFoldFunctionTable() {
		try {
			// The second argument is 1 for the single-argument functions and 2 for gc, flatmap and
			// map.
			addFoldFunction(new FoldFunction("count", 1, "0"));
			addFoldFunction(new FoldFunction("sum", 1, "0"));
			addFoldFunction(new FoldFunction("max", 1, "-Infinity"));
			addFoldFunction(new FoldFunction("min", 1, "Infinity"));
			addFoldFunction(new FoldFunction("sort", 1, "[]"));
			addFoldFunction(new FoldFunction("distinct", 1, "[]"));
			addFoldFunction(new FoldFunction("group", 1, "[]"));
			addFoldFunction(new FoldFunction("gc", 2, "[]"));
			addFoldFunction(new FoldFunction("flatmap", 2, "[]"));
			addFoldFunction(new FoldFunction("map", 2, "[]"));
		} catch (Exception e) {
			// Any failure while registering is rethrown unchecked, so this constructor need not
			// declare Exception.
			throw new RuntimeException("", e);
		}
	}

}
