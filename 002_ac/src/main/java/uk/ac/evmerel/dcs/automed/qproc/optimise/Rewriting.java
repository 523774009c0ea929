package uk.ac.evmerel.dcs.automed.qproc.optimise;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.Cell;

/**
 * Applies rules over a query graph and takes apart and builds the query shapes the rules
 * work on. A comprehension <code>Comp q1 (Comp q2 h)</code> is treated as one unit: rules are
 * tried at its outermost cell, never at the inner <code>Comp q2 h</code>, whose replacement by
 * a non-comprehension would turn it into the head.
 */
final class Rewriting {

	private Rewriting() {
	}

	/**
	 * Repeats {@link #pass} until no rule applies.
	 * @return true if any rule was applied
	 */
	static boolean rewrite(ASG asg, Rule[] rules) {
		boolean changed = false;
		while (pass(asg.root(), rules))
			changed = true;
		return changed;
	}

	/**
	 * Tries every rule once at every cell, children first; generator patterns are skipped.
	 * @return true if a rule was applied
	 */
	static boolean pass(Cell c, Rule[] rules) {
		if (c == null)
			return false;
		boolean changed = false;
		if (c.representsComprehension()) {
			for (Cell q : qualifiers(c))
				changed |= pass(q.representsGenerator() ? q.r() : q, rules);
			changed |= pass(head(c), rules);
		} else {
			changed |= pass(c.l(), rules);
			changed |= pass(c.r(), rules);
		}
		for (Rule rule : rules)
			changed |= rule.apply(c);
		return changed;
	}

	/**
	 * A rule tried at each generator of a comprehension in turn, until it applies at one.
	 */
	abstract static class GeneratorRule implements Rule {
		public boolean apply(Cell c) {
			if (!c.representsComprehension())
				return false;
			ArrayList<Cell> quals = qualifiers(c);
			for (int i = 0; i < quals.size(); i++)
				if (quals.get(i).representsGenerator() && applyAt(c, quals, i))
					return true;
			return false;
		}

		/**
		 * Attempts to apply the rule at the generator quals[i] of the comprehension c.
		 * @return true if the rule was applied
		 */
		abstract boolean applyAt(Cell c, ArrayList<Cell> quals, int i);
	}

	/**
	 * True for a one-element list [e].
	 */
	static boolean isSingleton(Cell c) {
		return c.isApply() && c.l().isApply() && c.l().l().isConsConstructor() && c.r().isConstructor()
				&& "[]".equals(c.r().data());
	}

	/**
	 * True for <code>a op b</code>, op being e.g. "(++)".
	 */
	static boolean isOp(Cell c, String op) {
		return c.isApply() && c.l().isApply() && (c.l().l().isSpecial() || c.l().l().isFunction())
				&& op.equals(c.l().l().text());
	}

	static Cell op(String op, Cell a, Cell b) {
		return new Cell(new Cell(new Cell(op.equals("(++)") || op.equals("(--)") ? Cell.special : Cell.function, op), a), b);
	}

	/**
	 * The operands of a chain of op, left to right.
	 */
	static ArrayList<Cell> operands(Cell c, String op) {
		ArrayList<Cell> operands = new ArrayList<Cell>();
		if (isOp(c, op)) {
			operands.addAll(operands(c.l().r(), op));
			operands.addAll(operands(c.r(), op));
		} else {
			operands.add(c);
		}
		return operands;
	}

	/**
	 * The operands joined by op, nested to the left.
	 */
	static Cell chain(List<Cell> operands, String op) {
		Cell c = operands.get(0);
		for (int i = 1; i < operands.size(); i++)
			c = op(op, c, operands.get(i));
		return c;
	}

	/**
	 * The wrapper of <code>$wrapper W q</code> (the data of W), or null for other cells.
	 */
	static Object wrapperOf(Cell c) {
		if (c.isApply() && c.l().isApply() && c.l().l().isSpecial() && "$wrapper".equals(c.l().l().text())
				&& c.r().data() instanceof ASG)
			return c.l().r().data();
		return null;
	}

	/**
	 * The cells in their order, except that each cell with a wrapper is followed by the later
	 * cells with the same wrapper.
	 * @param wrapperOf the wrapper of a cell, or null
	 */
	static ArrayList<Cell> groupedByWrapper(List<Cell> cells, Function<Cell, Object> wrapperOf) {
		ArrayList<Cell> grouped = new ArrayList<Cell>();
		for (Cell cell : cells) {
			if (grouped.contains(cell))
				continue;
			grouped.add(cell);
			Object wrapper = wrapperOf.apply(cell);
			if (wrapper != null)
				for (Cell other : cells)
					if (!grouped.contains(other) && wrapper.equals(wrapperOf.apply(other)))
						grouped.add(other);
		}
		return grouped;
	}

	static ArrayList<Cell> qualifiers(Cell comp) {
		ArrayList<Cell> qualifiers = new ArrayList<Cell>();
		for (Cell c = comp; c.representsComprehension(); c = c.r())
			qualifiers.add(c.l().r());
		return qualifiers;
	}

	static Cell head(Cell comp) {
		Cell c = comp;
		while (c.representsComprehension())
			c = c.r();
		return c;
	}

	/**
	 * <code>[head | qualifiers]</code>, or <code>[head]</code> when there is no qualifier.
	 */
	static Cell comprehension(List<Cell> qualifiers, Cell head) {
		Cell c = qualifiers.isEmpty() ? head.singleton() : head;
		for (int i = qualifiers.size() - 1; i >= 0; i--)
			c = new Cell(new Cell(new Cell(Cell.special, "Comp"), qualifiers.get(i)), c);
		return c;
	}

	static Cell generator(Cell pattern, Cell source) {
		return new Cell(new Cell(new Cell(Cell.constructor, "<-"), pattern), source);
	}

	/**
	 * Adds the names of the variables in c.
	 */
	static void variables(Cell c, Set<String> names) {
		if (c == null)
			return;
		if (c.isVariable())
			names.add(c.text());
		variables(c.l(), names);
		variables(c.r(), names);
	}

	/**
	 * Adds the names of the variables bound by the generators among the qualifiers.
	 */
	static void boundVariables(List<Cell> qualifiers, Set<String> names) {
		for (Cell q : qualifiers)
			if (q.representsGenerator())
				variables(q.l().r(), names);
	}

	/**
	 * A copy of c with a copy of value in place of each variable of that name.
	 */
	static Cell substitute(Cell c, String name, Cell value) {
		if (c.isVariable() && c.text().equals(name))
			return value.copy();
		if (c.l() == null)
			return c;
		Cell l = substitute(c.l(), name, value);
		Cell r = substitute(c.r(), name, value);
		return c.isApply() ? new Cell(l, r) : new Cell(Cell.lambda, l, r);
	}
}
