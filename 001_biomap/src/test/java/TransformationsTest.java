/*
 * Tests the transformation pathway programs by their printed integration results, and then builds
 * pathways by hand to check the rules of each step. The @BeforeAll step defines the repository,
 * the models and the evolution schemas that the programs read. The later tests show that each step
 * creates a new schema and leaves the old one unchanged, that steps are refused when they break
 * integrity, and that ident links only schemas with the same objects.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.SchemasNotIdenticalException;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * The transformation pathway programs, and the rules of the steps they are made of.
 */
class TransformationsTest {

	@BeforeAll
	static void schemas() throws Exception {
		Programs.run(DefineRepository::main);
		Programs.run(DefineModels::main);
		Programs.run(DefineSchemas_nnyt98_evolution::main);
	}

	/**
	 * Each pair is a regex fragment matched against the whole output, with newlines allowed. Any
	 * "Exception" or "failed" in the output fails the check.
	 */
	private static void assertIntegrated(String out, String... pairs) {
		for (String pair : pairs)
			assertTrue(out.matches("(?s).*Integration of " + pair + " succeeded.*"), pair + " in\n" + out);
		assertTrue(!out.contains("Exception") && !out.contains("failed"), out);
	}

	@Test
	void nnyt98() throws Exception {
		String out = Programs.run(DefineTransformations_nnyt98::main);
		// The \d+ after each name matches the number that the output adds to the schema name.
		assertIntegrated(out, "s1#\\d+ and s2#\\d+", "s2#\\d+ and s3#\\d+", "s3#\\d+ and s4#\\d+");
		assertTrue(out.contains("attribute <<dept,site>> null"), out);
	}

	@Test
	void nnyt98Evolution() throws Exception {
		String out = Programs.run(DefineTransformations_nnyt98_evolution::main);
		assertIntegrated(out, "s1#\\d+ and s2#\\d+", "s3#\\d+ and s4#\\d+", "s4#\\d+ and s6#\\d+");
		assertTrue(out.contains("generalisation <<sex,total,staff,M,F>>"), out);
	}

	@Test
	void nnyt98P2p() throws Exception {
		String out = Programs.run(DefineTransformations_nnyt98_p2p::main);
		// In the p2p program, the second schema of each pair is printed without a number.
		assertIntegrated(out, "s1#\\d+ and s2", "s2#\\d+ and s3", "s3#\\d+ and s4");
	}

	@Test
	void runningExamples() throws Exception {
		assertIntegrated(Programs.run(RunningExample_nnyt98::main), "s3#\\d+ and s4#\\d+");
		assertIntegrated(Programs.run(RunningExample_nnyt98_evolution::main), "s4#\\d+ and s6#\\d+");
		assertIntegrated(Programs.run(RunningExample_nnyt98_p2p::main), "s3#\\d+ and s4");
	}

	@Test
	void stepsDeriveNewSchemasAndKeepObjectsAcrossThem() throws Exception {
		Programs.run(DefineSchemas_nnyt98::main);
		Construct entity = Model.getModel("er").getConstruct("entity");
		Construct attribute = Model.getModel("er").getConstruct("attribute");
		Schema s1 = Schema.getSchema("s1");
		SchemaObject person = s1.getSchemaObject("<<person>>");
		SchemaObject sex = s1.getSchemaObject("<<person,sex>>");
		// Each apply call returns a new schema, and the chain below builds s1, renamed, added,
		// extended and deleted in that order.
		Schema renamed = s1.applyRenameTransformation(person, new Object[] {"staff"});
		// the receiver is left as it was, and references follow the renamed object
		assertEquals("<<person,sex>>", s1.getSchemaObject("<<person,sex>>").toString());
		renamed.getSchemaObject("<<staff,sex>>");
		Transformation rename = Transformation.getTransformation(s1, renamed);
		// The rename step records the renamed object in the new schema.
		assertEquals("<<staff>>", rename.getSchemaObject(renamed).getSchemeDefinition()[0].toString());
		// an object of an earlier schema can be used in a later one
		Schema added = renamed.applyAddTransformation(entity, new Object[] {"male"}, "[{x} | {x,'M'} <- <<staff,sex>>]", null);
		Schema extended = added.applyExtendTransformation(attribute, new Object[] {person, "age", "null"}, "range(Void,Any)", null);
		assertEquals("<<staff,age>>", extended.getSchemaObject("<<staff,age>>").toString());
		// person cannot be deleted while the attributes in the schema still refer to it.
		assertThrows(IntegrityException.class, () -> extended.applyDeleteTransformation(person, null, null));
		Schema deleted = extended.applyDeleteTransformation(sex, "[{x,'M'} | {x} <- <<male>>]", null);
		// sex no longer exists in deleted, so it cannot be contracted.
		assertThrows(IntegrityException.class, () -> deleted.applyContractTransformation(sex, null, null));
		// Renaming to male clashes with the entity added in an earlier step.
		assertThrows(IntegrityException.class, () -> deleted.applyRenameTransformation(person, new Object[] {"male"}));
		// The four steps are rename, add, extend and delete, and steps[3] is the delete step with
		// its query.
		Transformation[] steps = Pathway.findShortestPathway(s1, deleted).getTransformations();
		assertEquals(4, steps.length);
		assertEquals("[{x,'M'} | {x} <- <<male>>]", steps[3].getQuery());
		assertEquals(deleted, steps[3].getOtherSchema(extended));
		// The delete step has no object in the schema it produces.
		assertNull(steps[3].getSchemaObject(deleted));
		assertEquals("[<<staff,sex>>]", Arrays.toString(extended.differenceByName(deleted)));
	}

	@Test
	void identLinksOnlyIdenticalSchemas() throws Exception {
		Programs.run(DefineSchemas_nnyt98::main);
		Schema s1 = Schema.getSchema("s1");
		Schema s3 = Schema.getSchema("s3");
		SchemasNotIdenticalException e = assertThrows(SchemasNotIdenticalException.class,
				() -> Transformation.createIdentTransformation(s1, s3, null, null));
		// s1 has sex where s3 has other objects. One object of s1 and five of s3 are left without
		// a match.
		assertEquals("[<<person,sex>>]", Arrays.toString(e.getFromObjectsUnmatched()));
		assertEquals(5, e.getToObjectsUnmatched().length);
		// the same names with other constraint values do not match
		Schema other = Schema.getSchema("s1").applyContractTransformation(s1.getSchemaObject("<<person,sex>>"), null, null)
				.applyExtendTransformation(Model.getModel("er").getConstruct("attribute"),
						new Object[] {s1.getSchemaObject("<<person>>"), "sex", "null"}, null, null);
		assertThrows(SchemasNotIdenticalException.class, () -> Transformation.createIdentTransformation(s1, other, null, null));
		// Renaming person to the same name gives a schema with the same objects, so ident succeeds
		// on it.
		Schema copy = s1.applyRenameTransformation(s1.getSchemaObject("<<person>>"), new Object[] {"person"});
		Transformation.createIdentTransformation(s1, copy, null, null);
		// The copy now has its rename step and the new ident step.
		assertEquals(2, copy.getTransformations().length);
	}
	@Test
	void defineTransformationsOnTheErSchemas() throws Exception {
		Model er = Model.getModel("er");
		Construct entity = er.getConstruct("entity");
		Construct attribute = er.getConstruct("attribute");
		// The three schemas are retracted first so the test can run again on the same repository.
		for (String name : new String[] {"er_s1", "er_s2", "er_s3"})
			Schema.retract(name);
		Schema s1 = Schema.createSchema("er_s1", true);
		SchemaObject staff = s1.createSchemaObject(entity, new Object[] {"staff"});
		s1.createSchemaObject(attribute, new Object[] {staff, "id", "key"});
		s1.createSchemaObject(attribute, new Object[] {staff, "sex", "notnull"});
		Schema s2 = Schema.createSchema("er_s2", true);
		SchemaObject person = s2.createSchemaObject(entity, new Object[] {"person"});
		s2.createSchemaObject(attribute, new Object[] {person, "pid", "key"});
		s2.createSchemaObject(attribute, new Object[] {person, "dname", "notnull"});
		Schema s3 = Schema.createSchema("er_s3", true);
		s3.createSchemaObject(attribute, new Object[] {s3.createSchemaObject(entity, new Object[] {"person"}), "id", "key"});
		SchemaObject degree = s3.createSchemaObject(entity, new Object[] {"degree"});
		SchemaObject dept = s3.createSchemaObject(entity, new Object[] {"dept"});
		s3.createSchemaObject(attribute, new Object[] {dept, "dname", "key"});
		s3.createSchemaObject(attribute, new Object[] {degree, "code", "key"});
		s3.createSchemaObject(attribute, new Object[] {degree, "title", "notnull"});
		s3.createSchemaObject(er.getConstruct("relationship"), new Object[] {"runby", degree, dept, "1:1", "1:N"});
		// DefineTransformations works on the er_s1, er_s2 and er_s3 schemas built above.
		String out = Programs.run(DefineTransformations::main);
		assertTrue(out.contains("generalisation <<sex,total,person,male,female>>"), out);
		assertTrue(out.contains("relationship <<worksin,person,dept>> 1:1 1:N"), out);
		// the dept entity's extent is read from the department attribute that er_s2 has
		s2.getSchemaObject(s2.getTransformations()[0].getQuery().replaceAll(".*<- (<<.*>>)\\]", "$1"));
		assertTrue(out.contains("attribute <<person,name>> notnull"), out);
		// Integrating er_s1 with er_s2 fails and reports <<male>> as unmatched.
		assertTrue(out.matches("(?s).*Integration of er_s1#\\d+ and er_s2#\\d+ failed\n"
				+ "\\*\\*\\* Schema er_s1#\\d+ has following SchemaObjects not matched\n<<male>>\n.*"), out);
		assertTrue(out.matches("(?s).*Integration of er_s2#\\d+ and er_s3#\\d+ failed.*<<worksin,person,dept>>\n.*<<person,name>>\n.*"), out);
	}

	@Test
	void checkAndIntegrateSchemasLinksOnlyIdenticalSchemas() throws Exception {
		Programs.run(DefineSchemas_nnyt98::main);
		Schema s1 = Schema.getSchema("s1");
		Schema copy = s1.applyRenameTransformation(s1.getSchemaObject("<<person>>"), new Object[] {"person"});
		// The two schemas match, so checkAndIntegrateSchemas returns true and adds an ident as the
		// copy's second step.
		assertTrue(AutoMedUtils.checkAndIntegrateSchemas(s1, copy));
		assertEquals(Transformation.IDENT, copy.getTransformations()[1].getKind());
		Schema s3 = Schema.getSchema("s3");
		// When the schemas differ, it prints the difference in each direction, returns false and
		// adds no transformation.
		String printed = Programs.run(a -> assertFalse(AutoMedUtils.checkAndIntegrateSchemas(s1, s3)));
		assertTrue(printed.startsWith("s1-s3=\n  <<person,sex>>\ns3-s1=\n  <<person,dname>>\n"), printed);
		assertNull(Transformation.getTransformation(s1, s3));
	}
}
