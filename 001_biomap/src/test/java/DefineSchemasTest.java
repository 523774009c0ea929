/*
 * Tests the repository, model and schema definition programs, each run through its main, and then
 * builds objects directly to check the rules of schemas. The @BeforeAll step initialises the
 * repository and checks that the hdm model works. Each test runs DefineModels first, because the
 * models must exist before any schema objects of the er or rel constructs are made.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.MDR;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.TypeMismatchException;

/**
 * The repository, model and schema programs, each run as its own main.
 */
class DefineSchemasTest {

	@BeforeAll
	static void repository() throws Exception {
		String out = Programs.run(DefineRepository::main);
		assertTrue(out.contains("Repository " + MDR.getDataSourceName() + " initialised"), out);
		assertTrue(Model.exists("hdm"));
		// The edge's scheme prints its nodes by name, so the result is <<_,person,sex>>.
		assertEquals("<<_,person,sex>>", hdmEdge().toString());
	}

	/**
	 * Retracting hdm_test first lets this method run again against a repository that already holds
	 * the schema. The edge is built from the two node objects, not from their names.
	 */
	private static SchemaObject hdmEdge() throws Exception {
		Schema.retract("hdm_test");
		Schema hdm = Schema.createSchema("hdm_test", true);
		Model model = Model.getModel("hdm");
		SchemaObject person = hdm.createSchemaObject(model.getConstruct("node"), new Object[] {"person"});
		SchemaObject sex = hdm.createSchemaObject(model.getConstruct("node"), new Object[] {"sex"});
		return hdm.createSchemaObject(model.getConstruct("edge"), new Object[] {"_", person, sex});
	}

	@Test
	void modelsAreReplacedOnRerun() throws Exception {
		Programs.run(DefineModels::main);
		// DefineModels runs a second time so that its output shows the models it removed and then
		// created again.
		String out = Programs.run(DefineModels::main);
		assertTrue(out.contains("Removed old er modelling language"), out);
		assertTrue(out.contains("Removed old rel modelling language"), out);
		assertTrue(out.contains("Created Relational Model"), out);
		Model.getModel("rel").getConstruct("foreign_key");
	}

	@Test
	void schemasAreStoredWithTheirNamesAndReplacedOnRerun() throws Exception {
		Programs.run(DefineModels::main);
		Programs.run(DefineSchemas_nnyt98::main);
		String out = Programs.run(DefineSchemas_nnyt98_evolution::main);
		assertTrue(out.contains("Create schema s4 successfully"), out);
		assertTrue(out.contains("relationship <<worksin,employee,division>> 1:1 1:N"), out);
		assertTrue(out.contains("generalisation <<sex,total,employee,male,female>>"), out);
		// Counts the objects stored for s6 and s1, which shows the schemas were saved in full.
		assertEquals(8, Schema.getSchema("s6").getSchemaObjects().length);
		assertEquals(4, Schema.getSchema("s1").getSchemaObjects().length);
		// getSchemaObject throws NotFoundException when nothing has this name, so this call checks
		// that the object exists.
		Schema.getSchema("s3").getSchemaObject("<<person, dname>>");
	}

	@Test
	void objectsFollowTheSchemesOfTheirConstruct() throws Exception {
		Programs.run(DefineModels::main);
		Schema.retract("rel_test");
		Schema rel = Schema.createSchema("rel_test", true);
		Model model = Model.getModel("rel");
		Construct table = model.getConstruct("table");
		Construct field = model.getConstruct("field");
		SchemaObject staff = rel.createSchemaObject(table, new Object[] {"staff"});
		SchemaObject id = rel.createSchemaObject(field, new Object[] {staff, "id", "int"});
		SchemaObject dept = rel.createSchemaObject(table, new Object[] {"dept"});
		SchemaObject dname = rel.createSchemaObject(field, new Object[] {dept, "dname", "text"});
		SchemaObject fk = rel.createSchemaObject(model.getConstruct("foreign_key"),
				new Object[] {"staff_fk", staff, id, dept, dname});
		assertEquals("<<staff_fk,staff,<<staff,id,int>>,dept,<<dept,dname,text>>>>", fk.toString());
		assertEquals(dept, fk.getSchemeDefinition()[3]);
		// Changing the returned array leaves the object unchanged, so getSchemeDefinition hands
		// back a copy of the definition.
		Object[] copy = fk.getSchemeDefinition();
		copy[0] = "changed";
		assertEquals("staff_fk", fk.getSchemeDefinition()[0]);
		// a reference must be an object, and the values must fill the schemes
		assertThrows(TypeMismatchException.class, () -> rel.createSchemaObject(field, new Object[] {"staff", "x", "int"}));
		// A field needs three values, and only two are given here.
		assertThrows(TypeMismatchException.class, () -> rel.createSchemaObject(field, new Object[] {staff, "x"}));
		// an object's name is unique in its schema, and it refers only to objects of its schema
		assertThrows(IntegrityException.class, () -> rel.createSchemaObject(table, new Object[] {"staff"}));
		Schema.retract("other_test");
		Schema other = Schema.createSchema("other_test", true);
		// staff belongs to rel_test, so other_test cannot refer to it.
		assertThrows(IntegrityException.class, () -> other.createSchemaObject(field, new Object[] {staff, "id", "int"}));
		assertThrows(NotFoundException.class, () -> rel.getSchemaObject("<<staff,sex>>"));
		// retracting an absent schema does nothing
		Schema.retract("other_test");
		Schema.retract("other_test");
		assertFalse(Schema.exists("other_test"));
	}
}
