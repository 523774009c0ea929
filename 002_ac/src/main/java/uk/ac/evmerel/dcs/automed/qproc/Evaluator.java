package uk.ac.evmerel.dcs.automed.qproc;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Evaluates an ASG by graph reduction: the application at the head of the graph is replaced,
 * in place, by the result of its function from the {@link FunctionTable}, until no
 * application is left to reduce.
 * <p>
 * A lambda (built by the comprehension function) is applied by matching its binder against
 * the argument: a variable binds, a constant or an already bound variable must be equal
 * (so generators join on shared variables), a tuple matches component by component, and
 * <code>{x}</code> matches a value that is not a tuple. The body is then copied with the
 * bindings put in; subgraphs without a bound variable are shared, so they are evaluated once.
 * A binder that does not match gives <code>[]</code>.
 */
public class Evaluator {

	private FunctionTable functions;

	public Evaluator(FunctionTable functions) {
		this.functions = functions;
	}

	/**
	 * Evaluates the query; the ASG then holds the result.
	 */
	public void evaluate(ASG asg) {
		evaluate(asg.root());
	}

	/**
	 * Reduces a cell and everything in it, in place.
	 * @throws IllegalArgumentException if the query cannot be evaluated, e.g. a scheme or an
	 * unknown function
	 */
	public void evaluate(Cell cell) {
		weakHeadNF(cell);
		// The last argument is reduced in the loop, so a long list does not nest calls.
		while (cell.isApply()) {
			ArrayList<Cell> args = cell.args();
			for (int i = 0; i < args.size() - 1; i++)
				evaluate(args.get(i));
			cell = args.get(args.size() - 1);
			weakHeadNF(cell);
		}
	}

	/**
	 * Reduces a cell, in place, until its head is no longer a function with all its
	 * arguments: a constructor (list, tuple), a constant or a partial application.
	 */
	public void weakHeadNF(Cell cell) {
		while (true) {
			Cell head = cell.head();
			ArrayList<Cell> args = cell.args();
			int arity;
			BuiltInFunction f = null;
			if (head.isLambda()) {
				arity = 1;
			} else if (head.isFunction() || head.isSpecial() || head.isVariable()) {
				f = functions.getFunction(head.text());
				if (f == null && head.isVariable())
					throw new IllegalArgumentException("Unbound variable " + head.text() + " in " + cell);
				if (f == null)
					throw new IllegalArgumentException("Unknown function " + head.text() + " in " + cell);
				arity = f.getArity();
			} else if (head.isScheme()) {
				throw new IllegalArgumentException("Scheme " + head.text() + " has no extent here: " + cell);
			} else {
				return;
			}
			if (args.size() < arity)
				return;
			Cell redex = cell;
			for (int i = arity; i < args.size(); i++)
				redex = redex.l();
			Cell result;
			if (f == null) {
				result = applyLambda(head, args.get(0));
			} else {
				result = f.perform(args.subList(0, arity).toArray(new Cell[arity]), this);
				if (result == null)
					throw new IllegalArgumentException(head.text() + " gave no result in " + cell);
			}
			redex.overwrite(result);
		}
	}

	private Cell applyLambda(Cell lambda, Cell arg) {
		HashMap<String, Cell> bindings = new HashMap<String, Cell>();
		if (!match(lambda.l(), arg, bindings))
			return ASG.emptyQuery().root();
		return instantiate(lambda.r(), bindings);
	}

	private boolean match(Cell pattern, Cell value, HashMap<String, Cell> bindings) {
		if (pattern.isVariable()) {
			Cell bound = bindings.get(pattern.text());
			if (bound != null)
				return equal(bound, value);
			bindings.put(pattern.text(), value);
			return true;
		}
		if (!pattern.isTuple())
			return equal(pattern, value);
		weakHeadNF(value);
		ArrayList<Cell> patterns = pattern.args();
		ArrayList<Cell> values = value.isTuple() ? value.args() : null;
		if (values != null && values.size() == patterns.size()) {
			for (int i = 0; i < patterns.size(); i++)
				if (!match(patterns.get(i), values.get(i), bindings))
					return false;
			return true;
		}
		if (values != null && values.size() == 1)
			return match(pattern, values.get(0), bindings);
		return patterns.size() == 1 && match(patterns.get(0), value, bindings);
	}

	private boolean equal(Cell a, Cell b) {
		evaluate(a);
		evaluate(b);
		return Cell.compare(a, b) == 0;
	}

	private static Cell instantiate(Cell c, HashMap<String, Cell> bindings) {
		if (c.isVariable() && bindings.containsKey(c.text()))
			return bindings.get(c.text());
		if (c.l() == null || c.isQuery())
			return c;
		Cell l = instantiate(c.l(), bindings);
		Cell r = instantiate(c.r(), bindings);
		if (l == c.l() && r == c.r())
			return c;
		return c.isLambda() ? new Cell(Cell.lambda, l, r) : new Cell(l, r);
	}
}
