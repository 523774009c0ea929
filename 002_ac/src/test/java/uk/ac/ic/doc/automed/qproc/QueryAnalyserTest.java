/*
 * Checks what QueryAnalyser extracts from a parsed IQL comprehension once analyse has run: head
 * variables, sub-goals, their table names, the query variables with their sub-goals, the
 * comparisons and the variables compared with constants. Input that is not a comprehension, or
 * that has a predicate other than a comparison, must raise DataSourceException.
 */
package uk.ac.ic.doc.automed.qproc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

/**
 * What the analyser extracts from an IQL comprehension.
 */
class QueryAnalyserTest {

	@Test
	void headSubGoalsVariablesAndComparisons() throws Exception {
		QueryAnalyser qa = new QueryAnalyser(new ASG(
				"[{n,a} | {k,n} <- <<person,name>>; {k,a} <- <<person,age>>; n = 'Ann'; a >= 21; a != 30]"));
		qa.analyse();
		assertEquals("[n, a]", qa.getHeadVars().toString());
		assertEquals("[<<person,name>>, <<person,age>>]", qa.getSubGoals().toString());
		assertEquals("[person, person]", qa.getTableNames().toString());
		// The variables print sorted by name.
		assertEquals("{a=a, k=k, n=n}", qa.getQueryVariables().toString());
		// the key k is bound to no sub-goal, n and a to one each
		assertEquals("[]", variable(qa, "k").getSubGoals().toString());
		assertEquals("[<<person,name>>]", variable(qa, "n").getSubGoals().toString());
		// != prints as <>, and the quotes around 'Ann' do not appear.
		assertEquals("[n = Ann, a >= 21, a <> 30]", qa.getFunctions().toString());
		// Only n is listed, although a is also compared with numbers.
		assertEquals("[n]", qa.getConstantVariables().toString());
		assertTrue(qa.hasConstants());
		// A variable that is not in the query gives null.
		assertNull(qa.getVariableMappings(new QueryVariable("z")));
		assertEquals("[a]", qa.getVariableMappings(variable(qa, "a")).toString());
	}

	@Test
	void whatIsNotAComprehensionOfComparisonsIsRefused() throws Exception {
		// The first text is not a comprehension; the others use like and ++, which are not
		// comparisons.
		for (String q : new String[] {"x", "[{x} | {k,x} <- <<t,f>>; like x 'a']", "[{x} | {k,x} <- <<t,f>>; x ++ [1]]"}) {
			QueryAnalyser qa = new QueryAnalyser(new ASG(q));
			assertThrows(DataSourceException.class, qa::analyse, q);
		}
		QueryAnalyser qa = new QueryAnalyser(new ASG("[{x} | {x} <- <<t>>]"));
		qa.analyse();
		// With no predicates, both getters return null rather than an empty list.
		assertNull(qa.getFunctions());
		assertNull(qa.getConstantVariables());
	}

	private static QueryVariable variable(QueryAnalyser qa, String name) {
		return (QueryVariable) qa.getQueryVariables().get(name);
	}
}
