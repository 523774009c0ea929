/*
 * Tests that the CATH and global databases are wrapped as XMLDSS schemas, that the integration
 * program builds a pathway between them, and that a stored schema prints as an XMLDSS tree. The
 * @BeforeAll step sets up the repository and keeps the printed output of each wrapping run, and
 * the tests check that text for element names and the absence of exceptions.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.ac.evmerel.dcs.automed.xml.wrappers.XMLDSSFromAMSchema;
import xml.biomap.CATHIntegration;
import xml.biomap.CATHWrapping;
import xml.biomap.GlobalWrapping;

/**
 * The databases cath and global wrapped as XMLDSS schemas, and the pathway between them.
 */
class CATHIntegrationTest {

	static String cath;
	static String global;

	@BeforeAll
	static void wrap() throws Exception {
		Programs.run(DefineRepository::main);
		// CATH is wrapped twice, and only the second run's output is kept in cath, so the tests
		// check that the renaming is printed again when CATH has already been wrapped once.
		Programs.run(CATHWrapping::main);
		cath = Programs.run(CATHWrapping::main);
		global = Programs.run(GlobalWrapping::main);
	}

	@Test
	void theDatabasesAreWrappedAndCATHRenamedOnEveryRun() {
		// The message argument is the whole output, so a failure shows everything the wrapper
		// printed.
		assertTrue(cath.contains("Schema CATH_final2\n") && !cath.contains("Exception"), cath);
		// renamed bare and as <<...>>, each column name that two tables have twice
		for (String element : new String[] {"CATH$CATH_TOPOLOGY_ID$1", "CATH$CATH_NAME$1", "CATH$CATH_CLASS_CODE$2", "CATH$CATH_SEGMENT_NUMBER$2"})
			assertTrue(cath.contains("xmlElement <<" + element + ">>\n"), element + " in\n" + cath);
		assertTrue(cath.contains("xmlNestList <<1,CATH$NAMES$1,CATH$CATH_CLASS_CODE$2>>"), cath);
		// The old column name must not appear as an element name after the renaming.
		assertFalse(cath.contains("<<CATH$CLASS_CODE"), cath);
		assertTrue(global.contains("Schema GLOBAL\n") && global.contains("xmlNestList <<7,GLOBAL$DOMAIN$1,GLOBAL$PDB_CODE$1>>"), global);
	}

	@Test
	void thePathwayLeadsFromCATHToGlobal() throws Exception {
		String out = Programs.run(CATHIntegration::main);
		assertFalse(out.contains("Exception"), out);
		assertTrue(out.contains("Renamed CATH$CATH_NAME$1 to cath_int$CATH_NAME$1") && out.contains("Schema global_int\n"), out);
		// The pathway text starts at this header, so the matches below ignore the renaming lines
		// printed before it.
		String pathway = out.substring(out.indexOf("Transformation pathway from cath_int to global_int"));
		assertTrue(pathway.contains(",<<cath_int$CATH_CLASS_CODE$1>>)\n") && pathway.contains("extend(")
				&& pathway.contains("<<global_int$PDB_CODE$1>>,range(Void,Any))") && pathway.contains("contract("), pathway);
		// The ident step's source schema carries a version number, so a regex is used to match it.
		assertTrue(pathway.matches("(?s).*\nident\\(cath_int#\\d+->global_int\\)\n.*"), pathway);
	}

	@Test
	void aStoredSchemaIsPrintedAsAnXMLDSSTree() throws Exception {
		String out = Programs.run(XMLDSSFromAMSchema::main, "CATH_final2");
		assertTrue(out.matches("(?s).*<NAMES AutoMedID=\"CATH\\$NAMES\\$1\">\\s*<CATH_CLASS_CODE AutoMedID=\"CATH\\$CATH_CLASS_CODE\\$2\">\\s*text.*"), out);
		// With no argument the program looks for schema BIOMAP_final and ends by System.exit, so
		// it runs in a JVM of its own. The printed text starts with the exit status, and contains
		// is used so that prefix does not matter.
		String missing = Programs.exec("uk.ac.evmerel.dcs.automed.xml.wrappers.XMLDSSFromAMSchema");
		assertTrue(missing.contains("NotFoundException: No schema BIOMAP_final"), missing);
	}
}
