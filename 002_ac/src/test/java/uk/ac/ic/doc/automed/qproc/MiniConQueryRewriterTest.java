/*
 * Checks that MiniConQueryRewriter, given an IQL comprehension and views written as comprehensions
 * over the same schemes, returns the sets of views that cover the query, or throws
 * QueryRewriterException with a message naming the stage that refused it. The rewrite helper calls
 * analyse before rewrite and compares the string form of getViewSets. The refusal helper runs that
 * same helper and returns the exception message.
 */
package uk.ac.ic.doc.automed.qproc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Rewriting queries over schemes with views that are queries over the same schemes.
 */
class MiniConQueryRewriterTest {

	static final String NAME = "[{k,n} | {k,n} <- <<person,name>>]";
	static final String AGE = "[{k,a} | {k,a} <- <<person,age>>]";
	static final String BOTH = "[{k,n,a} | {k,n} <- <<person,name>>; {k,a} <- <<person,age>>]";
	static final String QUERY = "[{n,a} | {k,n} <- <<person,name>>; {k,a} <- <<person,age>>]";

	@Test
	void theViewSetsThatCoverTheQuery() throws Exception {
		// Only the set of NAME with AGE is expected here, although BOTH alone also covers the
		// query, as the next assertion shows.
		assertEquals("[[" + NAME + ", " + AGE + "]]", rewrite(QUERY, NAME, AGE, BOTH));
		assertEquals("[[" + BOTH + "]]", rewrite(QUERY, BOTH));
	}

	@Test
	void aQueryNoViewCoversIsRefused() throws Exception {
		// No view reads the dept table, so refusal comes at the MCD stage.
		assertEquals("No MCDs exist for the selected query", refusal("[{n} | {k,n} <- <<dept,name>>]", NAME, AGE));
		// NAME covers the name sub-goal, but no view covers age, so no combination of views covers
		// the query.
		assertEquals("No conjunctive queries can be created", refusal(QUERY, NAME));
		// The unfinished view text fails to parse, so refusal comes before any rewriting.
		assertTrue(refusal(QUERY, NAME, "[x |").startsWith("Failed to create ASG object from view"));
		// Calling rewrite without analyse first also throws.
		assertThrows(QueryRewriterException.class, () -> new MiniConQueryRewriter(QUERY, Arrays.asList(NAME)).rewrite());
	}

	@Test
	void constantsAndComparisonsMustAgreeWithTheView() throws Exception {
		String ann = "[{k} | {k,n} <- <<person,name>>; n = 'Ann']";
		assertEquals("[[" + ann + "]]", rewrite("[{k} | {k,n} <- <<person,name>>; n = 'Ann']", ann));
		// The query's constant 'Bob' differs from the view's 'Ann', so no MCD is formed.
		assertEquals("No MCDs exist for the selected query", refusal("[{k} | {k,n} <- <<person,name>>; n = 'Bob']", ann));
		String over30 = "[{k,a} | {k,a} <- <<person,age>>; a > 30]";
		// The ranges a <= 40 and a > 30 overlap, so the view is accepted.
		assertEquals("[[" + over30 + "]]", rewrite("[{k} | {k,a} <- <<person,age>>; a <= 40]", over30));
		// The ranges a < 30 and a > 30 do not overlap, so the view is refused.
		assertEquals("No MCDs exist for the selected query", refusal("[{k} | {k,a} <- <<person,age>>; a < 30]", over30));
		// a comparison on the same field of another table does not count
		String deptAge = "[{k,a} | {k,a} <- <<person,age>>; {j,b} <- <<dept,age>>; b < 10]";
		assertEquals("[[" + deptAge + "]]", rewrite("[{k} | {k,a} <- <<person,age>>; a > 30]", deptAge));
	}

	@Test
	void aSharedHeadVariableNeedsAViewWithAllItsSubGoals() throws Exception {
		String query = "[{x} | {k,x} <- <<a,f>>; {j,x} <- <<b,g>>]";
		String join = "[{k} | {k,x} <- <<a,f>>; {j,x} <- <<b,g>>]";
		// x appears in both sub-goals, so only the view holding both sub-goals is returned; the
		// view with the single sub-goal is left out.
		assertEquals("[[" + join + "]]", rewrite(query, "[{k} | {k,x} <- <<a,f>>]", join));
		// With only the single-sub-goal view, refusal comes at the MCD stage.
		assertEquals("No MCDs exist for the selected query", refusal(query, "[{k} | {k,x} <- <<a,f>>]"));
	}

	private static String rewrite(String query, String... views) throws Exception {
		MiniConQueryRewriter rewriter = new MiniConQueryRewriter(query, Arrays.asList(views));
		rewriter.analyse();
		return rewriter.rewrite().getViewSets().toString();
	}

	private static String refusal(String query, String... views) {
		return assertThrows(QueryRewriterException.class, () -> rewrite(query, views)).getMessage();
	}
}
