/*
 * Parses IQL text into a graph of Cells with a nested recursive descent parser, and converts lists
 * and tuples between Cell graphs and Java lists. The parser first splits the whole string into
 * (kind, start, end) tokens that end in an END token, then descends from expression through append
 * and application to atom. atom recurses back into expression for brackets, tuples, lists and
 * comprehensions. Because Cells are rewritten in place, toString and listOfSchemes see whatever
 * the graph holds at the time of the call.
 */
package uk.ac.evmerel.dcs.automed.qproc;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * The abstract syntax graph of an IQL query: a graph of {@link Cell}s built by parsing the
 * query text, printed back as IQL by {@link #toString()}. The evaluator and the optimisers
 * rewrite the graph in place, so after evaluation the same ASG holds the result.
 * <p>
 * Operators, loosest first: the comparisons <code>= != &lt; &gt; &lt;= &gt;=</code> (one per
 * expression), then <code>++</code> and <code>--</code> (left associative), then application by
 * juxtaposition, where <code>f(a,b)</code> is <code>f a b</code> and <code>(&lt;)</code> is the
 * comparison as a prefix function.
 */
public class ASG {

	/**
	 * Set only by the constructors; the cells below it change as the graph is rewritten.
	 */
	private Cell root;

	/**
	 * Parses an IQL query.
	 * @throws ParseException if the query is not well formed; the message gives the position
	 */
	public ASG(String iql) throws ParseException {
		root = new Parser(iql).parse();
	}

	/**
	 * An ASG whose root is the given cell.
	 */
	public ASG(Cell root) {
		this.root = root;
	}

	public Cell root() {
		return root;
	}

	/**
	 * The IQL text of the current graph.
	 */
	public String toString() {
		return root.toString();
	}

	/**
	 * The scheme cells of the query, left to right, not looking inside the sub-queries of
	 * <code>$wrapper</code> calls. A scheme can be replaced in place with
	 * {@link Cell#overwrite(Cell)}.
	 */
	public ArrayList<Cell> listOfSchemes() {
		ArrayList<Cell> schemes = new ArrayList<Cell>();
		collectSchemes(root, schemes);
		return schemes;
	}

	/**
	 * Pre-order with left before right, so f <<a>> <<b>> yields <<a>> then <<b>>. A $wrapper
	 * sub-query is a query leaf holding an ASG and has no children, so its schemes are never
	 * reached.
	 */
	private static void collectSchemes(Cell c, ArrayList<Cell> schemes) {
		if (c == null)
			return;
		if (c.isScheme())
			schemes.add(c);
		collectSchemes(c.l(), schemes);
		collectSchemes(c.r(), schemes);
	}

	/**
	 * The query <code>[]</code>.
	 */
	public static ASG emptyQuery() {
		return new ASG(new Cell(Cell.constructor, Cell.NIL));
	}

	/**
	 * The query <code>Void</code>.
	 */
	public static ASG voidQuery() {
		return new ASG(new Cell(Cell.constant, "Void"));
	}

	public static String fromASG(ASG asg) {
		return asg.toString();
	}

	public static ArrayList<Cell> fromASGList(ASG asg) {
		return fromASGList(asg.root());
	}

	/**
	 * The element cells of an evaluated list; [] and Void give an empty list.
	 */
	public static ArrayList<Cell> fromASGList(Cell list) {
		ArrayList<Cell> elements = new ArrayList<Cell>();
		// Walks the Cons spine: for Cons x rest, c.l is Cons x, so c.l.r is x. [1,2] gives 1 and
		// 2. The walk stops at the first tail that is not a Cons, so [] and Void give an empty
		// list.
		for (Cell c = list; c.isCons(); c = c.r())
			elements.add(c.l().r());
		return elements;
	}

	public static ASG toASGList(ArrayList<Cell> elements) {
		return new ASG(Cell.list(elements));
	}

	public static ASG toASGTuple(ArrayList<Cell> components) {
		return new ASG(Cell.tuple(components));
	}

	static boolean isProperList(Cell c) {
		// A proper list ends in a constructor leaf; [x] ++ y, whose tail is y, does not.
		while (c.isCons())
			c = c.r();
		return c.isConstructor();
	}

	/**
	 * Recursive descent parser; every loop consumes a token, so a malformed query ends in a
	 * ParseException.
	 */
	private static class Parser {
		private static final int END = 0, SCHEME = 1, STRING = 2, NUMBER = 3, IDENT = 4, WRAPPER = 5, SYMBOL = 6;

		private final String query;
		/**
		 * Each entry is {kind, start offset, end offset} into query, with end exclusive.
		 */
		private final ArrayList<int[]> tokens = new ArrayList<int[]>();	// kind, start, end
		private int next = 0;

		Parser(String query) throws ParseException {
			this.query = query;
			int i = 0;
			while (true) {
				while (i < query.length() && Character.isWhitespace(query.charAt(i)))
					i++;
				if (i == query.length())
					break;
				int start = i;
				int kind = SYMBOL;
				char c = query.charAt(i);
				// Nested << and >> are counted, so <<a,<<b>>>> is one token. Reaching the end with
				// depth still above zero makes ++i exceed the length, which reports the scheme as
				// unterminated.
				if (query.startsWith("<<", i)) {
					int depth = 0;
					do {
						if (query.startsWith("<<", i)) {
							depth++;
							i += 2;
						} else if (query.startsWith(">>", i)) {
							depth--;
							i += 2;
						} else if (++i > query.length()) {
							throw error("unterminated scheme", start);
						}
					} while (depth > 0);
					kind = SCHEME;
				} else if (c == '\'') {
					// indexOf returns -1 when there is no closing quote, and +1 turns that into 0,
					// the error case. A quote cannot occur inside a string.
					i = query.indexOf('\'', i + 1) + 1;
					if (i == 0)
						throw error("unterminated string", start);
					kind = STRING;
				} else if (Character.isDigit(c) || c == '-' && i + 1 < query.length()
						&& (Character.isDigit(query.charAt(i + 1)) || query.startsWith("Infinity", i + 1))) {
					i++;
					while (i < query.length() && (Character.isLetterOrDigit(query.charAt(i)) || query.charAt(i) == '.'))
						i++;
					kind = NUMBER;
				} else if (Character.isLetter(c) || c == '_' || c == '$') {
					i++;
					while (i < query.length() && (Character.isLetterOrDigit(query.charAt(i)) || query.charAt(i) == '_'))
						i++;
					kind = c != '$' ? IDENT : WRAPPER;
					if (kind == WRAPPER && !query.substring(start, i).equals("$wrapper"))
						throw error("unknown name " + query.substring(start, i), start);
				} else if (query.startsWith("++", i) || query.startsWith("--", i) || query.startsWith("<-", i)
						|| query.startsWith("<=", i) || query.startsWith(">=", i) || query.startsWith("!=", i)) {
					i += 2;
				} else if ("[]{}(),;|=<>".indexOf(c) >= 0) {
					i++;
				} else {
					throw error("unexpected character '" + c + "'", i);
				}
				tokens.add(new int[] { kind, start, i });
			}
			// END sentinel; token() clamps its index to it, so looking past the end keeps
			// returning END.
			tokens.add(new int[] { END, i, i });
		}

		Cell parse() throws ParseException {
			Cell c = expression();
			if (kind(0) != END)
				throw error("unexpected " + describe(0), start(0));
			return c;
		}

		private Cell expression() throws ParseException {
			Cell c = append();
			// Only one comparison is taken, so in a = b = c the second = is left over and parse()
			// reports it.
			if (isComparison(0)) {
				String op = "(" + text(0) + ")";
				next++;
				// Gives the same shape as the prefix call (op) a b.
				c = new Cell(new Cell(new Cell(Cell.function, op), c), append());
			}
			return c;
		}

		private Cell append() throws ParseException {
			Cell c = application();
			// Left associative: a ++ b -- c becomes (--) ((++) a b) c.
			while (is(0, "++") || is(0, "--")) {
				String op = "(" + text(0) + ")";
				next++;
				c = new Cell(new Cell(new Cell(Cell.special, op), c), application());
			}
			return c;
		}

		private Cell application() throws ParseException {
			Cell head = atom();
			ArrayList<Cell> args = new ArrayList<Cell>();
			while (startsAtom(0)) {
				// A parenthesised group that is not a section supplies several arguments, so
				// f(a,b) parses like f a b.
				if (is(0, "(") && !isSection())
					args.addAll(parenthesised());
				else
					args.add(atom());
			}
			// A variable applied to arguments becomes a function leaf of the same name; a variable
			// on its own stays a variable.
			if (args.size() > 0 && head.isVariable())
				head = new Cell(Cell.function, head.data());
			for (Cell arg : args)
				head = new Cell(head, arg);
			return head;
		}

		private Cell atom() throws ParseException {
			int kind = kind(0);
			String text = text(0);
			int start = start(0);
			// Of the symbols, only ( { [ can start an atom.
			if (kind == END || kind == SYMBOL && !"({[".contains(text))
				throw error("expected an expression but found " + describe(0), start);
			next++;
			switch (kind) {
			case SCHEME:
				// Whitespace is stripped so that << a , b >> and <<a,b>> give the same scheme.
				return new Cell(Cell.scheme, text.replaceAll("\\s", ""));
			case STRING:
				return new Cell(Cell.constant, text);
			case NUMBER:
				try {
					return new Cell(Cell.constant, Double.valueOf(text));
				} catch (NumberFormatException e) {
					throw error("bad number " + text, start);
				}
			case IDENT:
				if (text.equals("Void") || text.equals("Any"))
					return new Cell(Cell.constant, text);
				if (text.equals("True") || text.equals("False"))
					return new Cell(Cell.constant, Boolean.valueOf(text.equals("True")));
				if (text.equals("Infinity"))
					return new Cell(Cell.constant, Double.POSITIVE_INFINITY);
				return new Cell(Cell.variable, text);
			case WRAPPER:
				// atom has already moved past $wrapper, so the current token must be the wrapper
				// name, and the following atom is its query.
				if (kind(0) != IDENT)
					throw error("expected a wrapper name after $wrapper", start(0));
				Cell name = new Cell(Cell.constant, text(0));
				next++;
				return Cell.wrapperCall(name, atom());
			}
			if (text.equals("(")) {
				// Steps back to the "(" so that isSection can look at "(", the operator and ")" as
				// tokens 0 to 2.
				next--;
				if (isSection()) {
					String op = "(" + text(1) + ")";
					next += 3;
					// ++ and -- are special and the comparisons are functions, the same tags the
					// infix forms get in append and expression.
					return new Cell(op.equals("(++)") || op.equals("(--)") ? Cell.special : Cell.function, op);
				}
				ArrayList<Cell> items = parenthesised();
				// In atom position a bracket holds one expression; several are accepted only as
				// arguments in application.
				if (items.size() > 1)
					throw error("a tuple is written {...}", start);
				return items.get(0);
			}
			if (text.equals("{")) {
				ArrayList<Cell> components = new ArrayList<Cell>();
				do {
					// The do-while needs at least one component, so {} is rejected.
					components.add(expression());
				} while (accept(","));
				expect("}");
				return Cell.tuple(components);
			}
			// a list literal or a comprehension
			ArrayList<Cell> items = new ArrayList<Cell>();
			if (accept("]"))
				return Cell.list(items);
			Cell first = expression();
			if (!accept("|")) {
				items.add(first);
				while (accept(","))
					items.add(expression());
				expect("]");
				return Cell.list(items);
			}
			do {
				items.add(qualifier());
			} while (accept(";"));
			expect("]");
			Cell c = first;
			// Qualifiers are folded from the right: [h | q1; q2] becomes Comp q1 (Comp q2 h).
			for (int i = items.size() - 1; i >= 0; i--)
				c = new Cell(new Cell(new Cell(Cell.special, Cell.COMP), items.get(i)), c);
			return c;
		}

		private Cell qualifier() throws ParseException {
			int start = start(0);
			Cell c = expression();
			// A qualifier without <- is a filter and is kept as a plain expression.
			if (!accept("<-"))
				return c;
			// The left side is parsed as a general expression first, then checked as a pattern, so
			// a misplaced <- is reported at the start of the qualifier.
			if (!isPattern(c))
				throw error("a generator pattern holds variables, constants and tuples only", start);
			return new Cell(new Cell(new Cell(Cell.constructor, Cell.GENERATOR), c), expression());
		}

		private static boolean isPattern(Cell c) {
			if (c.isVariable() || c.isConstant())
				return true;
			if (!c.isTuple())
				return false;
			for (Cell component : c.args())
				if (!isPattern(component))
					return false;
			return true;
		}

		/**
		 * ( e1, ..., en ) with n &gt;= 1.
		 */
		private ArrayList<Cell> parenthesised() throws ParseException {
			expect("(");
			ArrayList<Cell> items = new ArrayList<Cell>();
			do {
				items.add(expression());
			} while (accept(","));
			expect(")");
			return items;
		}

		private boolean isSection() {
			return is(0, "(") && (isComparison(1) || is(1, "++") || is(1, "--")) && is(2, ")");
		}

		private boolean isComparison(int k) {
			String t = text(k);
			return kind(k) == SYMBOL && (t.equals("=") || t.equals("!=") || t.equals("<") || t.equals(">")
					|| t.equals("<=") || t.equals(">="));
		}

		private boolean startsAtom(int k) {
			// Closing brackets, separators and operators end the argument list of an application.
			return kind(k) != END && (kind(k) != SYMBOL || "({[".contains(text(k)));
		}

		private boolean accept(String symbol) {
			if (!is(0, symbol))
				return false;
			next++;
			return true;
		}

		private void expect(String symbol) throws ParseException {
			if (!accept(symbol))
				throw error("expected '" + symbol + "' but found " + describe(0), start(0));
		}

		private boolean is(int k, String symbol) {
			return kind(k) == SYMBOL && text(k).equals(symbol);
		}

		private int kind(int k) {
			return token(k)[0];
		}

		private int start(int k) {
			return token(k)[1];
		}

		private String text(int k) {
			return query.substring(token(k)[1], token(k)[2]);
		}

		private int[] token(int k) {
			// Clamping makes every lookahead past the end read the END token.
			return tokens.get(Math.min(next + k, tokens.size() - 1));
		}

		private String describe(int k) {
			return kind(k) == END ? "the end of the query" : "'" + text(k) + "'";
		}

		private ParseException error(String message, int position) {
			return new ParseException("IQL syntax error: " + message + " at position " + position + " in: " + query, position);
		}
	}
}
