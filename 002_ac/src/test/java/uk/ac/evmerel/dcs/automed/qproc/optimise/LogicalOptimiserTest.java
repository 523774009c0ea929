/*
 * Tests LogicalOptimiser. Each query is rewritten in place and its printed text compared with the
 * expected text. Then both the original and the rewritten query are evaluated, and their elements
 * are compared as sorted strings. This means a rewrite may change the order of results but not the
 * bag of results.
 */
package uk.ac.evmerel.dcs.automed.qproc.optimise;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.Cell;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;
import uk.ac.evmerel.dcs.automed.qproc.StandardFunctionTable;

/**
 * Nil, comprehension and disjunction optimisation: each query is checked for its rewritten
 * text and for evaluating to the same bag as before.
 */
class LogicalOptimiserTest {

	/**
	 * Sorting the printed elements makes the comparison ignore order but keep duplicates.
	 */
	private static ArrayList<String> bag(ASG asg) {
		new Evaluator(new StandardFunctionTable()).evaluate(asg);
		ArrayList<String> elements = new ArrayList<String>();
		for (Cell e : ASG.fromASGList(asg))
			elements.add(e.toString());
		Collections.sort(elements);
		return elements;
	}

	private static void assertRewrites(String query, String expected) throws Exception {
		// The query is parsed again for the reference bag, since optimise has changed this ASG.
		ASG asg = new ASG(query);
		new LogicalOptimiser().optimise(asg);
		assertEquals(expected, asg.toString(), query);
		assertEquals(bag(new ASG(query)), bag(asg), query);
	}

	@Test
	void nilNestedComprehensionAndUnionInAGenerator() throws Exception {
		// Worked case: ++ [] and Void are dropped, the inner comprehension over a is unnested into
		// the outer one, and the union in y's generator splits the query into two comprehensions,
		// one for [4] and one for [5].
		assertRewrites("[{x,y} | x <- [a | a <- [1,2,3]; a > 1] ++ []; y <- ([4] ++ Void) ++ [5]]",
				"[{a,y} | a <- [1,2,3]; a > 1; y <- [4]] ++ [{a,y} | a <- [1,2,3]; a > 1; y <- [5]]");
	}

	@Test
	void emptyBags() throws Exception {
		// [] -- [1] is empty, [1,2] -- Void stays [1,2], and a generator over Void empties its
		// comprehension, leaving [1,2].
		assertRewrites("([] -- [1]) ++ ([1,2] -- Void) ++ [x | x <- [3]; y <- Void]", "[1,2]");
		// Aggregates over an empty bag fold to constants: count gives 0, distinct and gc give [],
		// max gives -Infinity and min gives Infinity.
		assertRewrites("[count [x | x <- []]] ++ [distinct Void, max [], min Void, gc count []]",
				"[0] ++ [[],-Infinity,Infinity,[]]");
	}

	@Test
	void unnestingRenamesVariablesTheOuterComprehensionUses() throws Exception {
		// The inner x is renamed x_1 because the outer comprehension also binds x.
		assertRewrites("[x | x <- [x | x <- [1,2]]]", "[x_1 | x_1 <- [1,2]]");
		// The inner x becomes x_1, y is replaced by x_1, and the outer x stays unchanged.
		assertRewrites("[{x,y} | y <- [x | x <- [1,2]]; x <- [3,4]]", "[{x,x_1} | x_1 <- [1,2]; x <- [3,4]]");
		// x is bound before the inner comprehension, which therefore joins on it
		assertRewrites("[{x,y} | x <- [1,2,3]; y <- [z | {x,z} <- [{1,'a'},{3,'c'}]]]",
				"[{x,z} | x <- [1,2,3]; {x,z} <- [{1,'a'},{3,'c'}]]");
	}

	@Test
	void singletonGeneratorsBindFilterOrJoin() throws Exception {
		// The constant 'M' in the pattern becomes the filter 'M' = s, and x is replaced by p.
		assertRewrites("[{x} | {x,'M'} <- [{p,s} | {p,s} <- [{1,'M'},{2,'F'}]]]",
				"[{p} | {p,s} <- [{1,'M'},{2,'F'}]; 'M' = s]");
		// A generator over a single tuple binds x to 1 from the first component, so the repeated x
		// becomes the filter 1 = 2.
		assertRewrites("[{x,x} | {x,x} <- [{1,2}]]", "[{1,1} | 1 = 2]");
		// x is already bound, so matching {x,'k'} gives the filter x = x and replaces y with 'k'.
		assertRewrites("[{x,y} | x <- [1,2]; {x,y} <- [{x,'k'}]]", "[{x,'k'} | x <- [1,2]; x = x]");
		// {x} over the single element 7 substitutes 7 for x everywhere, including inside the later
		// generator.
		assertRewrites("[x | {x} <- [7]; y <- [x,x]]", "[7 | y <- [7,7]]");
		// a tuple pattern over an element that is not a tuple is left to the evaluator
		assertRewrites("[x | z <- [{1,2},{3,4}]; {x,y} <- [z]]", "[x | z <- [{1,2},{3,4}]; {x,y} <- [z]]");
	}
}
