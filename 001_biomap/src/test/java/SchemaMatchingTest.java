/*
 * Tests schema matching on the wrapped university databases. The @BeforeAll step turns the columns
 * of uni_s1 and uni_s5 into schema elements that carry their values and statistics. Each of the
 * four matching modules then gives similarity degrees for pairs of elements in both directions,
 * and a mass over the possible relationships of each pair. The elements are shared by all tests
 * and are only read.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.SimilarSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;
import uk.ac.ic.doc.automed.matching.modules.CheckExistenceModule;
import uk.ac.ic.doc.automed.matching.modules.DataTypeModule;
import uk.ac.ic.doc.automed.matching.modules.ElementNameModule;
import uk.ac.ic.doc.automed.matching.modules.StatisticsModule;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.SQLWrapperFactory;

/**
 * Schema matching on the columns of the wrapped university databases university1 (staff and
 * dept) and university5 (employee and division).
 */
class SchemaMatchingTest {

	static SchemaElement[] s1, s5;

	@BeforeAll
	static void elements() throws Exception {
		Programs.run(DefineRepository::main);
		Programs.run(UniversityDatabaseWrapping::main);
		s1 = SchemaElement.getSchemaElements(Schema.getSchema("uni_s1"), 2, true);
		s5 = SchemaElement.getSchemaElements(Schema.getSchema("uni_s5"), 2, true);
	}

	@Test
	void oneElementPerColumnWithItsValuesAndStatistics() throws Exception {
		assertEquals("[<<dept,dname>>, <<staff,id>>, <<staff,name>>, <<staff,sex>>, <<staff,dname>>]", Arrays.toString(s1));
		SchemaElement id = s1[1], sex = s1[3];
		// The values 1 to 4 have a mean of 2.5 and a population standard deviation of sqrt(1.25) ≈
		// 1.118, and these appear among the listed averages.
		assertEquals("id 2 1 [1(1), 2(1), 3(1), 4(1)] 1.0..4.0 [2.5, 2.5, 1.118033988749895, 4.0, 1.0]", describe(id) + " "
				+ id.getNumRange() + " " + id.getAverages());
		assertEquals("sex 1 3 ['F'(2), 'M'(2)] 3.0..3.0 'F'..'M' [0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0]", describe(sex) + " "
				+ sex.getLengthRange() + " " + sex.getNumCharRange() + " " + sex.getAverages());
		// the null location of Music is no value; not atomic, a value comes with its table's key
		assertEquals("location 1 3 ['North'(1)]", describe(s5[1]));
		// Reading the same schema with false gives a different data type and pattern, and values
		// of 11 to 44.
		assertEquals("id 2002 1 [11(1), 22(1), 33(1), 44(1)]", describe(SchemaElement.getSchemaElements(Schema.getSchema("uni_s1"), 2, false)[1]));
	}

	@Test
	void aSchemaWrappedWithoutDataTypesGivesNoElements() throws Exception {
		SQLWrapperFactory factory = new SQLWrapperFactory();
		// Only primary keys are wrapped, with no column data types, and such a schema gives no
		// elements at all.
		factory.setFeatures(SQLWrapperFactory.PRIMARY_KEYS);
		Schema schema = AutoMedUtils.wrapSchema("demo_user", null, "org.postgresql.Driver", "jdbc:postgresql://localhost/",
				factory, "university1", "uni_untyped");
		assertEquals(0, SchemaElement.getSchemaElements(schema, 2, true).length);
	}

	@Test
	void theFourModulesGiveTheDegreesOfEachPairBothWays(@TempDir File dir) throws Exception {
		// Each module is built from the two full element lists, so it covers every s1 × s5 pair.
		AbstractModule[] modules = {new ElementNameModule(s1, s5), new CheckExistenceModule(s1, s5), new DataTypeModule(s1, s5),
				new StatisticsModule(s1, s5)};
		// Each string holds two degrees for each of three pairs: sex with s5[4], name with s5[5],
		// and id with s5[2].
		String[] expected = {"1.0 1.0 0.2 1.0 1.0 1.0", "1.0 1.0 0.0 0.0 0.0 0.0", "1.0 1.0 1.0 1.0 1.0 1.0",
				"1.0 1.0 1.0 1.0 1.0 1.0"};
		for (int i = 0; i < modules.length; i++) {
			String degrees = degree(modules[i], s1[3], s5[4]) + " " + degree(modules[i], s1[2], s5[5]) + " "
					+ degree(modules[i], s1[1], s5[2]);
			assertEquals(expected[i], degrees, modules[i].getClass().getName());
		}
		File saved = new File(dir, "degrees.txt"), written = new File(dir, "written.txt");
		modules[0].saveDegrees(saved.getPath());
		SimilarSchemaElementPair.writeSimilarSchemaElementPairs(written.getPath(), modules[0].getBidirectionalDegrees());
		List<String> lines = Files.readAllLines(saved.toPath());
		// saveDegrees writes one line per pair, which makes 5 × s5.length lines.
		assertEquals(s1.length * s5.length, lines.size());
		assertTrue(lines.contains("<<staff,sex>> <<employee,sex>>: 1.0 1.0"), lines.toString());
		assertEquals(lines.size(), Files.readAllLines(written.toPath()).size());
	}

	@Test
	void anElementWithNoValuesHasNoDegreesNorARandomValue() throws Exception {
		SchemaElement empty = SchemaElement.getElement(Schema.getSchema("uni_s1").getSchemaObject("<<staff>>"), true);
		List<SchemaElement> withEmpty = new ArrayList<SchemaElement>(Arrays.asList(s1));
		withEmpty.add(empty);
		CheckExistenceModule existence = new CheckExistenceModule(new ArrayList<SchemaElement>(withEmpty),
				new ArrayList<SchemaElement>(Arrays.asList(s5)));
		// The element with no values is left out, so the count stays s1 × s5 rather than (s1 + 1)
		// × s5.
		assertEquals(s1.length * s5.length, existence.getBidirectionalDegrees().length);
		assertThrows(UninstantiatedException.class, empty::getRandomInstance);
		ElementNameModule byPairs = new ElementNameModule(new SchemaElementPair[] {new SchemaElementPair(s1[3], s5[4])});
		// A module built from explicit pairs has no element lists, so it cannot save degrees.
		assertThrows(UninstantiatedException.class, () -> byPairs.saveDegrees("unused.txt"));
	}

	@Test
	void theMassEachModuleAssignsToTheRelationshipsOfAPair() throws Exception {
		// The fourth pair puts id against a fourth s5 column, s5[3], which gives a different mass
		// in every module.
		SchemaElementPair[] pairs = {new SchemaElementPair(s1[3], s5[4]), new SchemaElementPair(s1[2], s5[5]),
				new SchemaElementPair(s1[1], s5[2]), new SchemaElementPair(s1[1], s5[3])};
		String all = "{Incompatibility,Equivalence,Subset,Superset,Overlapness,Disjointness}";
		// Each expected entry gives masses that add up to 1000: here 500 + 300 + 200, and
		// elsewhere 700 + 300, 600 + 400, or a single 1000.
		String same = "{Equivalence}=500.0 {Equivalence,Subset,Superset,Overlapness}=300.0 " + all + "=200.0";
		String[][] expected = {
				{"{Equivalence}=700.0 " + all + "=300.0", "{Superset}=600.0 " + all + "=400.0", "{Equivalence}=700.0 " + all + "=300.0",
						all + "=1000.0"},
				{"{Incompatibility,Equivalence,Subset,Superset,Overlapness}=1000.0", "{Incompatibility,Overlapness,Disjointness}=1000.0",
						"{Incompatibility,Overlapness,Disjointness}=1000.0", "{Incompatibility,Overlapness,Disjointness}=1000.0"},
				{same, same, same, "{Incompatibility,Disjointness}=1000.0"},
				{"{Equivalence}=300.0 " + all + "=700.0", "{Equivalence}=300.0 " + all + "=700.0",
						"{Incompatibility,Subset,Superset,Overlapness,Disjointness}=1000.0", all + "=1000.0"}};
		AbstractModule[] modules = {new ElementNameModule(pairs), new CheckExistenceModule(pairs), new DataTypeModule(pairs),
				new StatisticsModule(pairs)};
		for (int i = 0; i < modules.length; i++) {
			// getUSRs returns one result per pair, in the order the pairs were given.
			UncertainSchemaElementPair[] usrs = modules[i].getUSRs();
			for (int p = 0; p < pairs.length; p++)
				assertEquals(pairs[p] + ": " + expected[i][p], usrs[p].toString(), modules[i].getClass().getName());
		}
	}

	private static String describe(SchemaElement e) {
		// Shows the name, data type, pattern and sorted values with their counts.
		return e.getName() + " " + e.getDataType() + " " + e.getDtPattern() + " " + Arrays.toString(e.getInstancesSorted());
	}

	private static String degree(AbstractModule module, SchemaElement a, SchemaElement b) {
		// The pair is built as (b, a), and the greedy regex removes everything up to the last ":
		// ", which leaves only the two degrees.
		return module.getBidirectionalSimilarity(new SchemaElementPair(b, a)).toString().replaceAll(".*: ", "");
	}
}
