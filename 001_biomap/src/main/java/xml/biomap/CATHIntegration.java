package xml.biomap;

import org.w3c.dom.Document;

import uk.ac.evmerel.dcs.automed.xml.XMLModel;
import uk.ac.evmerel.dcs.automed.xml.XMLTransformer;
import uk.ac.evmerel.dcs.automed.xml.utilities.PrintUtility;
import uk.ac.evmerel.dcs.automed.xml.utilities.UIDUtility;
import uk.ac.evmerel.dcs.automed.xml.wrappers.XMLDSSFromAMSchema;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * Demo of XML data source integration using the Global and CATH data sources.
 * <p>
 * This demo shows how to use AutoMed to semi-automatically construct 
 * a transformation pathway to an XML data source (called CATH) and another XML data 
 * source (called Global). After this the resulting pathway is seen in list form.
 * <p>
 * Usage: CATHIntegration
*/
public class CATHIntegration
{
	/**
	 * The main method carries out the CATHIntegration demo.
	 *
	 * @param argv not used.
	 */
	public static void main(String[] argv)
	{
		// The start and finish times are epoch milliseconds, so their difference is the run time.
		try
		{
			System.out.println("Starting CATH integration: " +
				System.currentTimeMillis());
			
			// "CATH_final2" and "GLOBAL" are the names CATHWrapping and GlobalWrapping give their
			// schemas, so those demos have to run first.
			String schemaOneName = "CATH_final2"; // name of schema of 
			// first XML data source
			String schemaTwoName = "GLOBAL";	// name of schema of 
			// second XML data source
			String newSchemaOneName = "cath_int";	// name of new integrated 
			// schema of first XML data source 
			String newSchemaTwoName = "global_int"; 		// name of new 
			// integrated schema of second XML data source 
			
			
			new XMLModel();
			// get the AutoMed 'xml' model object from the AutoMed server
			Model xmlModel=Model.getModel("xml");
			// look up the 'xmlElement' construct of the AutoMed 'xml' model
			xmlModel.getConstruct("xmlElement");
			// look up the 'xmlNestList' construct of the AutoMed 'xml' model
			xmlModel.getConstruct("xmlNestList");
			
			// get the schema of the first XML data source from the AutoMed server
			System.out.println("p1");
			// "p1" to "p3" mark progress, showing which schema fetch was reached if one fails.
			Schema schema_one = Schema.getSchema(schemaOneName);
			// get the schema of the second XML data source from the AutoMed server
			System.out.println("p2");
			Schema schema_two = Schema.getSchema(schemaTwoName);
			System.out.println("p3");
			// change the name of the first XML data source to the new given name
			Schema newSchema_one = UIDUtility.changeSchemaUIDs(schema_one, 
				newSchemaOneName);
			// change the name of the second XML data source to the new given name
			Schema newSchema_two = UIDUtility.changeSchemaUIDs(schema_two, 
				newSchemaTwoName);
			// create new first XML schema within AutoMed
			XMLDSSFromAMSchema ds1 = new XMLDSSFromAMSchema(newSchema_one);
			// create new second XML schema within AutoMed
			XMLDSSFromAMSchema ds2 = new XMLDSSFromAMSchema(newSchema_two);
			
			// get the Document corresponding to the first XML data source
			Document ds1doc = ds1.getSchemaDoc(); 
			// get the Document corresponding to the second XML data source
			Document ds2doc = ds2.getSchemaDoc(); 
			
			// display first XML data schema
			PrintUtility.banner();
			// The renamed copies are listed, not the schemas fetched from the server.
			newSchema_one.listSchema();
			// display second XML data schema
			PrintUtility.banner();
			newSchema_two.listSchema();
			PrintUtility.banner();
			
			// create a new XMLTransformer object for the conversion of these 
			// particular two XML schemas
			XMLTransformer transformer = new XMLTransformer(newSchema_one, ds1doc, 
				newSchema_two, ds2doc);
			
			// carry out the schema conversion process
			boolean subTransformations = false;
			// Only the second flag is named, as subTransformations. All three are passed as false.
			transformer.transform(false, subTransformations, false);
			
			// display the resulting AutoMed transformations in list form
			transformer.listTransformationPathway();
			System.out.println("Finished CATH integration: " +
				System.currentTimeMillis());
			}
			
		catch (Exception e)	{ e.printStackTrace(); }
		}
}
