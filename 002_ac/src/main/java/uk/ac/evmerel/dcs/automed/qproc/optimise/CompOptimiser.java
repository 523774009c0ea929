package uk.ac.evmerel.dcs.automed.qproc.optimise;

import java.util.ArrayList;
import java.util.HashSet;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.Cell;

/**
 * Simplifies comprehensions:
 * <ul>
 * <li>a generator over a comprehension is unnested,
 * <code>[h | Q1; p &lt;- [e | Q2]; Q3]</code> becomes <code>[h | Q1; Q2; p &lt;- [e]; Q3]</code>,
 * the variables bound in Q2 being renamed where the outer comprehension uses the same names;</li>
 * <li>a generator over a one-element list, <code>p &lt;- [e]</code>, is removed: each variable
 * of p not bound before is replaced by its part of e in the rest of the comprehension, and a
 * constant or an already bound variable of p becomes a filter <code>p = e</code>.</li>
 * </ul>
 * Variables bound twice join, as in the evaluator, so the rewritten query gives the same bag.
 */
public class CompOptimiser {

	private Rule[] rules = { new Rewriting.GeneratorRule() {
		boolean applyAt(Cell c, ArrayList<Cell> quals, int i) {
			if (!quals.get(i).r().representsComprehension())
				return false;
			c.overwrite(unnest(c, quals, i));
			return true;
		}
	}, new Rewriting.GeneratorRule() {
		boolean applyAt(Cell c, ArrayList<Cell> quals, int i) {
			Cell result = Rewriting.isSingleton(quals.get(i).r()) ? removeSingleton(quals, i, Rewriting.head(c)) : null;
			if (result == null)
				return false;
			c.overwrite(result);
			return true;
		}
	} };

	public CompOptimiser() {
	}

	/**
	 * Optimises an ASG, modifying it as a side effect.
	 */
	public void optimise(ASG asg) {
		Rewriting.rewrite(asg, rules);
	}

	private static Cell unnest(Cell c, ArrayList<Cell> quals, int i) {
		Cell q = quals.get(i);
		Cell inner = q.r();
		ArrayList<Cell> innerQuals = Rewriting.qualifiers(inner);
		Cell innerHead = Rewriting.head(inner);

		// Names bound inside and used outside the inner comprehension are renamed, except those
		// bound before it, which it joins on wherever it stands.
		HashSet<String> bound = new HashSet<String>();
		Rewriting.boundVariables(quals.subList(0, i), bound);
		HashSet<String> innerBound = new HashSet<String>();
		Rewriting.boundVariables(innerQuals, innerBound);
		HashSet<String> all = new HashSet<String>();
		Rewriting.variables(c, all);
		HashSet<String> outside = new HashSet<String>();
		Rewriting.variables(Rewriting.head(c), outside);
		Rewriting.variables(q.l().r(), outside);
		for (int k = 0; k < quals.size(); k++)
			if (k != i)
				Rewriting.variables(quals.get(k), outside);
		for (String v : innerBound) {
			if (bound.contains(v) || !outside.contains(v))
				continue;
			int n = 1;
			while (all.contains(v + "_" + n))
				n++;
			Cell fresh = new Cell(Cell.variable, v + "_" + n);
			all.add(fresh.text());
			for (int k = 0; k < innerQuals.size(); k++)
				innerQuals.set(k, Rewriting.substitute(innerQuals.get(k), v, fresh));
			innerHead = Rewriting.substitute(innerHead, v, fresh);
		}

		ArrayList<Cell> result = new ArrayList<Cell>(quals.subList(0, i));
		result.addAll(innerQuals);
		result.add(Rewriting.generator(q.l().r(), innerHead.singleton()));
		result.addAll(quals.subList(i + 1, quals.size()));
		return Rewriting.comprehension(result, Rewriting.head(c));
	}

	/**
	 * The comprehension without its singleton generator i, or null if its pattern does not
	 * line up with the element.
	 */
	private static Cell removeSingleton(ArrayList<Cell> quals, int i, Cell head) {
		Cell pattern = quals.get(i).l().r();
		Cell element = quals.get(i).r().l().r();
		ArrayList<Cell> patterns = new ArrayList<Cell>();
		ArrayList<Cell> parts = new ArrayList<Cell>();
		if (!pattern.isApply()) {
			patterns.add(pattern);
			parts.add(element);
		} else if (!spine(pattern, patterns)) {
			return null;
		} else if (!spine(element, parts) || parts.size() != patterns.size()) {
			// As in the evaluator, {x} also matches an element that is not a tuple.
			if (patterns.size() != 1)
				return null;
			parts.clear();
			parts.add(element);
		}
		HashSet<String> bound = new HashSet<String>();
		Rewriting.boundVariables(quals.subList(0, i), bound);
		ArrayList<Cell> result = new ArrayList<Cell>(quals.subList(0, i));
		ArrayList<Cell> rest = new ArrayList<Cell>(quals.subList(i + 1, quals.size()));
		for (int k = 0; k < patterns.size(); k++) {
			Cell p = patterns.get(k);
			if (p.isApply())
				return null;
			if (p.isVariable() && !bound.contains(p.text())) {
				bound.add(p.text());
				for (int j = 0; j < rest.size(); j++)
					rest.set(j, Rewriting.substitute(rest.get(j), p.text(), parts.get(k)));
				head = Rewriting.substitute(head, p.text(), parts.get(k));
				for (int j = k + 1; j < patterns.size(); j++)
					patterns.set(j, Rewriting.substitute(patterns.get(j), p.text(), parts.get(k)));
			} else {
				result.add(Rewriting.op("(=)", p, parts.get(k)));
			}
		}
		result.addAll(rest);
		return Rewriting.comprehension(result, head);
	}

	/**
	 * Adds the components of a tuple; false if c is not a tuple.
	 */
	private static boolean spine(Cell c, ArrayList<Cell> components) {
		for (; c.isApply(); c = c.l())
			components.add(0, c.r());
		return c.isConstructor() && "{}".equals(c.data());
	}
}
