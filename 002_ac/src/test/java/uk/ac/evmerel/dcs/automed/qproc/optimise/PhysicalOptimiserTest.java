/*
 * Tests PhysicalOptimiser and its AppendMonusReorganiser pass. Operands of ++ and -- that call the
 * same wrapper are merged into one wrapper call. In comprehensions, generators are moved ahead of
 * filters. Wrappers are matched by the data on their name cells when that data is set, and the
 * reorganiser reports whether a pass changed anything.
 */
package uk.ac.evmerel.dcs.automed.qproc.optimise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.Cell;

/**
 * Append/monus and data source reorganising.
 */
class PhysicalOptimiserTest {

	/**
	 * Parses the query, optimises it in place and prints the result.
	 */
	private static String optimise(String query) throws Exception {
		ASG asg = new ASG(query);
		new PhysicalOptimiser().optimise(asg);
		return asg.toString();
	}

	@Test
	void mainPrintsQuery10BeforeAndAfter() throws Exception {
		// main prints to System.out, so output is captured in a buffer, and the real stream is
		// restored in finally even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			PhysicalOptimiser.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = printed.toString().split("\\R");
		// unions is the text shared by both printed queries; only the order of qualifiers after
		// the generator for z differs.
		String unions = "($wrapper A <<A>>) ++ (($wrapper B <<B>>) ++ (($wrapper C <<C>>) -- ($wrapper E <<D>>)))"
				+ " ++ (($wrapper E <<E>>) -- ($wrapper A <<F>>)) ++ [{x,y,z} | x <- $wrapper A <<A>>; y <- $wrapper A <<A>>; y < 5; ";
		String sub = "{x,y} <- $wrapper C [{x,y} | x <- <<X>>; y <- <<Y>>]";
		assertEquals(4, lines.length);
		assertEquals("Before Reorganise:", lines[0]);
		assertEquals(unions + "z <- $wrapper C <<A>>; x > y; x < z; " + sub + "]", lines[1]);
		assertEquals("After Reorganise:", lines[2]);
		// After reorganising, the generator over the $wrapper C sub-query comes before the filters
		// x > y and x < z.
		assertEquals(unions + "z <- $wrapper C <<A>>; " + sub + "; x > y; x < z]", lines[3]);
	}

	@Test
	void operandsOfTheSameWrapperAreMerged() throws Exception {
		// Worked case: A's operands <<A>> and <<B>> are merged, as are B's <<B>>, <<C>> -- <<D>>
		// and <<A>>, in their original order. A's call comes first because A's first operand comes
		// first.
		assertEquals("($wrapper A (<<A>> ++ <<B>>)) ++ ($wrapper B (<<B>> ++ (<<C>> -- <<D>>) ++ <<A>>))",
				optimise("($wrapper A <<A>>) ++ ($wrapper B <<B>>) ++ ($wrapper B (<<C>> -- <<D>>)) ++ ($wrapper A <<B>>) ++ ($wrapper B <<A>>)"));
		// [1] is not a wrapper call and stays between the merged A call and B's call.
		assertEquals("($wrapper A (<<A>> ++ <<B>>)) ++ [1] ++ ($wrapper B <<A>>)",
				optimise("($wrapper A <<A>>) ++ [1] ++ ($wrapper B <<A>>) ++ ($wrapper A <<B>>)"));
		// Subtracting B's operands one after another is rewritten as subtracting their union in a
		// single B call.
		assertEquals("($wrapper A <<A>>) -- ($wrapper B (<<B>> ++ <<C>>))",
				optimise("(($wrapper A <<A>>) -- ($wrapper B <<B>>)) -- ($wrapper B <<C>>)"));
		// The merge also applies to the source of a generator.
		assertEquals("[z | z <- $wrapper C (<<A>> ++ <<B>>)]", optimise("[z | z <- ($wrapper C <<A>>) ++ ($wrapper C <<B>>)]"));
		// a union is not taken out of a monus, nor a monus split between wrappers
		assertEquals("($wrapper A <<A>>) ++ ($wrapper B <<B>>) -- ($wrapper A <<C>>)",
				optimise("(($wrapper A <<A>>) ++ ($wrapper B <<B>>)) -- ($wrapper A <<C>>)"));
		assertEquals("($wrapper A <<A>>) ++ ($wrapper B <<B>>) -- (($wrapper B <<C>>) -- ($wrapper C <<C>>))",
				optimise("(($wrapper A <<A>>) ++ ($wrapper B <<B>>)) -- (($wrapper B <<C>>) -- ($wrapper C <<C>>))"));
	}

	@Test
	void wrappersAreTheObjectsSetOnTheirNameCells() throws Exception {
		ASG asg = new ASG("($wrapper X <<A>>) ++ ($wrapper Y <<B>>) ++ ($wrapper Z <<C>>)");
		Object source = new Object();
		// These paths reach the name cells of X and of Z; giving both the same data object makes
		// them count as one wrapper.
		for (Cell name : new Cell[] { asg.root().l().r().l().r().l().r(), asg.root().r().l().r() })
			name.setData(source);
		new PhysicalOptimiser().optimise(asg);
		// Z's operand joins X's call even though the names differ, and the merged call prints as
		// X.
		assertEquals("($wrapper X (<<A>> ++ <<C>>)) ++ ($wrapper Y <<B>>)", asg.toString());
		// The merged call's name cell still holds the shared data object.
		assertTrue(asg.root().l().r().l().r().data() == source);
	}

	@Test
	void appendMonusPassReportsWhetherItChangedTheQuery() throws Exception {
		AppendMonusReorganiser reorganiser = new AppendMonusReorganiser();
		ASG asg = new ASG("($wrapper A <<A>>) ++ ($wrapper B <<B>>) ++ ($wrapper A <<C>>)");
		// The first pass moves the second A call next to the first and returns true; a second pass
		// finds nothing to change and returns false.
		assertTrue(reorganiser.optimise(asg));
		assertEquals("($wrapper A <<A>>) ++ ($wrapper A <<C>>) ++ ($wrapper B <<B>>)", asg.toString());
		assertFalse(reorganiser.optimise(asg));
	}
}
