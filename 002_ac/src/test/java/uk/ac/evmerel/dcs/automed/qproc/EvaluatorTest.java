/*
 * Tests Evaluator with the StandardFunctionTable. Each case evaluates an IQL query in place and
 * compares the printed result. The eval helpers take either a parsed query or a Cell tree built by
 * hand with c, tuple, list and call, for built-ins whose arguments are written here as unquoted
 * constants. Failures are checked by exception type and message: IllegalArgumentException for what
 * cannot be evaluated in memory, and ParseException with its position for bad syntax.
 */
package uk.ac.evmerel.dcs.automed.qproc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * Evaluation of IQL in memory with the standard function table.
 */
class EvaluatorTest {

	/**
	 * Evaluation rewrites the ASG in place, so the result is read by printing the same ASG.
	 */
	private static String eval(String query) throws ParseException {
		ASG asg = new ASG(query);
		new Evaluator(new StandardFunctionTable()).evaluate(asg);
		return asg.toString();
	}

	/**
	 * Evaluates a hand-built cell in place and prints it.
	 */
	private static String eval(Cell cell) {
		new Evaluator(new StandardFunctionTable()).evaluate(cell);
		return cell.toString();
	}

	private static Cell c(String data) {
		// The constant's data is the string as given, so c("book") prints unquoted as book, while
		// c("'t1'") keeps its quotes.
		return new Cell(Cell.constant, data);
	}

	private static Cell tuple(Cell... components) {
		ArrayList<Cell> list = new ArrayList<Cell>();
		for (Cell component : components)
			list.add(component);
		// Builds the tuple through ASG.toASGTuple and returns only its root cell.
		return ASG.toASGTuple(list).root();
	}

	private static Cell list(Cell... elements) {
		ArrayList<Cell> list = new ArrayList<Cell>();
		for (Cell element : elements)
			list.add(element);
		return ASG.toASGList(list).root();
	}

	private static Cell call(String function, Cell... args) {
		Cell cell = new Cell(Cell.function, function);
		// Builds a curried application: call("f", a, b) becomes ((f a) b), each step applying the
		// previous cell to the next argument.
		for (Cell arg : args)
			cell = new Cell(cell, arg);
		return cell;
	}

	@Test
	void exampleQueryIsEvaluatedInPlaceAndPrinted() throws ParseException {
		// Worked case: the filter x > 1 keeps only {2,'b'}, which is the only element left for
		// distinct to act on, and ++ then appends {3,'c'}.
		ASG asg = new ASG("distinct [{x,y} | {x,y} <- [{1,'a'},{2,'b'},{1,'a'}]; x > 1] ++ [{3,'c'}]");
		Cell root = asg.root();
		new Evaluator(new StandardFunctionTable()).evaluate(asg);
		assertEquals("[{2,'b'},{3,'c'}]", asg.toString());
		// The result is written into the same root cell object rather than into a new root, and
		// that cell still counts as an application.
		assertTrue(root == asg.root() && root.isApply());
	}

	@Test
	void languageFunctions() throws ParseException {
		// -- removes one occurrence for each element of the right operand: both 2s go from
		// [1,2,3,1,2], leaving [1,3,1].
		assertEquals("[1,3,1]", eval("[1,2,3,1,2] -- [2,2]"));
		assertEquals("[1]", eval("Void ++ [1] ++ []"));
		assertEquals("[]", eval("[] ++ Void"));
		assertEquals("[True,False,True,True,False,True]", eval("[1 = 1, 'a' != 'a', 1 < 2, 'b' > 'a', 2 <= 1, 2 >= 2]"));
		// Only the chosen branch is evaluated; the other branch holds a scheme, which would throw
		// as shown in whatCannotBeEvaluatedIsReported.
		assertEquals("'y'", eval("if (1 < 2) 'y' [x | x <- <<never>>]"));
		assertEquals("Void", eval("range(Void,Any)"));
		// A one-element tuple {2.5} is summed as its value (1 + 2.5 = 3.5), and max of an empty
		// list is -Infinity.
		assertEquals("[3,3.5,-Infinity,1,[1,2,3]]", eval("[count [1,2,3], sum [1,{2.5}], max [], min [3,1], sort [3,1,2]]"));
		assertEquals("[{1,['a','c']},{2,['b']}]", eval("group [{1,'a'},{2,'b'},{1,'c'}]"));
		// gc count groups by first component: key 1 has two elements and key 2 has one.
		assertEquals("[{1,2},{2,1}]", eval("gc count [{1,'a'},{2,'b'},{1,'c'}]"));
		assertEquals("['A','B']", eval("map upperCase ['a','b']"));
	}

	@Test
	void builtInsOfTheFunctionsPackage() throws ParseException {
		// Comprehension ("Comp") is run by every comprehension, e.g. the example query
		assertEquals("[1,2]", eval("flatmap distinct [[1,1],[2]]"));
		assertEquals("'abc'", eval("concat ['ab','c']"));
		assertEquals("[{'ab','cd'},{'ab','cd'}]", eval("[split 'abcd' 3, split 'abcd' 'c']"));
		assertEquals("'ab'", eval("substring 'abcd' 1 3"));
		assertEquals("['cd','bcd']", eval("[substring2 'abcd' 'c', substring2 'abcd' 2]"));
		assertEquals("['abc','ABC']", eval("[lowerCase 'AbC', upperCase 'abc']"));
		// Worked case: the tuple's first component a$b$7 and the name emp$1 give a$emp$1$7.
		assertEquals("[{a$emp$1$7}]",
				eval(call("generateElemUID", list(tuple(c("a$b$7"), list(c("x")))), c("emp$1"))));
		// Each element is numbered in order: book$1/title$1, then book$2/title$2. With GenericRoot
		// as the parent every child gets GenericRoot$1, and with text the second tuple component
		// becomes the value.
		assertEquals("[{book$1,title$1},{book$2,title$2}]",
				eval(call("nestListsFromRDB", c("book"), c("title"), list(c("x"), c("y")))));
		assertEquals("[{GenericRoot$1,title$1},{GenericRoot$1,title$2}]",
				eval(call("nestListsFromRDB", c("GenericRoot"), c("title"), list(c("x"), c("y")))));
		assertEquals("[{book$1,'t1'},{book$2,'t2'}]", eval(call("nestListsFromRDB", c("book"), c("text"),
				list(tuple(c("k"), c("'t1'")), tuple(c("k"), c("'t2'"))))));
		// The new ids continue after the existing a$b$5$1 and a$b$5$2, giving $3 and $4.
		assertEquals("[{a$b$5$3},{a$b$5$4}]",
				eval(call("newElemUID", new Cell(Cell.constant, 2.0), list(tuple(c("p"), c("a$b$5$1")), tuple(c("p"), c("a$b$5$2"))))));
		// The existing pair {p$1,c$1} uses up p$1 and c$1, so the remaining outer value p$2 is
		// paired with the first unused child c$2.
		assertEquals("[{'p$2','c$2'}]",
				eval("newNestLists [{'o','p$1'},{'o','p$2'}] [{'c$1'},{'c$2'}] [{'p$1','c$1'}]"));
		// a value used once is taken once from the outer values
		assertEquals("[{'p$1','c$2'},{'p$2','c$3'}]",
				eval("newNestLists [{'o','p$1'},{'o','p$1'},{'o','p$2'}] [{'c$1'},{'c$2'},{'c$3'}] [{'p$1','c$1'}]"));
	}

	@Test
	void patternsBindJoinAndFilter() throws ParseException {
		// A constant in the pattern acts as a filter: only {1,'M'} matches.
		assertEquals("[1]", eval("[x | {x,'M'} <- [{1,'M'},{2,'F'}]]"));
		// The shared variable z joins the two generators: 'a' matches 10 and 30, and 'b' matches
		// 20.
		assertEquals("[{1,10},{1,30},{2,20}]",
				eval("[{x,y} | {x,z} <- [{1,'a'},{2,'b'}]; {z,y} <- [{'a',10},{'b',20},{'a',30}]]"));
		// Binding x again in a later generator acts as an equality test, keeping 2 and 3.
		assertEquals("[2,3]", eval("[x | x <- [1,2,3]; x <- [2,3,4]]"));
		// A variable repeated in a pattern needs equal components, so only {2,2} matches.
		assertEquals("[2]", eval("[x | {x,x} <- [{1,2},{2,2}]]"));
		// {x} matches a plain value and compares equal to it
		assertEquals("[{3},{4}]", eval("[{x} | {x}<-[1,2,3]; x>2] ++ [{x} | {x}<-[4,5,6]; x<5]"));
		assertEquals("True", eval("distinct [{x} | {y,x} <- [{1,'M'},{2,'F'},{3,'M'}]] = ['F','M']"));
	}

	@Test
	void whatCannotBeEvaluatedIsReported() {
		// A scheme has no data in memory, and the message names the scheme that was reached.
		Exception e = assertThrows(IllegalArgumentException.class, () -> eval("<<female>> ++ <<male>>"));
		assertTrue(e.getMessage().contains("<<female>>"), e.getMessage());
		e = assertThrows(IllegalArgumentException.class, () -> eval("[y | x <- [1]]"));
		assertTrue(e.getMessage().contains("Unbound variable y"), e.getMessage());
		assertThrows(IllegalArgumentException.class, () -> eval("sum ['a']"));
	}

	@Test
	void syntaxErrorsAreReportedWithTheirPosition() {
		// Every query here must fail to parse. The timeout makes a parser that loops on bad input
		// fail the test rather than hang it.
		String[] bad = { "[x | x <- [1,2]", "[x | x <- <<a>>]]", "'abc", "<<a,b", "[f x <- [1] | x <- [1]]",
				"{x,y} <- <<a>>", "$wrap A <<A>>", "$wrapper <<A>>", "x + 1", "(a,b)", "[x | ]", "{}", "[1,]" };
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			for (String query : bad) {
				ParseException e = assertThrows(ParseException.class, () -> new ASG(query), query);
				// The message must contain "position N", where N is the same offset the exception
				// reports.
				assertTrue(e.getMessage().contains("position " + e.getErrorOffset()), e.getMessage());
			}
		});
	}
}
