package uk.ac.evmerel.dcs.automed.qproc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.TreeSet;

import uk.ac.evmerel.dcs.automed.qproc.functions.CallToWrapper;
import uk.ac.evmerel.dcs.automed.qproc.functions.Comprehension;
import uk.ac.evmerel.dcs.automed.qproc.functions.Flatmap;
import uk.ac.evmerel.dcs.automed.qproc.functions.string.Concat;
import uk.ac.evmerel.dcs.automed.qproc.functions.string.LowerCase;
import uk.ac.evmerel.dcs.automed.qproc.functions.string.Split;
import uk.ac.evmerel.dcs.automed.qproc.functions.string.Substring;
import uk.ac.evmerel.dcs.automed.qproc.functions.string.Substring2;
import uk.ac.evmerel.dcs.automed.qproc.functions.string.UpperCase;
import uk.ac.evmerel.dcs.automed.qproc.functions.xml.GenerateElemUID;
import uk.ac.evmerel.dcs.automed.qproc.functions.xml.NestListsFromRDB;
import uk.ac.evmerel.dcs.automed.qproc.functions.xml.NewElemUID;
import uk.ac.evmerel.dcs.automed.qproc.functions.xml.NewNestLists;

/**
 * The functions of the query language and the built-ins of the functions package. Results
 * are bags, held as lists; [] and Void are the empty bag; a one-component tuple compares
 * equal to its component, and lists compare as bags.
 * <ul>
 * <li><code>a ++ b</code>, <code>a -- b</code>: bag union and difference;</li>
 * <li><code>= != &lt; &gt; &lt;= &gt;=</code>: comparisons giving True or False;</li>
 * <li><code>if c t e</code>; <code>range lo hi</code> gives its lower bound lo;</li>
 * <li><code>distinct</code>, <code>sort</code>, <code>count</code>, <code>sum</code>, <code>max</code>
 * (-Infinity for []), <code>min</code> (Infinity for []);</li>
 * <li><code>group [{a,b}]</code> gives <code>[{a,[b..]}]</code>, <code>gc f [{a,b}]</code> gives
 * <code>[{a, f [b..]}]</code>; <code>map f xs</code>, <code>flatmap f xs</code>.</li>
 * </ul>
 */
public class StandardFunctionTable extends FunctionTable {

	public StandardFunctionTable() {
		addFunction("Comp", new Comprehension());
		addFunction("flatmap", new Flatmap());
		addFunction("(++)", new Append());
		addFunction("(--)", new Monus());
		addFunction("(=)", new Comparison("="));
		addFunction("(!=)", new Comparison("!="));
		addFunction("(<)", new Comparison("<"));
		addFunction("(>)", new Comparison(">"));
		addFunction("(<=)", new Comparison("<="));
		addFunction("(>=)", new Comparison(">="));
		addFunction("if", new If());
		addFunction("range", new Range());
		addFunction("distinct", new ListFunction("distinct"));
		addFunction("sort", new ListFunction("sort"));
		addFunction("count", new ListFunction("count"));
		addFunction("sum", new ListFunction("sum"));
		addFunction("max", new ListFunction("max"));
		addFunction("min", new ListFunction("min"));
		addFunction("group", new ListFunction("group"));
		addFunction("map", new Map());
		addFunction("gc", new GroupCollect());
		addFunction("concat", new Concat());
		addFunction("split", new Split());
		addFunction("substring", new Substring());
		addFunction("substring2", new Substring2());
		addFunction("lowerCase", new LowerCase());
		addFunction("upperCase", new UpperCase());
		addFunction("generateElemUID", new GenerateElemUID());
		addFunction("nestListsFromRDB", new NestListsFromRDB());
		addFunction("newElemUID", new NewElemUID());
		addFunction("newNestLists", new NewNestLists());
		addFunction("$wrapper", new CallToWrapper());
	}

	/**
	 * The elements of a list argument, evaluated.
	 */
	private static ArrayList<Cell> elements(Cell list, Evaluator eval) {
		eval.evaluate(list);
		if (!list.isEmptyList() && !list.isCons())
			throw new IllegalArgumentException("A bag was expected, not " + list);
		return ASG.fromASGList(list);
	}

	private static double number(Cell c) {
		c = Cell.unwrap(c);
		if (!c.isNum())
			throw new IllegalArgumentException("A number was expected, not " + c);
		return (Double) c.data();
	}

	/**
	 * Lazy append: the first list is reduced only as far as its first element.
	 */
	private static class Append implements BuiltInFunction {
		public int getArity() {
			return 2;
		}

		public Cell perform(Cell[] args, Evaluator eval) {
			eval.weakHeadNF(args[0]);
			if (args[0].isEmptyList()) {
				eval.weakHeadNF(args[1]);
				return args[1].isEmptyList() ? ASG.emptyQuery().root() : args[1];
			}
			if (!args[0].isCons())
				throw new IllegalArgumentException("A bag was expected, not " + args[0]);
			Cell rest = new Cell(new Cell(new Cell(Cell.special, "(++)"), args[0].r()), args[1]);
			return new Cell(args[0].l(), rest);
		}
	}

	/**
	 * Bag difference: each element of the second list removes one equal element of the first.
	 */
	private static class Monus implements BuiltInFunction {
		public int getArity() {
			return 2;
		}

		public Cell perform(Cell[] args, Evaluator eval) {
			ArrayList<Cell> result = elements(args[0], eval);
			for (Cell removed : elements(args[1], eval))
				for (int i = 0; i < result.size(); i++)
					if (Cell.compare(result.get(i), removed) == 0) {
						result.remove(i);
						break;
					}
			return Cell.list(result);
		}
	}

	private static class Comparison implements BuiltInFunction {
		private String op;

		Comparison(String op) {
			this.op = op;
		}

		public int getArity() {
			return 2;
		}

		public Cell perform(Cell[] args, Evaluator eval) {
			eval.evaluate(args[0]);
			eval.evaluate(args[1]);
			int c = Cell.compare(args[0], args[1]);
			boolean result = op.equals("=") ? c == 0 : op.equals("!=") ? c != 0 : op.equals("<") ? c < 0
					: op.equals(">") ? c > 0 : op.equals("<=") ? c <= 0 : c >= 0;
			return new Cell(Cell.constant, Boolean.valueOf(result));
		}
	}

	private static class If implements BuiltInFunction {
		public int getArity() {
			return 3;
		}

		public Cell perform(Cell[] args, Evaluator eval) {
			eval.weakHeadNF(args[0]);
			if (!(args[0].data() instanceof Boolean))
				throw new IllegalArgumentException("True or False was expected, not " + args[0]);
			return (Boolean) args[0].data() ? args[1] : args[2];
		}
	}

	private static class Range implements BuiltInFunction {
		public int getArity() {
			return 2;
		}

		public Cell perform(Cell[] args, Evaluator eval) {
			return args[0];
		}
	}

	/**
	 * The functions of one list argument.
	 */
	private static class ListFunction implements BuiltInFunction {
		private String name;

		ListFunction(String name) {
			this.name = name;
		}

		public int getArity() {
			return 1;
		}

		public Cell perform(Cell[] args, Evaluator eval) {
			ArrayList<Cell> elements = elements(args[0], eval);
			if (name.equals("count"))
				return new Cell(Cell.constant, Double.valueOf(elements.size()));
			if (name.equals("sum")) {
				double sum = 0;
				for (Cell e : elements)
					sum += number(e);
				return new Cell(Cell.constant, Double.valueOf(sum));
			}
			if (name.equals("max") || name.equals("min")) {
				if (elements.isEmpty())
					return new Cell(Cell.constant, name.equals("max") ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY);
				return name.equals("max") ? Collections.max(elements, Cell.ORDER) : Collections.min(elements, Cell.ORDER);
			}
			if (name.equals("sort")) {
				Collections.sort(elements, Cell.ORDER);
				return Cell.list(elements);
			}
			if (name.equals("distinct")) {
				TreeSet<Cell> seen = new TreeSet<Cell>(Cell.ORDER);
				ArrayList<Cell> result = new ArrayList<Cell>();
				for (Cell e : elements)
					if (seen.add(e))
						result.add(e);
				return Cell.list(result);
			}
			return group(elements, null);
		}
	}

	/**
	 * Groups tuples on their first component, in order of first appearance; the rest of each
	 * tuple is collected in a list, to which f is applied when it is not null.
	 */
	private static Cell group(ArrayList<Cell> elements, Cell f) {
		LinkedHashMap<Cell, ArrayList<Cell>> groups = new LinkedHashMap<Cell, ArrayList<Cell>>();
		ArrayList<Cell> keys = new ArrayList<Cell>();
		for (Cell e : elements) {
			if (!e.isTuple() || e.args().size() < 2)
				throw new IllegalArgumentException("A tuple {key,value} was expected, not " + e);
			ArrayList<Cell> components = e.args();
			Cell key = components.get(0);
			for (Cell k : keys)
				if (Cell.compare(k, key) == 0)
					key = k;
			if (!groups.containsKey(key)) {
				keys.add(key);
				groups.put(key, new ArrayList<Cell>());
			}
			components.remove(0);
			groups.get(key).add(components.size() == 1 ? components.get(0) : Cell.tuple(components));
		}
		ArrayList<Cell> result = new ArrayList<Cell>();
		for (Cell key : keys) {
			ArrayList<Cell> pair = new ArrayList<Cell>();
			pair.add(key);
			Cell values = Cell.list(groups.get(key));
			pair.add(f == null ? values : new Cell(f, values));
			result.add(Cell.tuple(pair));
		}
		return Cell.list(result);
	}

	private static class GroupCollect implements BuiltInFunction {
		public int getArity() {
			return 2;
		}

		public Cell perform(Cell[] args, Evaluator eval) {
			return group(elements(args[1], eval), args[0]);
		}
	}

	private static class Map implements BuiltInFunction {
		public int getArity() {
			return 2;
		}

		public Cell perform(Cell[] args, Evaluator eval) {
			ArrayList<Cell> result = new ArrayList<Cell>();
			for (Cell e : elements(args[1], eval))
				result.add(new Cell(args[0], e));
			return Cell.list(result);
		}
	}
}
