package uk.ac.ic.doc.automed.qproc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A sub-goal of a query: one scheme of a generator, as its table and field names, with the
 * variables bound to its fields. Two sub-goals are equal when their schemes are, whichever
 * query they come from.
 */
public class QuerySubGoal {

	private String[] elements;
	private List<QueryVariable> variables = new ArrayList<QueryVariable>();

	/**
	 * @param schemeElements the table name, then the field names
	 */
	public QuerySubGoal(String[] schemeElements) {
		elements = schemeElements;
	}

	public String[] getElements() {
		return elements;
	}

	/**
	 * The field names, without the table name
	 */
	public String[] getFields() {
		return Arrays.copyOfRange(elements, 1, elements.length);
	}

	public boolean hasField(String field) {
		return Arrays.asList(getFields()).contains(field);
	}

	public void addVariable(QueryVariable v) {
		variables.add(v);
	}

	/**
	 * True when this sub-goal is on the same table as the given one and has all of its fields
	 */
	public boolean isMappableTo(QuerySubGoal sg) {
		return elements[0].equals(sg.elements[0]) && Arrays.asList(getFields()).containsAll(Arrays.asList(sg.getFields()));
	}

	/**
	 * The variables of this sub-goal that are bound in other sub-goals too, or null if there are
	 * none
	 */
	public List getSharedVariables() {
		List<QueryVariable> shared = new ArrayList<QueryVariable>();
		for (QueryVariable v : variables)
			if (v.getSubGoals().size() > 1 && !shared.contains(v))
				shared.add(v);
		return shared.isEmpty() ? null : shared;
	}

	public boolean equals(Object o) {
		return o instanceof QuerySubGoal && Arrays.equals(elements, ((QuerySubGoal) o).elements);
	}

	public int hashCode() {
		return Arrays.hashCode(elements);
	}

	public String toString() {
		return "<<" + String.join(",", elements) + ">>";
	}
}
