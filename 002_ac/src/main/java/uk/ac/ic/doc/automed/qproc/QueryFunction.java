package uk.ac.ic.doc.automed.qproc;

import uk.ac.ic.doc.automed.wrappers.AutoMedFloat;
import uk.ac.ic.doc.automed.wrappers.AutoMedQueryToken;
import uk.ac.ic.doc.automed.wrappers.AutoMedType;
import uk.ac.ic.doc.automed.wrappers.SQLQuery;

/**
 * A comparison of a query variable with a constant, as x &lt; 5, with one of the comparison
 * tokens of SQLQuery. An equality makes the variable a constant. Numbers compare as numbers,
 * other constants as text.
 */
public class QueryFunction {

	private AutoMedQueryToken op;
	private QueryVariable var;
	private AutoMedType constant;

	public QueryFunction(AutoMedQueryToken op, QueryVariable var, AutoMedType constant) {
		this.op = op;
		this.var = var;
		this.constant = constant;
		if (op == SQLQuery.EQUAL)
			var.setConstant(constant);
	}

	/**
	 * True when the two comparisons are on the same variable or on variables that map to each
	 * other
	 */
	public boolean isComparableTo(QueryFunction f) {
		return var == f.var || var.isMappableTo(f.var);
	}

	/**
	 * True when some value satisfies both comparisons
	 */
	public boolean isMutuallyConsistentWith(QueryFunction f) {
		if (op == SQLQuery.EQUAL)
			return f.holdsFor(constant);
		if (f.op == SQLQuery.EQUAL)
			return holdsFor(f.constant);
		if (op == SQLQuery.NOTEQUAL || f.op == SQLQuery.NOTEQUAL || isLowerBound() == f.isLowerBound())
			return true;
		QueryFunction lower = isLowerBound() ? this : f, upper = isLowerBound() ? f : this;
		int c = compare(lower.constant, upper.constant);
		return c < 0 || c == 0 && lower.op == SQLQuery.GREATERTHANEQUAL && upper.op == SQLQuery.LESSTHANEQUAL;
	}

	private boolean isLowerBound() {
		return op == SQLQuery.GREATERTHAN || op == SQLQuery.GREATERTHANEQUAL;
	}

	/**
	 * True when the value satisfies this comparison
	 */
	private boolean holdsFor(AutoMedType value) {
		int c = compare(value, constant);
		if (op == SQLQuery.EQUAL)
			return c == 0;
		if (op == SQLQuery.NOTEQUAL)
			return c != 0;
		if (op == SQLQuery.LESSTHAN)
			return c < 0;
		if (op == SQLQuery.LESSTHANEQUAL)
			return c <= 0;
		if (op == SQLQuery.GREATERTHAN)
			return c > 0;
		return c >= 0;
	}

	private static int compare(AutoMedType a, AutoMedType b) {
		if (a instanceof AutoMedFloat && b instanceof AutoMedFloat)
			return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
		return a.toString().compareTo(b.toString());
	}

	public String toString() {
		return var + " " + op + " " + constant;
	}
}
