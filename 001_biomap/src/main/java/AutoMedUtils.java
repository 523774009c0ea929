import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.SchemasNotIdenticalException;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.SQLWrapperFactory;

/**
 * Utilities
 */
public class AutoMedUtils {

	/**
	 * Debug level
	 */
	static int debug = 0;
	
	/**
	 * Checks whether the given pair of schemas are identical (and so can be integrated) if 
	 * so it integrates them and returns true; otherwise it returns false
	 * @param schema1	the 1st schema
	 * @param schema2	the 2nd schema
	 * @return	true if the schemas are identical and integration was performed; false if integration was not performed
	 */
	public static boolean checkAndIntegrateSchemas(Schema schema1, Schema schema2) {
		// check the edges of schema1 not present in schema2
		SchemaObject[] missingInSchema1 = schema1.differenceByName(schema2);
		// check the edges of schema2 not present in schema1
		SchemaObject[] missingInSchema2 = schema2.differenceByName(schema1);
		// print out results if either list is not empty
		boolean schemasAreIdentical = true;
		// Both directions are checked and printed before deciding, so a mismatch reports every
		// unmatched object on each side, not just the first side found.
		if (missingInSchema1.length>0) {
			System.out.println(schema1.getName()+"-"+schema2.getName()+"=");
			for (int i=0; i<missingInSchema1.length; i++)
				System.out.println("  "+missingInSchema1[i]);
			schemasAreIdentical = false;
		}
		if (missingInSchema2.length>0) {
			System.out.println(schema2.getName()+"-"+schema1.getName()+"=");
			for (int i=0; i<missingInSchema2.length; i++)
				System.out.println("  "+missingInSchema2[i]);
			schemasAreIdentical = false;
		}
		
		// if the schemas are identical then integrate them and return true, otherwise return false
		if (schemasAreIdentical) {
			try {
				// The name differences above are empty here, so a SchemasNotIdenticalException
				// means the two checks disagree. It is rethrown as InconsistentException rather
				// than turned into false.
				Transformation.createIdentTransformation(schema1,schema2,null,null);
				System.out.println("Integration of "+schema1.getName()+" and "+schema2.getName()+" succeeded");
				return true;
			} catch (SchemasNotIdenticalException ex) {
				throw new InconsistentException("Ident of identical schemas failed",ex);
			}
		} else {
			// A false result means no transformation was created. The differences have already
			// been printed.
			return false;
		}
	}
	
	/**
	 * Integrates the given pair of schemas by linking their common part together and printing out the result
	 * @param schema1
	 * @param schema2
	 */
	public static void integrateSchemas(Schema schema1, Schema schema2) {
		// Unlike checkAndIntegrateSchemas there is no pre-check. A mismatch is only printed and
		// swallowed, so callers cannot tell success from failure.
		try {
			// This uses print without a newline, so " succeeded" or " failed" finishes the same
			// output line.
			System.out.print("Integration of "+schema1.getName()+" and "+schema2.getName());
			Transformation.createIdentTransformation(schema1,schema2,null,null);			
			System.out.println(" succeeded");
		} catch (SchemasNotIdenticalException ex) {
			// we have schemas to integrate that are not identical!
			// print the list of non-matching edges in each schema
			System.out.println(" failed");
			System.out.print("*** Schema "+ex.getFromSchema().getName());
			System.out.println(" has following SchemaObjects not matched");
			SchemaObject[] objectsNotMatchedInFrom = ex.getFromObjectsUnmatched();
			for (int i=0;i<objectsNotMatchedInFrom.length;i++)
				System.out.println(objectsNotMatchedInFrom[i]);
			System.out.print("*** Schema "+ex.getToSchema().getName());
			System.out.println(" has following SchemaObjects not matched");
			SchemaObject[] objectsNotMatchedInTo = ex.getToObjectsUnmatched();
			for (int i=0;i<objectsNotMatchedInTo.length;i++)
				System.out.println(objectsNotMatchedInTo[i]);
		}
	}
	
	/**
	 * Prints the given String within a box drawn from characters
	 * @param text
	 */
	public static void banner(String text) {
		int textLength = text.length();
		String box = "*******************************************************************************";
		int boxLength = box.length();
		// print box top
		System.out.println(box);
		// Text over 75 characters is printed without side stars.
		if (textLength>(boxLength-4)) {
			System.out.println(text);
		} else {
			// Worked example for a 10 character text: 33 stars, a space, the text, a space and 34
			// stars make 79, the width of the box line.
			System.out.println( box.substring(0,(boxLength-textLength)/2-1) +" "+
								text+
								" "+
								box.substring(0,(boxLength-textLength-1)/2));
		}
		// print box bottom
		System.out.println(box);
	}
	
	/**
	 * Prints the name of the given schema within a box drawn from characters
	 * @param schema
	 */
	public static void banner(Schema schema) {
		banner(schema.getName());
	}

	private static boolean bombOut = false;
	
	/**
	 * Wraps a data source into a new source schema and then into a new AutoMed schema, which is returned
	 */
	public static Schema wrapSchema(String user, String password, String driver, String url, 
			SQLWrapperFactory wrapperFactory, String databaseName, String automedSchemaName) throws Exception {
		// The source schema name comes from the AutoMed name, so "demo" gives "demo_src". Both
		// names are retracted if present, so a rerun replaces the schemas instead of clashing with
		// them.
		String sourceSchemaName = automedSchemaName+"_src";
		// if necessary, retract the AutoMed Schema and old source schema
		if (Schema.exists(automedSchemaName)) {
			Schema.getSchema(automedSchemaName).retract();
		}
		if (Schema.exists(sourceSchemaName)) {
			Schema.getSchema(sourceSchemaName).retract();
		}

		// select a new AutoMedWrapper
		AutoMedWrapper autoMedWrapper = AutoMedWrapper.selectNewAutoMedWrapper(
			user, password, null, driver, url+databaseName, sourceSchemaName, wrapperFactory);
		
		// print the source schema
		Schema sourceSchema = autoMedWrapper.getSchema();
		// The source schema is listed before it is wrapped, so its contents still print if
		// building the AutoMed schema fails.
		AutoMedUtils.banner(sourceSchema);
		sourceSchema.listSchema();
		
		// wrap the source schema into an AutoMed Schema by applying the AutoMedWrapper
		Schema autoMedSchema = autoMedWrapper.newAutoMedSchema(automedSchemaName);
		AutoMedUtils.banner(autoMedSchema);
		autoMedSchema.listSchema();
		
		return autoMedSchema;
	}
	

}
