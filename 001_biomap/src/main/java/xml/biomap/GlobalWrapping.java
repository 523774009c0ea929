package xml.biomap;

import java.util.ResourceBundle;

import uk.ac.evmerel.dcs.automed.xml.relational.XMLDSSFromRDB;
import uk.ac.evmerel.dcs.automed.xml.wrappers.DOMWrapperFactory;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * Demo that shows how to use the XMLDSSFromRDB class in AutoMed to 
 * generate the set of AutoMed transformations for the wrapping of one 
 * relational data source.
 * <p>
 * This demo shows how to use AutoMed to semi-automatically construct 
 * a transformation pathway to an relational data source (called Global). 
 * After this the resulting schema is seen in list form.
 * <p>
 * Usage: GlobalWrapping
*/
public class GlobalWrapping
{
	/**
	 * The main method carries out the GlobalWrapping demo.
	 *
	 * @param argv not used.
	 */
  public static void main(String[] argv)
  {
    System.out.println("Starting wrapping Global data source: " +
			System.currentTimeMillis());
    
    String dataSource = "global";  // name of Oracle database to access
    
    String dataSourceUser = "sqlex";          // Oracle user name 
    
    String driver = "oracle.jdbc.driver.OracleDriver"; // Oracle JDBC driver
    
    // Gives "GLOBAL". The schema keeps this name because no rename or setName follows, unlike in
    // CATHWrapping.
    String commonSchemeName = dataSource.toUpperCase(); // name of new AutoMed 
			// relational schema to hold tables for relational equivalent of XML data
    
    int rPort = 1521;                                      // Oracle instance port
    String instanceName = "teach";                         // Oracle instance name
    String host  ="203.0.113.5";                   // host name of instance
    
      String connector = "@";
      
      // This yields "jdbc:oracle:thin:@<host>:1521:teach", the same instance that CATHWrapping
      // uses.
      String url = "jdbc:oracle:thin:" + connector + host + ":" + 
			rPort + ":" + instanceName;
      // No Oracle server is contacted: the setting xml/biomap/sources.properties, shipped with
      // this program, gives the driver and the URL of the database on this machine.
      driver = ResourceBundle.getBundle("xml.biomap.sources").getString("driver");
      url = ResourceBundle.getBundle("xml.biomap.sources").getString("url") + dataSource;
	
    try 
	    {
		// delete previous scheme if it exists
    	if (Schema.exists(commonSchemeName))  
			{
			System.out.print("Deleting old schema " + 
				commonSchemeName + "...");
			// The old schema is retracted first so the constructor below can store a new one under
			// the same name.
			Schema.retract(commonSchemeName);
			System.out.println("done.");
		    }
		
		DOMWrapperFactory rdbFac = new DOMWrapperFactory();
		rdbFac.setFeatures(4);
		
		// Wraps the database directly with no manual renames, so the schema listed below is
		// exactly what the constructor produced.
		XMLDSSFromRDB rdb 
	    = new XMLDSSFromRDB("Oracle", dataSource, dataSourceUser, driver, 
			url, commonSchemeName);
		
        System.out.println("Before list schema: " +
			System.currentTimeMillis());
        
        System.out.println("\nFinal Schema " + commonSchemeName+"\n");
		rdb.getXMLDSSSchema().listSchema();
		System.out.println("After list schema: " +
			System.currentTimeMillis());
		System.out.println("Finished wrapping Global data source: " +
			System.currentTimeMillis());
	    } 
    catch (Exception e) {e.printStackTrace();}
    }
}
