/*
 * Transforms the relational university schemas uni_s1, uni_s2 and uni_s3 toward a shared shape and
 * integrates the results pairwise. The static model, constructs and wrapper factory are filled
 * once by setConstructs, which must run before any transform. Primary and foreign key objects are
 * renamed, added or deleted only when the factory reports that feature in use. main reads the
 * options, derives the chosen schemas and integrates each pair that exists. It then renames s1's
 * result to uni_ze, and with extra set, unions it with uni_s5.
 */
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.STR;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.reps.TypeMismatchException;
import uk.ac.ic.doc.automed.wrappers.SQLWrapperFactory;

/**
 * This class tests the schema integration algorithm over the University Database schemas.
 * It does not re-create the data sources on the PostgreSQL server.
 */

public class UniversityDatabaseIntegration
{
	static String username = "dbuser";
	static String password = null;
	static String driver = "org.postgresql.Driver";
	static String urlbase = "jdbc:postgresql://localhost/";
	/**
	 * Filled by setConstructs. pk and fk stay null when their feature is off, and every use of
	 * them is guarded by the same feature check.
	 */
	static Model sql92 = null;
	static Construct table = null;
	static Construct column = null;
	static Construct pk = null;
	static Construct fk = null;
	/**
	 * Used to decide key handling in every transform, with the features of whichever source schema
	 * setConstructs was first called with.
	 */
	static SQLWrapperFactory wf;

	/**
	 * Gates the union of s1 with s5 at the end of main.
	 */
	static boolean extra = false;  // Attempt extra objects whose results are not dictated by the
									// original transformations, but which you might expect to work

	static String schemaChoice = null;

	/**
	 * Renames the key objects and staff to the person names the other schemas use. It then splits
	 * the sex column into male and female tables with id columns, adds keys if enabled and finally
	 * deletes sex. It returns null when sex or id is absent.
	 */
	public static Schema transforms1Tosg(Schema s1)
		throws NotFoundException, TypeMismatchException, IntegrityException
	{
		Schema schema = s1, schema_new;
		SchemaObject s1_staff, s1_sex, s1_id, other, s1_male, s1_male_id, s1_female, s1_female_id;

		// First, let's transform some PK and FK names into the naming scheme used by the
		//  transformations from s1, s2, and s3

		s1_staff = schema.getSchemaObject("<<staff>>");

		// Rename <<staff_pk,staff,<<staff,id>>>> --> <<person_pk>> if PKs in use

		if (wf.isFeatureInUse(SQLWrapperFactory.PRIMARY_KEYS))
		{
			// Only element 0, the constraint name, is replaced, so the renamed key keeps its table
			// and column references.
			other = schema.getSchemaObject("<<staff_pk,staff,<<staff,id>>>>");
			Object[] sd = other.getSchemeDefinition();
			sd[0] = "person_pk";  // New name for PK
			schema = schema.applyRenameTransformation(other, sd);
		}

		// Rename <<staff_worksin_dept_fk,staff,<<staff,dname>>,dept,<<dept,dname>>>>
		//  --> person_worksin_dept_fk if FKs in use

		if (wf.isFeatureInUse(SQLWrapperFactory.FOREIGN_KEYS))
		{
			other = schema.getSchemaObject("<<staff_worksin_dept_fk,staff,<<staff,dname>>,dept,<<dept,dname>>>>");
			Object[] sd = other.getSchemeDefinition();
			sd[0] = "person_worksin_dept_fk";  // New name for FK
			schema = schema.applyRenameTransformation(other, sd);
		}


		schema_new = schema.applyRenameTransformation(s1_staff, new Object[] {"person"});
		s1_staff = (SchemaObject) Transformation.getTransformation(schema, schema_new).getSchemaObject(schema_new).getSchemeDefinition()[0];
		// Later lookups must use <<person,...>> names because this rename changed the table's
		// name.
		schema = schema_new;

		// Renaming done.

		s1_sex = schema.getSchemaObject("<<person,sex>>");
		s1_id = schema.getSchemaObject("<<person,id>>");
		// Used as a template: element 0 is overwritten with each new table, so the new column
		// reuses the id column's remaining scheme.
		Object[] ref = s1_id.getSchemeDefinition();

		// sex supplies the extents of the new tables and id supplies the column template.
		if ((s1_sex != null) && (s1_id != null))
		{
			// male holds persons whose sex is 'M', e.g. {7,'M'} gives {7}. Each add is followed by
			// reading the new object from its transformation, before schema advances.
			schema_new = schema.applyAddTransformation(table, new Object[] {"male"}, "[{x} | {x,'M'} <- <<person,sex>>]", null);
			s1_male = Transformation.getTransformation(schema, schema_new).getSchemaObject(schema_new);
			schema = schema_new;
			ref[0] = s1_male;

			// The id column pairs each key with itself, e.g. {7} gives {7,7}.
			schema_new = schema.applyAddTransformation(column, ref, "[{x,x} | {x} <- <<male>>]", null);
			s1_male_id = Transformation.getTransformation(schema, schema_new).getSchemaObject(schema_new);
			schema = schema_new;

			schema_new = schema.applyAddTransformation(table, new Object[] {"female"}, "[{x} | {x,'F'} <- <<person,sex>>]", null);
			s1_female = Transformation.getTransformation(schema, schema_new).getSchemaObject(schema_new);
			schema = schema_new;
			ref[0] = s1_female;

			schema_new = schema.applyAddTransformation(column, ref, "[{x,x} | {x} <- <<female>>]", null);
			s1_female_id = Transformation.getTransformation(schema, schema_new).getSchemaObject(schema_new);
			schema = schema_new;

			// That's male and female columns and tables added.

			// male and female each get a PK, added if PKs are in use

			// Note that male_isa_person_fk and female_isa_person_fk are
			//   NOT true foreign key constraints.  They are there only to describe how the
			//   isa structure represented by the relational schema works.

			if (wf.isFeatureInUse(SQLWrapperFactory.PRIMARY_KEYS))
				schema = schema.applyAddTransformation(pk, new Object[] {"male_pk", s1_male, s1_male_id}, null, null);

			// Argument order is name, source table, source column, target table, target column.
			if (wf.isFeatureInUse(SQLWrapperFactory.FOREIGN_KEYS))
				schema = schema.applyAddTransformation(fk, new Object[] {"male_isa_person_fk", s1_male, s1_male_id, s1_staff, s1_id}, null, null);

			if (wf.isFeatureInUse(SQLWrapperFactory.PRIMARY_KEYS))
				schema = schema.applyAddTransformation(pk, new Object[] {"female_pk", s1_female, s1_female_id}, null, null);

			if (wf.isFeatureInUse(SQLWrapperFactory.FOREIGN_KEYS))
				schema = schema.applyAddTransformation(fk, new Object[] {"female_isa_person_fk", s1_female, s1_female_id, s1_staff, s1_id}, null, null);


			// sex is deleted last because its recovery query reads male and female, e.g. {7} in
			// female gives {7,'F'}.
			return schema.applyDeleteTransformation(s1_sex, "[{x,'M'} | {x} <- <<male>>] ++ [{x,'F'} | {x} <- <<female>>]", null);
		}
		else
		{
			System.out.println("Schema " + s1.getName() + " does not contain <<staff,sex>> and <<staff,id>>");
			return null;
		}
	}

	/**
	 * Adds a dept table derived from the dname values of person, gives it a dname column and adds
	 * dept_pk and a worksin foreign key when those features are on.
	 */
	public static Schema transforms2Tosg(Schema s2) throws NotFoundException, TypeMismatchException, IntegrityException {
		Schema schema1 = s2;
		SchemaObject s2_person = s2.getSchemaObject("<<person>>");
		SchemaObject s2_person_dname = s2.getSchemaObject("<<person,dname>>");
		Object[] ref = s2_person_dname.getSchemeDefinition();

		// Each {y,x} pair contributes x, so {3,'CS'} gives {'CS'}.
		Schema schema = schema1.applyAddTransformation(table, new Object[] {"dept"}, "[{x} | {y,x} <- <<person,dname>>]", null);
		SchemaObject dept = Transformation.getTransformation(schema1, schema).getSchemaObject(schema);
		schema1 = schema;
		// The person,dname scheme becomes the template: its owner becomes dept and its column name
		// dname.
		ref[0] = dept;
		ref[1] = "dname";

		schema = schema1.applyAddTransformation(column, ref, "[{x,x} | {x} <- <<dept>>]", null);
		SchemaObject dept_dname = Transformation.getTransformation(schema1, schema).getSchemaObject(schema);
		schema1 = schema;

		if (wf.isFeatureInUse(SQLWrapperFactory.PRIMARY_KEYS))
			schema1 = schema1.applyAddTransformation(pk, new Object[] {"dept_pk", dept, dept_dname}, null, null);

		// Uses the same foreign key name that transforms1Tosg renames to, so both derived schemas
		// share it.
		if (wf.isFeatureInUse(SQLWrapperFactory.FOREIGN_KEYS))
			schema1 = schema1.applyAddTransformation(fk, new Object[] {"person_worksin_dept_fk", s2_person, s2_person_dname, dept, dept_dname}, null, null);

		return schema1;
	}

	/**
	 * Adds a name column to person by extend, with no query, and removes degree, its columns and
	 * its keys. The title, dcode and dname columns and the table are contracted, and the keys are
	 * deleted.
	 */
	public static Schema transforms3Tosg(Schema s3) throws NotFoundException, TypeMismatchException, IntegrityException {
		SchemaObject s3_person = s3.getSchemaObject("<<person>>");
		SchemaObject s3_degree = s3.getSchemaObject("<<degree>>");
		SchemaObject s3_degree_dcode = s3.getSchemaObject("<<degree,dcode>>");
		SchemaObject s3_degree_title = s3.getSchemaObject("<<degree,title>>");
		SchemaObject s3_degree_dname = s3.getSchemaObject("<<degree,dname>>");

		// The degree,dname scheme is the template, with owner person and column name "name".
		Object[] ref = s3_degree_dname.getSchemeDefinition();
		ref[0] = s3_person;
		ref[1] = "name";


		Schema schema = s3.applyExtendTransformation(column, ref, null, null)
			.applyContractTransformation(s3_degree_title, null, null);

		// The key constraints are removed before contracting the degree columns and table they
		// refer to.
		if (wf.isFeatureInUse(SQLWrapperFactory.PRIMARY_KEYS))
			schema = schema.applyDeleteTransformation(s3.getSchemaObject("<<degree_pk,degree,<<degree,dcode>>>>"), null, null);

		if (wf.isFeatureInUse(SQLWrapperFactory.FOREIGN_KEYS))
			schema = schema.applyDeleteTransformation(s3.getSchemaObject("<<degree_runby_dept_fk,degree,<<degree,dname>>,dept,<<dept,dname>>>>"), null, null);

		schema = schema.applyContractTransformation(s3_degree_dcode, null, null)
			.applyContractTransformation(s3_degree_dname, null, null)
			.applyContractTransformation(s3_degree, null, null);

		ref[0] = s3_person;

		return schema;
	}

	static void printHelp()
	{
		System.out.println("Usage: UniversityDatabaseIntegration [ options ]\n" +
			"  -debug <0-10>         set debug level\n" +
			"  -schema <schema name>\n"
		);
	}

	/**
	 * Each option takes the next argument as its value, and -help only prints usage. Any argument
	 * without a leading '-' prints an error and exits with status 10.
	 */
	public static void readArgs(String[] args)
	{
		int i = 0;

		try {
			for (; i < args.length; i++) {
				if (args[i].charAt(0) == '-') {
					if (args[i].startsWith("-debug")) {
						i++;
						STR.setDebugLevel(Integer.parseInt(args[i]));
					} else if (args[i].startsWith("-schema")) {
						i++;
						schemaChoice = args[i];
					} else if (args[i].startsWith("-help"))
						printHelp();
				} else {
					System.out.println("Error at " + args[i] + "\n");
					printHelp();
					System.exit(10);
				}
			}
			if (STR.atDebugLevel(5))
				System.out.println("Finished reading arguments, about to read database");
		}
		catch (ArrayIndexOutOfBoundsException e) {
			// Reached when an option is last, e.g. args {"-debug"}: i becomes 1, args[1] throws
			// and args[0] is reported.
			System.out.println("You didn't supply an argument to the " + args[i-1] + " option!");
			printHelp();
			System.exit(10);
		}
	}

	/**
	 * Returns at once after the first call, so the model and key features come from the first
	 * source schema given, through its first access method, for all later schemas.
	 */
	private static void setConstructs(String s) throws Exception {
		if (table != null) return;

		wf = new SQLWrapperFactory(); // Simply used to retrieve autoMedModel
		wf.setFeatures(Schema.getSchema(s).getAccessMethods()[0].getAutoMedWrapperFactoryFeatures());
		sql92 = wf.getAutoMedModel();

		table = sql92.getConstruct("table");
		column = sql92.getConstruct("column");

		if (wf.isFeatureInUse(SQLWrapperFactory.PRIMARY_KEYS))
			pk = sql92.getConstruct("primary_key");
		if (wf.isFeatureInUse(SQLWrapperFactory.FOREIGN_KEYS))
			fk = sql92.getConstruct("foreign_key");
	}

	/**
	 * With no -schema option every block runs. Otherwise only the matching one runs, and
	 * integration then happens only between the pairs whose schemas are both set.
	 */
	public static void main(String[] a) {
		readArgs(a);

		Schema s1 = null, s2 = null, s3 = null, s4 = null, sg = null, s5 = null;

		try {
			System.out.println("AutoMed Repository: Integration of University Databases");

			if ((null == schemaChoice) || ("uni_s1".equals(schemaChoice))) {
				setConstructs("uni_s1_src");
				sg = transforms1Tosg(Schema.getSchema("uni_s1"));
				AutoMedUtils.banner(sg);
				sg.listSchema();
				s1 = sg;
			}

			if ((null == schemaChoice) || ("uni_s2".equals(schemaChoice))) {
				setConstructs("uni_s2_src");
				sg = transforms2Tosg(Schema.getSchema("uni_s2"));
				AutoMedUtils.banner(sg);
				sg.listSchema();
				s2 = sg;
			}

			if ((null == schemaChoice) || ("uni_s3".equals(schemaChoice))) {
				setConstructs("uni_s3_src");
				sg = transforms3Tosg(Schema.getSchema("uni_s3"));
				AutoMedUtils.banner(sg);
				sg.listSchema();
				s3 = sg;
			}

			if ((null == schemaChoice) || ("uni_s4".equals(schemaChoice))) {
				setConstructs("uni_s4_src");
				s4 = Schema.getSchema("uni_s4");
			}

			if ((null == schemaChoice) || ("uni_s5".equals(schemaChoice))) {
				setConstructs("uni_s5_src");
				s5 = Schema.getSchema("uni_s5");
			}

		  	System.out.println("\n\n============== Attempting Integration of Schemas ==============\n\n");

			if ((null != s1) && (null != s2))
				AutoMedUtils.integrateSchemas(s1, s2);

			if ((null != s1) && (null != s3))
				AutoMedUtils.integrateSchemas(s1, s3);

			if ((null != s2) && (null != s3))
				AutoMedUtils.integrateSchemas(s2, s3);

			// UniversityDatabaseQuerying queries the integrated schema under the name uni_ze
			if (null != s1) {
				// Any existing uni_ze is retracted first so the name is free for s1.
				Schema.retract("uni_ze");
				s1.setName("uni_ze");
			}

			if (extra && (null != s1) && (null != s5)) {
				System.out.println("\n\n============== Attempting Union of s1s2s3 with s5 ==============\n\n");
				s1.union(s5).listSchema();
			}

		} catch (Throwable e) {
			// Any failure ends the remaining steps and is printed here.
			System.err.println(e.toString());
			e.printStackTrace();
		}
	}
}
