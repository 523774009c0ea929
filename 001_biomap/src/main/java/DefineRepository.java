/*
 * Drops and recreates every repository database named by the AutoMed repository classes, then
 * creates the HDM model through its wrapper factory. main sets the debug level, initialises each
 * repository in turn, and only then builds the HDM model. Any exception ends the sequence and
 * prints its stack trace.
 */
import java.io.IOException;
import java.sql.SQLException;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.DSR;
import uk.ac.ic.doc.automed.DSRException;
import uk.ac.ic.doc.automed.MDR;
import uk.ac.ic.doc.automed.STR;
import uk.ac.ic.doc.automed.SchemaModelingRepository;
import uk.ac.ic.doc.automed.TemplateExecutionRepository;
import uk.ac.ic.doc.automed.TemplateTransformationRepository;
import uk.ac.ic.doc.automed.TemplateTransformationSyntaxRepository;
import uk.ac.ic.doc.automed.wrappers.HDMWrapperFactory;

/**
 * Reinitialise the database
 */
public class DefineRepository {

	/**
	 * Initialises the given repository by dropping and recreating it
	 * @param uri
	 */
	public static void initialiseRepository(String uri) throws DSRException, SQLException, IOException {		
        String args[] = new String[2];
        args[0] = "";
        args[1] = uri;
        // Dropping before creating leaves each repository empty, so all models and schemas it held
        // are lost.
        DSR.doDropdbCommand(args);
        DSR.doCreatedbCommand(args);
		System.out.println("Repository "+uri+" initialised");        
	}
    
    public static void main(String[] args) {
    	try {            
            System.out.println("AutoMed Repository Reinitialisation");
            
            // Number is debug level
            STR.setDebugLevel(0);
            
            // initialise the repositories
            initialiseRepository(MDR.getDataSourceName());
            initialiseRepository(STR.getDataSourceName());
            initialiseRepository(SchemaModelingRepository.getDataSourceName());
            initialiseRepository(TemplateExecutionRepository.getDataSourceName());
            initialiseRepository(TemplateTransformationRepository.getDataSourceName());
            initialiseRepository(TemplateTransformationSyntaxRepository.getDataSourceName());
    		
			// initialise HDM model
			System.out.println("Intialising HDM model...");
    		// This runs only after every repository has been dropped and recreated, so the drops
    		// cannot remove what it creates.
    		new HDMWrapperFactory().createModel();
        } catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AutoMedException e) {
			e.printStackTrace();
		}
    }
}
