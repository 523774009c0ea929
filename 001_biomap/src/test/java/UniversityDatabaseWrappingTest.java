/*
 * Checks the wrapping of the five university databases into pairs of schemas: a _src schema bound
 * to its database by an access method, and a copy with the same objects and no access method,
 * joined by an identity transformation. The setup defines the repository and runs the wrapping
 * program once, and its printed listing is kept in out for the tests. Other tests wrap with chosen
 * features, reconnect through a stored access method, and check that an unreachable database and a
 * bad command-line option leave nothing behind or print the usage.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Protocol;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;
import uk.ac.ic.doc.automed.wrappers.SQLWrapperFactory;

/**
 * The wrapping of the university databases (set up by setup/databases.sh) into sql schemas.
 */
class UniversityDatabaseWrappingTest {

	/**
	 * Printed output of the wrapping run, set once by wrap before any test reads it.
	 */
	static String out;

	@BeforeAll
	static void wrap() throws Exception {
		Programs.run(DefineRepository::main);
		out = Programs.run(UniversityDatabaseWrapping::main);
	}

	@Test
	void wrapsTheFiveDatabasesWithTheirKeys() throws Exception {
		for (int n = 1; n <= 5; n++) {
			Schema source = Schema.getSchema("uni_s" + n + "_src");
			Schema schema = Schema.getSchema("uni_s" + n);
			// The name differences taken both ways sum to zero only when the two schemas hold the
			// same objects by name.
			assertEquals(0, source.differenceByName(schema).length + schema.differenceByName(source).length);
			assertEquals(Transformation.IDENT, Transformation.getTransformation(source, schema).getKind());
			// The features stored with the source's access method must equal the ones the wrapping
			// program asked for.
			assertEquals(22, source.getAccessMethods()[0].getAutoMedWrapperFactoryFeatures());
			// Only the _src schema is bound to the database.
			assertEquals(0, schema.getAccessMethods().length);
		}
		for (String line : new String[] {"table <<staff>>", "column <<staff,sex>> bpchar",
				"primary_key <<staff_pk,staff,<<staff,id>>>>",
				"foreign_key <<staff_worksin_dept_fk,staff,<<staff,dname>>,dept,<<dept,dname>>>>",
				"column <<person,dname>> varchar", "primary_key <<degree_pk,degree,<<degree,dcode>>>>",
				"foreign_key <<degree_runby_dept_fk,degree,<<degree,dname>>,dept,<<dept,dname>>>>",
				"foreign_key <<person_basedat_branch_fk,person,<<person,bname>>,branch,<<branch,bname>>>>",
				"column <<division,location>> varchar"})
			assertTrue(out.contains("\n  " + line + "\n"), line + " in\n" + out);
		assertFalse(out.contains("Exception"), out);
	}

	@Test
	void theFeaturesChooseWhatIsWrapped() throws Exception {
		SQLWrapperFactory factory = new SQLWrapperFactory();
		// Only primary keys are asked for, so the stored features are 2, and every object's
		// construct comes from a model sql_2 that has no foreign_key construct.
		factory.setFeatures(SQLWrapperFactory.PRIMARY_KEYS);
		Schema schema = AutoMedUtils.wrapSchema("demo_user", null, "org.postgresql.Driver", "jdbc:postgresql://localhost/",
				factory, "university1", "uni_keys");
		assertEquals(2, Schema.getSchema("uni_keys_src").getAccessMethods()[0].getAutoMedWrapperFactoryFeatures());
		schema.getSchemaObject("<<staff_pk,staff,<<staff,id>>>>");
		for (SchemaObject object : schema.getSchemaObjects())
			assertEquals("sql_2", object.getConstruct().getModel().getName());
		assertEquals(9, schema.getSchemaObjects().length);
		assertThrows(NotFoundException.class, () -> Model.getModel("sql_2").getConstruct("foreign_key"));
		assertTrue(Programs.run(a -> Schema.getSchema("uni_keys").listSchema()).contains("  column <<staff,id>>\n"));
	}

	@Test
	void aStoredAccessMethodReachesItsDatabaseAgain() throws Exception {
		Schema.retract("stored_test");
		Schema source = Schema.createSchema("stored_test", true);
		// Only the access method is stored; the wrapper is then built from it, and counting the
		// rows of male in the second database shows the connection reaches it.
		AccessMethod.createAccessMethod(source, "jdbc:postgresql://localhost/university2",
				Protocol.assertProtocol("jdbc"), "org.postgresql.Driver", "demo_user");
		try (Statement st = AutoMedWrapper.getWrapper(source).getConnection().createStatement();
				ResultSet rs = st.executeQuery("select count(*) from male")) {
			rs.next();
			assertEquals(2, rs.getInt(1));
		}
		// uni_s2 has no access method, as the first test checks, so no wrapper is found for it.
		assertThrows(NotFoundException.class, () -> AutoMedWrapper.getWrapper(Schema.getSchema("uni_s2")));
		assertThrows(NotFoundException.class, () -> Protocol.getProtocol("no_such_protocol"));
	}

	@Test
	void aDatabaseThatCannotBeReachedStoresNothing() throws Exception {
		// Retracting first means only the failing call below decides whether the schema exists.
		Schema.retract("unreachable_src");
		assertThrows(DataSourceException.class, () -> AutoMedWrapper.selectNewAutoMedWrapper("demo_user", null, null,
				"org.postgresql.Driver", "jdbc:postgresql://localhost/no_such_db", "unreachable_src", new SQLWrapperFactory()));
		assertFalse(Schema.exists("unreachable_src"));
	}

	@Test
	void aBadOptionPrintsTheUsageAndExits10() throws Exception {
		// A bare schema name and an option with no value are both rejected.
		for (String arg : new String[] {"uni_s1", "-user"}) {
			String printed = Programs.exec("UniversityDatabaseWrapping", arg);
			assertTrue(printed.startsWith("10\n"), printed);
			assertTrue(printed.contains("Usage: UniversityDatabaseWrapping"), printed);
		}
	}
}
