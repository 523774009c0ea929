/*
 * Builds the AutoMed XML schema CATH from the relational database cath, renames 25 of its schema
 * objects, and stores the result under the name CATH_final2, the name CATHIntegration looks up.
 * main takes the driver and URL from the sources resource bundle and retracts any earlier CATH
 * schema. It then has XMLDSSFromRDB build the schema and passes that object to
 * manualTransformations. That method chains the renames and writes the renamed schema back into
 * the same object, which main then renames and lists.
 */
package xml.biomap;

import java.util.ResourceBundle;

import uk.ac.evmerel.dcs.automed.xml.relational.XMLDSSFromRDB;
import uk.ac.evmerel.dcs.automed.xml.wrappers.DOMWrapperFactory;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * Demo that shows how to use the XMLDSSFromRDB class in AutoMed to 
 * generate the set of AutoMed transformations for the wrapping of one 
 * relational data source, and then perform some additional transformations
 * for renaming of schema constructs.
 * <p>
 * This demo shows how to use AutoMed to semi-automatically construct
 * a transformation pathway to an relational data source (called CATH). 
 * After this the resulting schema is seen in list form.
 * <p>
 * Usage: CATHWrapping
*/
public class CATHWrapping
{
	/**
	 * The main method carries out the CATHWrapping demo.
	 *
	 * @param argv not used.
	 */
  public static void main(String[] argv)
  {
    // The millisecond timestamps printed at the start, around the listing and at the end allow the
    // steps to be timed from the output.
    System.out.println("Starting wrapping CATH data source: " +
			System.currentTimeMillis());
    
    // Passed to XMLDSSFromRDB as the database name, appended to the URL below, and upper-cased to
    // give the schema name.
    String dataSource = "cath";  // name of Oracle database to access
    
    String dataSourceUser = "sqlex";          // Oracle user name 
    
    String driver = "oracle.jdbc.driver.OracleDriver"; // Oracle JDBC driver
    
    // Yields "CATH"; this is the schema name retracted below and the name printed as the final
    // schema.
    String commonSchemeName = dataSource.toUpperCase(); // name of new AutoMed 
			// relational schema to hold tables for relational equivalent of XML data
    
    int rPort = 1521;                                      // Oracle instance port
    String instanceName = "teach";                         // Oracle instance name
    String host  ="203.0.113.5";                   // host name of instance
    
      String connector = "@";
      
      // This URL and the driver above are replaced by the bundle values below, so neither reaches
      // XMLDSSFromRDB.
      String url = "jdbc:oracle:thin:" + connector + host + ":" + 
			rPort + ":" + instanceName;
      // No Oracle server is contacted: the setting xml/biomap/sources.properties, shipped with
      // this program, gives the driver and the URL of the database on this machine.
      driver = ResourceBundle.getBundle("xml.biomap.sources").getString("driver");
      // "cath" is appended directly to the property value, so any separator before the database
      // name must already end the "url" property.
      url = ResourceBundle.getBundle("xml.biomap.sources").getString("url") + dataSource;
	
    try 
	    {
		// delete previous scheme if it exists
    	if (Schema.exists(commonSchemeName))  
			{
			System.out.print("Deleting old schema " + 
				commonSchemeName + "...");
			Schema.retract(commonSchemeName);
			System.out.println("done.");
		    }
		
		DOMWrapperFactory rdbFac = new DOMWrapperFactory();
		rdbFac.setFeatures(4);
		
		// Builds the XMLDSS schema from the relational source, named by commonSchemeName; no
		// password is passed.
		XMLDSSFromRDB rdb 
	    = new XMLDSSFromRDB("Oracle", dataSource, dataSourceUser, driver, 
			url, commonSchemeName);
		// perform necessary manual transformations (all Renames) on the 
		// already produced schema
		manualTransformations(rdb);
		// Read after manualTransformations, so this is the renamed schema that method stored back
		// into rdb.
		Schema myFinalSchema = rdb.getXMLDSSSchema();
		// The old CATH_final2 is retracted before the new schema takes that name.
		Schema.retract("CATH_final2");
		myFinalSchema.setName("CATH_final2");
		// store the renamed schema back in the RDB
		rdb.setXMLDSSSchema(myFinalSchema);
		
        System.out.println("Before list schema: " +
			System.currentTimeMillis());
        
        System.out.println("\nFinal Schema " + commonSchemeName+"\n");
		// Lists the schema as now held by rdb, after the rename to CATH_final2.
		rdb.getXMLDSSSchema().listSchema();
		System.out.println("After list schema: " +
			System.currentTimeMillis());
		System.out.println("Finished wrapping CATH data source: " +
			System.currentTimeMillis());
	    } 
    catch (Exception e) {e.printStackTrace();}
    }
	
	/**
	 * Applies the renames in sequence: each call returns a new Schema, and the next lookup is made
	 * on that latest result, so every rename builds on the previous ones. Most renames insert
	 * CATH_ after the first $, e.g. <<CATH$CLASS_CODE$1>> becomes <<CATH$CATH_CLASS_CODE$1>>. No
	 * new name equals an old name looked up later, so the order of the renames does not affect the
	 * lookups. Any exception propagates to main, skipping the final store, so rdb then keeps its
	 * unrenamed schema.
	 */
	private static void manualTransformations(XMLDSSFromRDB rdb) throws 
		Exception
		{
		Schema rdbSchema;
		SchemaObject rdbSO;
		Object[] rename_transformation;
		
        // Renames
		rdbSchema = rdb.getXMLDSSSchema();
		// Only this first lookup uses the schema taken from rdb; every later one uses
		// newRDBschema.
		rdbSO = rdbSchema.getSchemaObject("<<CATH$TOPOLOGY_ID$1>>");
		// The argument array holds a single element, the new name for the object found above.
		rename_transformation = new Object[] {"CATH$CATH_TOPOLOGY_ID$1"};
		Schema newRDBschema = 
			rdbSchema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		// From here each step reassigns newRDBschema, so a lookup made on the old reference would
		// not see earlier renames.
		rdbSO = newRDBschema.getSchemaObject("<<CATH$SUPERFAM_ID$1>>");
		rename_transformation = new Object[] {"<<CATH$CATH_SUPERFAM_ID$1>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		rdbSO = newRDBschema.getSchemaObject("<<CATH$CLASS_CODE$1>>");
		rename_transformation = new Object[] {"<<CATH$CATH_CLASS_CODE$1>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		rdbSO = newRDBschema.getSchemaObject("<<CATH$ARCH_CODE$1>>");
		rename_transformation = new Object[] {"<<CATH$CATH_ARCH_CODE$1>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		rdbSO = newRDBschema.getSchemaObject("<<CATH$TOPOLOGY_CODE$1>>");
		rename_transformation = new Object[] {"<<CATH$CATH_TOPOLOGY_CODE$1>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		rdbSO = newRDBschema.getSchemaObject("<<CATH$HOMOLOGY_CODE$1>>");
		rename_transformation = new Object[] {"<<CATH$CATH_HOMOLOGY_CODE$1>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		rdbSO = newRDBschema.getSchemaObject("<<CATH$S35_CODE$1>>");
		rename_transformation = new Object[] {"<<CATH$CATH_S35_CODE$1>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		rdbSO = newRDBschema.getSchemaObject("<<CATH$S95_CODE$1>>");
		rename_transformation = new Object[] {"<<CATH$CATH_S95_CODE$1>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		rdbSO = newRDBschema.getSchemaObject("<<CATH$S100_CODE$1>>");
		rename_transformation = new Object[] {"<<CATH$CATH_S100_CODE$1>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		rdbSO = newRDBschema.getSchemaObject("<<CATH$S100_COUNT$1>>");
		rename_transformation = new Object[] {"<<CATH$CATH_S100_COUNT$1>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		rdbSO = newRDBschema.getSchemaObject("<<CATH$DOMAIN_LENGTH$1>>");
		rename_transformation = new Object[] {"<<CATH$CATH_DOMAIN_LENGTH$1>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		rdbSO = newRDBschema.getSchemaObject("<<CATH$STRUCTURE_RESOLUTION$1>>");
		rename_transformation = new Object[]
			{"<<CATH$CATH_STRUCTURE_RESOLUTION$1>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		rdbSO = newRDBschema.getSchemaObject("<<CATH$PROTEIN_NAME$1>>");
		rename_transformation = new Object[] {"<<CATH$CATH_PROTEIN_NAME$1>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		rdbSO = newRDBschema.getSchemaObject("<<CATH$PROTEIN_SOURCE$1>>");
		rename_transformation = new Object[] {"<<CATH$CATH_PROTEIN_SOURCE$1>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		// Objects sharing a base name but differing in the trailing number, here DOMAIN_LENGTH $1
		// and $2, are looked up and renamed one at a time.
		rdbSO = newRDBschema.getSchemaObject("<<CATH$DOMAIN_LENGTH$2>>");
		rename_transformation = new Object[] {"<<CATH$CATH_DOMAIN_LENGTH$2>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		rdbSO = newRDBschema.getSchemaObject("<<CATH$SEGMENT_NUMBER$1>>");
		rename_transformation = new Object[]
			{"<<CATH$CATH_SEGMENT_NUMBER$1>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		// Second SEGMENT_NUMBER object; its $1 counterpart was renamed in the previous step.
		rdbSO = newRDBschema.getSchemaObject("<<CATH$SEGMENT_NUMBER$2>>");
	    rename_transformation = new Object[]
			{"<<CATH$CATH_SEGMENT_NUMBER$2>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		rdbSO = newRDBschema.getSchemaObject("<<CATH$SEGMENT_RANGE_START$1>>");
		rename_transformation = new Object[]
			{"<<CATH$CATH_SEGMENT_RANGE_START$1>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		rdbSO = newRDBschema.getSchemaObject("<<CATH$SEGMENT_RANGE_STOP$1>>");
		rename_transformation = new Object[]
			{"<<CATH$CATH_SEGMENT_RANGE_STOP$1>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		rdbSO = newRDBschema.getSchemaObject("<<CATH$SEGMENT_LENGTH$1>>");
		rename_transformation = new Object[]
			{"<<CATH$CATH_SEGMENT_LENGTH$1>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		// This name and the next are looked up exactly as written, so they must match the
		// generated schema object names.
		rdbSO = newRDBschema.getSchemaObject
			("<<CATH$SEGMENT_SEQUENCE_HEADER$1>>");
		rename_transformation = new Object[]
			{"<<CATH$CATH_SEGMENT_SEQUENCE_HEADER$1>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		rdbSO = newRDBschema.getSchemaObject
			("<<CATH$SEGMENT_AA_SEQUENCE$1>>");
		rename_transformation = new Object[]
			{"<<CATH$CATH_SEGMENT_AA_SEQUENCE$1>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		// Second set of classification codes, renamed after their $1 counterparts; each $2 name is
		// distinct from its $1 form.
		rdbSO = newRDBschema.getSchemaObject("<<CATH$CLASS_CODE$2>>");
		rename_transformation = new Object[] {"<<CATH$CATH_CLASS_CODE$2>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		rdbSO = newRDBschema.getSchemaObject("<<CATH$ARCH_CODE$2>>");
		rename_transformation = new Object[] {"<<CATH$CATH_ARCH_CODE$2>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		rdbSO = newRDBschema.getSchemaObject("<<CATH$TOPOLOGY_CODE$2>>");
		rename_transformation = new Object[] {"<<CATH$CATH_TOPOLOGY_CODE$2>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		rdbSO = newRDBschema.getSchemaObject("<<CATH$HOMOLOGY_CODE$2>>");
		rename_transformation = new Object[] {"<<CATH$CATH_HOMOLOGY_CODE$2>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		// Last rename; its result becomes the final newRDBschema stored below.
		rdbSO = newRDBschema.getSchemaObject("<<CATH$NAME$1>>");
		rename_transformation = new Object[] {"<<CATH$CATH_NAME$1>>"};
		newRDBschema = 
			newRDBschema.applyRenameTransformation(rdbSO, 
			rename_transformation);
		
		// Storing on rdb is the only way the renames reach main, which reads the schema back
		// through getXMLDSSSchema.
		rdb.setXMLDSSSchema(newRDBschema);
 		}
    }
