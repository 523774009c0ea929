package uk.ac.ic.doc.automed.qproc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.ac.ic.doc.automed.wrappers.AutoMedType;

/**
 * A variable of a query: the sub-goals and the fields it is bound to, and the constant an
 * equality in the query gives it, if any.
 */
public class QueryVariable {

	private String name;
	private List<QuerySubGoal> subGoals = new ArrayList<QuerySubGoal>();
	private List<String> boundFields = new ArrayList<String>();
	private AutoMedType constant;

	public QueryVariable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addSubGoal(QuerySubGoal sg) {
		subGoals.add(sg);
	}

	public List getSubGoals() {
		return subGoals;
	}

	public void addBoundField(String field) {
		boundFields.add(field);
	}

	/**
	 * Set by the equality that binds this variable to a constant
	 */
	void setConstant(AutoMedType constant) {
		this.constant = constant;
	}

	public boolean isConstant() {
		return constant != null;
	}

	/**
	 * True when the two variables are bound to the same field of the same table, so stand for the
	 * same values
	 */
	public boolean isMappableTo(QueryVariable v) {
		return !Collections.disjoint(columns(), v.columns());
	}

	/**
	 * The fields bound, each as table,field
	 */
	private List<String> columns() {
		List<String> columns = new ArrayList<String>();
		for (int i = 0; i < boundFields.size(); i++)
			columns.add(subGoals.get(i).getElements()[0] + "," + boundFields.get(i));
		return columns;
	}

	/**
	 * False only when both variables are constants of different values
	 */
	public boolean isConsistentWith(QueryVariable v) {
		return !isConstant() || !v.isConstant() || constant.toString().equals(v.constant.toString());
	}

	public String toString() {
		return name;
	}
}
