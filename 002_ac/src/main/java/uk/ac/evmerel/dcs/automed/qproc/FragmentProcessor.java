package uk.ac.evmerel.dcs.automed.qproc;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;

/**
 * Finds the parts of a reformulated query that one data source can answer: each largest part
 * whose schemes, written &lt;&lt;S:name&gt;&gt;, all belong to one source schema S, and that uses
 * no variable bound outside it, becomes a call <code>$wrapper S q</code> that the evaluator
 * runs through the wrapper of S.
 */
public class FragmentProcessor {

	/** The source of the schemes below each cell: a schema name, "" for none, null for several */
	private final Map<Cell, String> sources = new IdentityHashMap<Cell, String>();

	public void process(ASG asg) throws Exception {
		sources.clear();
		source(asg.root());
		place(asg.root(), true);
	}

	/**
	 * Returns the wrapper of the named source schema
	 */
	protected AutoMedWrapper getWrapper(String schemaName) throws NotFoundException {
		return AutoMedWrapper.getWrapper(Schema.getSchema(schemaName));
	}

	private String source(Cell c) {
		String s = "";
		if (c.isScheme() && ((String) c.data()).indexOf(':') > 0)
			s = ((String) c.data()).substring(2, ((String) c.data()).indexOf(':'));
		else if (c.l() != null) {
			String l = source(c.l()), r = source(c.r());
			s = l == null || r == null ? null : l.isEmpty() ? r : r.isEmpty() || r.equals(l) ? l : null;
		}
		sources.put(c, s);
		return s;
	}

	/**
	 * Makes calls of the largest parts below the cell that one source answers
	 * @param expression	the cell is a whole expression: not a function part of an application
	 * nor the qualifiers and head of a comprehension
	 */
	private void place(Cell c, boolean expression) throws NotFoundException {
		String s = sources.get(c);
		if ("".equals(s))
			return;
		if (expression && s != null && free(c).isEmpty()) {
			Cell q = c.copy();
			for (Cell scheme : new ASG(q).listOfSchemes())
				scheme.overwrite(new Cell(Cell.scheme, "<<" + ((String) scheme.data()).substring(s.length() + 3)));
			Cell name = new Cell(Cell.constant, s);
			name.setData(getWrapper(s));
			c.overwrite(Cell.wrapperCall(name, q));
		} else if (c.l() != null) {
			place(c.l(), false);
			place(c.r(), !c.representsComprehension());
		}
	}

	/**
	 * Returns the variables that the cell uses and does not bind itself
	 */
	private static Set<Object> free(Cell c) {
		Set<Object> free = new HashSet<Object>();
		if (c.isVariable())
			free.add(c.data());
		else if (c.representsComprehension() && c.l().r().representsGenerator()) {
			free.addAll(free(c.r()));
			free.removeAll(free(c.l().r().l().r()));
			free.addAll(free(c.l().r().r()));
		} else if (c.isLambda()) {
			free.addAll(free(c.r()));
			free.removeAll(free(c.l()));
		} else if (c.l() != null) {
			free.addAll(free(c.l()));
			free.addAll(free(c.r()));
		}
		return free;
	}
}
