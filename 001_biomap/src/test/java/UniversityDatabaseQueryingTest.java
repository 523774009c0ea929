/*
 * Checks, by the printed output of the query program, that the wrapped sources integrate pair by
 * pair and that queries on the integrated schema are rewritten and answered from them. The setup
 * runs the repository definition, the wrapping and the integration in that order, because each
 * step works on the schemas the one before stored, and all tests share them. Bags print their rows
 * in no fixed order, so sorted puts the rows in string order before they are compared.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.ac.ic.doc.automed.reps.Schema;

/**
 * The integration of the wrapped university databases, and queries on the integrated schema
 * that the sources answer.
 */
class UniversityDatabaseQueryingTest {

	@BeforeAll
	static void integrate() throws Exception {
		Programs.run(DefineRepository::main);
		Programs.run(UniversityDatabaseWrapping::main);
		String out = Programs.run(UniversityDatabaseIntegration::main);
		// Each of the three pairs must be reported; the #\d+ parts match whatever number follows
		// each schema name, so the check does not depend on it.
		for (String pair : new String[] {"uni_s1#\\d+ and uni_s2", "uni_s1#\\d+ and uni_s3", "uni_s2#\\d+ and uni_s3"})
			assertTrue(out.matches("(?s).*Integration of " + pair + "#\\d+ succeeded.*"), pair + " in\n" + out);
		assertTrue(out.contains("table <<male>>") && out.contains("foreign_key <<female_isa_person_fk,female,"), out);
	}

	@Test
	void queriesOnTheIntegratedSchemaGiveWhatTheSourcesHold() throws Exception {
		String out = Programs.run(UniversityDatabaseQuerying::main);
		assertFalse(out.contains("Exception"), out);
		// the extend of person.name on uni_s3 gives no data, and staff was renamed person
		assertTrue(out.contains("After reformulator:<<uni_s2_src:person,name>> ++ <<uni_s1_src:staff,name>>\n"), out);
		assertTrue(out.contains("After fragment processing:($wrapper uni_s2_src <<female>>) ++ ($wrapper uni_s3_src <<female>>) ++ "
				+ "($wrapper uni_s1_src [{x} | {x,'F'} <- <<staff,sex>>])"), out);
		assertTrue(out.contains("After physical optimiser:($wrapper uni_s2_src (<<female>> ++ <<male>>))"), out);
		// Splitting on the marker gives the text before the first result plus one piece per
		// evaluated query, so 6 pieces means five queries were evaluated.
		String[] results = out.split("After evaluator:");
		assertEquals(6, results.length, out);
		// String sorting puts {10} before {1}, hence this order of the expected rows.
		assertEquals("[{10},{11},{12},{1},{2},{3},{4},{5},{6},{7},{8},{9}]", sorted(results[1]));
		assertEquals("[{10},{12},{2},{3},{4},{5},{7}]", sorted(results[2]));
		assertTrue(results[5].startsWith("[{6,5,'Maths'},"), results[5]);
	}

	@Test
	void aQueryGivesTheUnionOfWhatEachSourceHolds() throws Exception {
		String out = Programs.run(a -> new UniversityDatabaseQuerying(Schema.getSchema("uni_ze")).runQuery(
				"[{x,y} | {x,y} <- <<person,name>>; x != 3]"));
		// 16 is the length of "After evaluator:", so result starts at the bag printed for this
		// query.
		String result = out.substring(out.indexOf("After evaluator:") + 16);
		assertEquals("[{1,'Ann'},{2,'Bob'},{4,'Dave'},{5,'Eve'},{6,'Frank'},{7,'Grace'},{8,'Harry'}]", sorted(result));
	}

	@Test
	void aSchemaWithNoSourcesIsNotQueried() throws Exception {
		// The integrated schema is recreated empty, so the query program has no source to reach.
		Schema.retract("uni_ze");
		Schema.createSchema("uni_ze", true);
		String out = Programs.exec("UniversityDatabaseQuerying");
		// The first line of exec's output is the exit status, 0 here, so a schema without sources
		// is reported rather than failing.
		assertTrue(out.startsWith("0\n") && out.contains("No attached data sources"), out);
		// Integrating again restores uni_ze for the other tests.
		Programs.run(UniversityDatabaseIntegration::main);
	}

	private static String sorted(String bag) {
		// Only the first line is kept; the outer brackets are stripped and the text is split at
		// each comma followed by '{', so commas inside a row stay; for example "[{2},{1}]" gives
		// {2} and {1}, returned as "[{1},{2}]".
		String[] rows = bag.substring(0, bag.indexOf('\n')).replaceAll("^\\[|\\]$", "").split(",(?=\\{)");
		Arrays.sort(rows);
		return "[" + String.join(",", rows) + "]";
	}
}
