/*
 * Checks that ASG parses IQL text into a tree of Cell objects and that toString prints it back
 * with normalised spacing. Each test parses a query and follows fixed l() and r() paths to reach
 * comprehensions, generators, filters, patterns and wrapper calls, then checks their kind
 * predicates, text and data. Other tests check that listOfSchemes returns the scheme cells in
 * order, that overwrite replaces a scheme in the printed query, and that printing a parsed query
 * and parsing it again gives the same text.
 */
package uk.ac.evmerel.dcs.automed.qproc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * Parsing IQL into the graph shapes the callers walk, and printing it back.
 */
class ASGTest {

	@Test
	void unspacedOperatorsNextToSchemesAndBrackets() throws ParseException {
		// The query has no spaces around <-, >, < or ++; the expected text shows that printing
		// adds them.
		ASG asg = new ASG("[{x} | {x}<-<<female>>; x>2] ++[{x} | {x}<-<<male>>; x<5]");
		assertEquals("[{x} | {x} <- <<female>>; x > 2] ++ [{x} | {x} <- <<male>>; x < 5]", asg.toString());
		// Schemes are listed in the order they appear, and a scheme cell's data is its text with
		// the angle brackets.
		ArrayList<Cell> schemes = asg.listOfSchemes();
		assertEquals(2, schemes.size());
		assertEquals("<<female>>", schemes.get(0).data());

		// An application of ++ to two operands is held as ((++ left) right), so r() of the root is
		// the second comprehension; its first qualifier is reached through l().r() and its filter
		// x < 5 through r().l().r().
		Cell comp = asg.root().r();
		assertTrue(comp.representsComprehension());
		Cell generator = comp.l().r();
		assertTrue(generator.representsGenerator());
		assertTrue(generator.r().isScheme());
		Cell filter = comp.r().l().r();
		// The infix filter x<5 is held in prefix form ((<) x) 5, with the function printed as (<).
		assertTrue(filter.l().l().isFunction());
		assertEquals("(<)", filter.l().l().text());
		assertTrue(filter.r().isNum() && filter.r().isConstant());
		assertEquals("5", filter.r().text());
		// A numeric constant keeps its text "5" but holds a Double as data.
		assertEquals(5.0, filter.r().data());
	}

	@Test
	void prefixComparisonIsTheSameGraphAsInfix() throws ParseException {
		// The prefix form (<) y 5 must parse to the same graph as the infix y < 5, with or without
		// spaces.
		assertEquals(new ASG("[y | y <- [1,7]; y < 5]").toString(), new ASG("[y | y <- [1,7]; (<) y 5]").toString());
		assertEquals(new ASG("[y | y <- [1,7]; y<5]").toString(), new ASG("[y|y<-[1,7];(<)y 5]").toString());
	}

	@Test
	void generatorPatternsHoldConstants() throws ParseException {
		// The pattern {x,'M'} is a tuple constructor applied to x and then to 'M'; the quoted
		// constant keeps its quotes and is not numeric.
		Cell generator = new ASG("[{x} | {x,'M'} <- <<person,sex>>]").root().l().r();
		Cell pattern = generator.l().r();
		assertTrue(pattern.l().l().isConstructor());
		assertTrue(pattern.l().r().isVariable());
		assertEquals("'M'", pattern.r().text());
		assertTrue(pattern.r().isConstant());
		assertFalse(pattern.r().isNum());
	}

	@Test
	void wrapperCallKeepsItsQueryAsASubQuery() throws ParseException {
		// With ++ left associative, root().l().r().l().r() is the first comprehension, and the r()
		// of its generator is the $wrapper B call.
		ASG asg = new ASG("[x | x <- $wrapper B (<<C>> -- <<D>>)] ++ ($wrapper A <<A>>) ++ <<E>>");
		Cell comp = asg.root().l().r().l().r();
		Cell call = comp.l().r().r();
		assertTrue(call.l().l().isSpecial());
		assertEquals("$wrapper", call.l().l().text());
		// The wrapper's query is held as a separate ASG in the data of the call's argument cell,
		// so its two schemes belong to that sub-ASG. The outer list counts only <<E>>.
		ASG sub = (ASG) call.r().data();
		assertEquals("<<C>> -- <<D>>", sub.toString());
		assertEquals(2, sub.listOfSchemes().size());
		assertEquals(1, asg.listOfSchemes().size());

		Object wrapper = new Object();
		// Any object can be stored as data on the wrapper name cell, and the query still prints
		// the name B.
		call.l().r().setData(wrapper);
		assertTrue(call.l().r().data() == wrapper);
		assertEquals("[x | x <- $wrapper B (<<C>> -- <<D>>)] ++ ($wrapper A <<A>>) ++ <<E>>", asg.toString());
	}

	@Test
	void schemeCellsAreReplacedInPlace() throws ParseException {
		// A scheme nested in a scheme, and names containing $, are each read as a single scheme.
		ASG asg = new ASG("<<staff_pk,staff,<<staff,id>>>> ++ <<CATH$S100_CODE$1>>");
		ArrayList<Cell> schemes = asg.listOfSchemes();
		assertEquals("<<staff_pk,staff,<<staff,id>>>>", schemes.get(0).data());
		assertEquals("<<CATH$S100_CODE$1>>", schemes.get(1).data());
		// overwrite puts the root of another ASG in place of the second scheme cell, so the outer
		// query prints the comprehension where <<CATH$S100_CODE$1>> was.
		schemes.get(1).overwrite(new ASG("[{x} | {x,'M'} <- <<person,sex>>]").root());
		assertEquals("<<staff_pk,staff,<<staff,id>>>> ++ [{x} | {x,'M'} <- <<person,sex>>]", asg.toString());
	}

	@Test
	void printedQueriesParseToTheSameGraph() throws ParseException {
		String[] queries = { "range(Void,Any)",
				"distinct [{iname,jname,y} | {i,iname} <- <<person,id>> ; {i,y} <- <<person,dname>>; {j,jname} <- <<person,id>> ; {j,y} <- <<person,dname>>; {i} <- <<male>>; {j} <- <<female>>]",
				"distinct [{x} | {y,x} <- <<person,sex>>] = ['M','F']", "(<<a>> -- <<b>>) ++ (<<c>> -- (<<d>> ++ <<e>>))",
				"max [] = -Infinity", "[[1,2] ++ x | x <- [[3]]]", "[{x,'f'} | {x} <- <<female>>] ++ []" };
		// Printing must be a fixed point: the printed form parses to a graph that prints
		// identically. The original query is the failure message.
		for (String query : queries) {
			String printed = new ASG(query).toString();
			assertEquals(printed, new ASG(printed).toString(), query);
		}
		// A call written with a bracketed argument list prints in curried form.
		assertEquals("range Void Any", new ASG("range(Void,Any)").toString());
		// ++ and -- are left associative
		assertEquals("<<a>> -- <<b>> ++ (<<c>> -- (<<d>> ++ <<e>>))",
				new ASG("(<<a>> -- <<b>>) ++ (<<c>> -- (<<d>> ++ <<e>>))").toString());
	}
}
