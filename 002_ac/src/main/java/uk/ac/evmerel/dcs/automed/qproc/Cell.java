package uk.ac.evmerel.dcs.automed.qproc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A node of the abstract syntax graph of an IQL query. A leaf holds a constant, a
 * variable, a scheme, a function, a special form, a constructor or a sub-query; an
 * apply node applies its left child (the function part) to its right child (the
 * argument), so <code>f a b</code> is <code>apply(apply(f,a),b)</code>.
 * <p>
 * The shapes built by the parser are:
 * <ul>
 * <li>tuple <code>{x,y}</code>: the tuple constructor <code>{}</code> applied to each component in turn;</li>
 * <li>list <code>[x,y]</code>: <code>Cons x (Cons y [])</code>, where <code>[]</code> is a constructor leaf;</li>
 * <li>comprehension <code>[h | q1; q2]</code>: <code>Comp q1 (Comp q2 h)</code>, Comp being a special leaf;</li>
 * <li>generator <code>p &lt;- e</code>: the constructor <code>&lt;-</code> applied to p and e;</li>
 * <li>scheme <code>&lt;&lt;a,b&gt;&gt;</code>: a scheme leaf whose data is the string "&lt;&lt;a,b&gt;&gt;";</li>
 * <li>operators: leaves whose text is the bracketed name, "(++)" and "(--)" special, the
 * comparisons "(=)", "(!=)", "(&lt;)", "(&gt;)", "(&lt;=)", "(&gt;=)" functions;</li>
 * <li><code>$wrapper A q</code>: the special "$wrapper" applied to a constant holding the name A
 * (its data may later be replaced by the wrapper object) and to a query leaf whose data is
 * the ASG of q.</li>
 * </ul>
 * Cells are rewritten in place: the evaluator and the optimisers overwrite a cell with its
 * result, so every reference to it sees the new value.
 */
public class Cell {

	public static final int constant = 1;
	public static final int function = 2;
	public static final int lambda = 3;
	public static final int special = 4;
	public static final int variable = 5;
	public static final int scheme = 6;
	public static final int constructor = 7;
	public static final int query = 8;
	public static final int apply = 9;

	static final String CONS = "Cons";
	static final String NIL = "[]";
	static final String TUPLE = "{}";
	static final String GENERATOR = "<-";
	static final String COMP = "Comp";

	private int tag;
	private String text;
	private Object data;
	private Cell l;
	private Cell r;

	/**
	 * Constructs a leaf; its text is the data as IQL (numbers held as Double).
	 */
	public Cell(int tag, Object data) {
		this.tag = tag;
		this.data = data;
		this.text = textOf(data);
	}

	/**
	 * Constructs a node with two children, e.g. a lambda with its binder and body.
	 */
	public Cell(int tag, Cell l, Cell r) {
		this.tag = tag;
		this.l = l;
		this.r = r;
	}

	/**
	 * Constructs the application of l to r.
	 */
	public Cell(Cell l, Cell r) {
		this(apply, l, r);
	}

	public Object data() {
		return data;
	}

	/**
	 * Replaces the data of a leaf but keeps its text, e.g. a wrapper name whose data becomes
	 * the wrapper object.
	 */
	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * The token text of a leaf (string constants keep their quotes); IQL text for other cells.
	 */
	public String text() {
		if (tag == query)
			return data.toString();
		if (tag == apply || tag == lambda)
			return toString();
		return text;
	}

	public Cell l() {
		return l;
	}

	public Cell r() {
		return r;
	}

	/**
	 * Overwrites this cell with the contents of c, so every reference to this cell now sees c.
	 */
	public void overwrite(Cell c) {
		Cell cl = c.l, cr = c.r;
		tag = c.tag;
		text = c.text;
		data = c.data;
		l = cl;
		r = cr;
	}

	/**
	 * A copy of the graph below this cell; sub-query leaves share their ASG.
	 */
	public Cell copy() {
		if (l == null && r == null) {
			Cell c = new Cell(tag, data);
			c.text = text;
			return c;
		}
		return new Cell(tag, l == null ? null : l.copy(), r == null ? null : r.copy());
	}

	/**
	 * The singleton list [this].
	 */
	public Cell singleton() {
		return new Cell(new Cell(new Cell(constructor, CONS), this), new Cell(constructor, NIL));
	}

	public boolean isApply() {
		return tag == apply;
	}

	public boolean isConstant() {
		return tag == constant;
	}

	public boolean isNum() {
		return tag == constant && data instanceof Double;
	}

	public boolean isFunction() {
		return tag == function;
	}

	public boolean isSpecial() {
		return tag == special;
	}

	public boolean isVariable() {
		return tag == variable;
	}

	public boolean isScheme() {
		return tag == scheme;
	}

	public boolean isConstructor() {
		return tag == constructor;
	}

	public boolean isConsConstructor() {
		return tag == constructor && CONS.equals(data);
	}

	/**
	 * True for <code>Comp q rest</code>.
	 */
	public boolean representsComprehension() {
		return tag == apply && l.tag == apply && l.l.tag == special && COMP.equals(l.l.data);
	}

	/**
	 * True for <code>p &lt;- e</code>.
	 */
	public boolean representsGenerator() {
		return tag == apply && l.tag == apply && l.l.is(constructor, GENERATOR);
	}

	boolean isLambda() {
		return tag == lambda;
	}

	boolean isQuery() {
		return tag == query;
	}

	boolean is(int tag, String name) {
		return this.tag == tag && name.equals(data);
	}

	/**
	 * True for [] and Void, the empty bags.
	 */
	public boolean isEmptyList() {
		return is(constructor, NIL) || is(constant, "Void");
	}

	/**
	 * The leaf at the head of an application spine.
	 */
	public Cell head() {
		Cell c = this;
		while (c.tag == apply)
			c = c.l;
		return c;
	}

	/**
	 * The arguments of an application spine, leftmost first.
	 */
	public ArrayList<Cell> args() {
		ArrayList<Cell> args = new ArrayList<Cell>();
		for (Cell c = this; c.tag == apply; c = c.l)
			args.add(0, c.r);
		return args;
	}

	boolean isTuple() {
		return tag == apply && head().is(constructor, TUPLE);
	}

	boolean isCons() {
		return tag == apply && l.tag == apply && l.l.isConsConstructor();
	}

	static Cell tuple(ArrayList<Cell> components) {
		Cell c = new Cell(constructor, TUPLE);
		for (Cell component : components)
			c = new Cell(c, component);
		return c;
	}

	/**
	 * The call <code>$wrapper name q</code>, q held in a query leaf.
	 */
	public static Cell wrapperCall(Cell name, Cell q) {
		return new Cell(new Cell(new Cell(special, "$wrapper"), name), new Cell(query, new ASG(q)));
	}

	static Cell list(ArrayList<Cell> elements) {
		Cell c = new Cell(constructor, NIL);
		for (int i = elements.size() - 1; i >= 0; i--)
			c = new Cell(new Cell(new Cell(constructor, CONS), elements.get(i)), c);
		return c;
	}

	/**
	 * Orders two evaluated values: numbers, then strings, then other constants, tuples and
	 * lists; a one-component tuple stands for its component, and lists compare as bags.
	 */
	static int compare(Cell a, Cell b) {
		a = unwrap(a);
		b = unwrap(b);
		int ra = a.rank(), rb = b.rank();
		if (ra != rb)
			return ra - rb;
		if (ra == 0)
			return Double.compare((Double) a.data, (Double) b.data);
		if (ra == 1)
			return unquote(a.text).compareTo(unquote(b.text));
		if (ra == 3 || ra == 4) {
			ArrayList<Cell> ea = ra == 3 ? a.args() : sorted(a);
			ArrayList<Cell> eb = ra == 3 ? b.args() : sorted(b);
			for (int i = 0; i < ea.size() && i < eb.size(); i++) {
				int c = compare(ea.get(i), eb.get(i));
				if (c != 0)
					return c;
			}
			return ea.size() - eb.size();
		}
		return a.text().compareTo(b.text());
	}

	static final Comparator<Cell> ORDER = new Comparator<Cell>() {
		public int compare(Cell a, Cell b) {
			return Cell.compare(a, b);
		}
	};

	private static ArrayList<Cell> sorted(Cell list) {
		ArrayList<Cell> elements = ASG.fromASGList(list);
		Collections.sort(elements, ORDER);
		return elements;
	}

	/**
	 * The component of a one-component tuple, itself unwrapped; other cells as they are.
	 */
	static Cell unwrap(Cell c) {
		while (c.isTuple() && c.l.tag == constructor)
			c = c.r;
		return c;
	}

	private int rank() {
		if (isNum())
			return 0;
		if (tag == constant && data instanceof String && !"Void".equals(data) && !"Any".equals(data))
			return 1;
		if (isTuple())
			return 3;
		if (isCons() || is(constructor, NIL))
			return 4;
		return 2;
	}

	private static String unquote(String s) {
		if (s.length() > 1 && s.startsWith("'") && s.endsWith("'"))
			return s.substring(1, s.length() - 1);
		return s;
	}

	private static String textOf(Object data) {
		if (data instanceof Double) {
			double d = (Double) data;
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
				return Long.toString((long) d);
		}
		if (data instanceof Boolean)
			return (Boolean) data ? "True" : "False";
		return String.valueOf(data);
	}

	/**
	 * The IQL text of the graph below this cell.
	 */
	public String toString() {
		StringBuilder b = new StringBuilder();
		print(b);
		return b.toString();
	}

	private static final String[] INFIX = { "++", "--", "=", "!=", "<", ">", "<=", ">=" };

	static boolean isInfix(String name) {
		for (String op : INFIX)
			if (("(" + op + ")").equals(name))
				return true;
		return false;
	}

	private void print(StringBuilder b) {
		if (tag == lambda) {
			b.append("(lambda ");
			l.printOperand(b);
			b.append(' ');
			r.printOperand(b);
			b.append(')');
			return;
		}
		if (tag != apply) {
			b.append(text());
			return;
		}
		if (representsComprehension()) {
			Cell c = this;
			String sep = " | ";
			StringBuilder quals = new StringBuilder();
			while (c.representsComprehension()) {
				quals.append(sep);
				c.l.r.print(quals);
				sep = "; ";
				c = c.r;
			}
			b.append('[');
			c.print(b);
			b.append(quals).append(']');
			return;
		}
		if (representsGenerator()) {
			l.r.print(b);
			b.append(" <- ");
			r.print(b);
			return;
		}
		if (isCons()) {
			Cell c = this;
			String sep = "[";
			while (c.isCons()) {
				b.append(sep);
				c.l.r.print(b);
				sep = ",";
				c = c.r;
			}
			b.append(']');
			if (!c.is(constructor, NIL)) {
				b.append(" ++ ");
				c.printOperand(b);
			}
			return;
		}
		Cell head = head();
		ArrayList<Cell> args = args();
		if (head.is(constructor, TUPLE)) {
			String sep = "{";
			for (Cell arg : args) {
				b.append(sep);
				arg.print(b);
				sep = ",";
			}
			b.append('}');
			return;
		}
		if (args.size() == 2 && (head.tag == function || head.tag == special) && isInfix(head.text)) {
			// ++ and -- are left associative and bind tighter than the comparisons.
			boolean comparison = head.tag == function;
			args.get(0).printOperand(b, true);
			b.append(' ').append(head.text.substring(1, head.text.length() - 1)).append(' ');
			args.get(1).printOperand(b, comparison);
			return;
		}
		head.printOperand(b);
		for (Cell arg : args) {
			b.append(' ');
			arg.printOperand(b);
		}
	}

	/**
	 * Prints the cell, bracketed unless it is atomic or, when appends may stand bare, an
	 * append or monus.
	 */
	private void printOperand(StringBuilder b, boolean bareAppend) {
		if (bareAppend && tag == apply && l.tag == apply && l.l.tag == special
				&& ("(++)".equals(l.l.data) || "(--)".equals(l.l.data))) {
			print(b);
		} else {
			printOperand(b);
		}
	}

	private void printOperand(StringBuilder b) {
		if (isAtomic()) {
			print(b);
		} else {
			b.append('(');
			print(b);
			b.append(')');
		}
	}

	/**
	 * True for cells that print without spaces at their top level.
	 */
	private boolean isAtomic() {
		if (tag == query)
			return ((ASG) data).root().isAtomic();
		if (tag == apply)
			return representsComprehension() || isTuple() || isCons() && ASG.isProperList(this);
		return true;
	}
}
