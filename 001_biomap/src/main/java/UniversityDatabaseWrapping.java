/*
 * Wraps up to five PostgreSQL databases, university1 to university5, into AutoMed schemas uni_s1
 * to uni_s5, then looks up constructs of the SQL model. Static fields carry the connection
 * settings from readArgs to main, so readArgs must run first, and their defaults apply when an
 * option is absent. The -schema option narrows wrapping to a single schema. One factory,
 * configured beforehand, is shared by every wrapSchema call.
 */
import java.io.IOException;
import java.sql.SQLException;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.STR;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.wrappers.SQLWrapperFactory;

/**
 * Shows how to define wrapping (of a Postgresql SQL database) within a
 * Java program.
 * See also UniversityDatabaseQuerying, which shows how to query the AutoMed
 * schema.
 */
public class UniversityDatabaseWrapping {
      
   /**
    * Connection defaults: readArgs may replace each of them, and urlbase is handed to wrapSchema
    * together with the database name.
    */
   static String username="demo_user";
   /**
    * Stays null unless -password is given.
    */
   static String password=null;
   static String driver="org.postgresql.Driver";
   static String urlbase="jdbc:postgresql://localhost/";
   static Model sql92 = null;
   /**
    * table, column, pk and fk are filled only at the end of main, after all wrapping is done; pk
    * and fk stay null when their feature is not in use.
    */
   static Construct table = null;
   static Construct column = null;
   static Construct pk = null;
   static Construct fk = null;
   static SQLWrapperFactory wrapperFactory;
   static boolean extra = false;
   /**
    * Null means all five schemas are wrapped; otherwise only the one whose name equals this value.
    */
   static String schemaChoice = null;

   static void printHelp()
   {
      System.out.println("Usage: UniversityDatabaseWrapping [ options ]\n"+
                         "  -debug <0-10>         set debug level\n"+
                         "  -url <dbURL>          URL where DB located\n"+
                         "  -driver <jdbcDriverClass>\n"+
                         "  -user <user>\n"+            
                         "  -schema <schema name>\n"+            
                         "  -password <password>\n");
   }
   /**
    * Same prefix matching as the querying demo, extended to the connection options; options
    * starting with '-' that are not recognised are passed over.
    */
   public static void readArgs (String[] args)
   {
     int i=0;
     try {
        for ( ; i<args.length; i++ )
        {  if (args[i].charAt(0) != '-')
            { System.out.println("Error at "+args[i]+"\n");
              printHelp();
              System.exit(10);
            }
           else if (args[i].startsWith("-debug"))
               STR.setDebugLevel(Integer.parseInt(args[++i]));
           else if (args[i].startsWith("-url"))
               urlbase = args[++i];
           else if (args[i].startsWith("-help"))
               printHelp();
           else if (args[i].startsWith("-driver"))
               driver = args[++i];
           else if (args[i].startsWith("-user"))
               username = args[++i];
           else if (args[i].startsWith("-schema"))
               schemaChoice = args[++i];
           else if (args[i].startsWith("-password"))
               password = args[++i];
         }

         if (STR.atDebugLevel(5))
         {
             System.out.println("Finished reading arguments, about to read database");
         }
     }
     catch (ArrayIndexOutOfBoundsException ex)
     {
           // For {"-user"}, args[++i] fails with i at 1, so args[0], "-user", is named before
           // exiting with status 10.
           System.out.println("You didn't supply an argument to the "+args[i-1]
                              +" option!");
           printHelp();
           System.exit(10);
      }
     }
   
   public static void main(String[] argv) {
      readArgs(argv);
      try {
        System.out.println("AutoMed Repository: Wrapping of University Databases");
		
        // create the SQL wrapper factory and wrap the university1 schema
	  wrapperFactory = new SQLWrapperFactory();
	  // Features are set before any wrapSchema call, so every schema is wrapped with the same
	  // settings. The key features are checked again below before looking up their constructs.
	  wrapperFactory.setFeatures(SQLWrapperFactory.PRIMARY_KEYS);
	  wrapperFactory.setFeatures(SQLWrapperFactory.FOREIGN_KEYS);
	  wrapperFactory.setFeatures(SQLWrapperFactory.DATA_TYPES);
	  // With "-schema uni_s3" only the third block runs; a value matching none of uni_s1 to uni_s5
	  // wraps nothing, but the model and construct lookups still run.
	  if (schemaChoice==null || "uni_s1".equals(schemaChoice))
          AutoMedUtils.wrapSchema(username, password, driver, urlbase, wrapperFactory, "university1", "uni_s1");
		
	  // wrap schema university2 in schema uni_s2
	  if (schemaChoice==null || "uni_s2".equals(schemaChoice))
          AutoMedUtils.wrapSchema(username, password, driver, urlbase, wrapperFactory, "university2", "uni_s2");
            
        // wrap schema university3 in schema uni_s3
	  if (schemaChoice==null || "uni_s3".equals(schemaChoice))
          AutoMedUtils.wrapSchema(username, password, driver, urlbase, wrapperFactory, "university3", "uni_s3");
            
        // wrap schema university4 in schema uni_s4
	if (schemaChoice==null || "uni_s4".equals(schemaChoice))
          AutoMedUtils.wrapSchema(username, password, driver, urlbase, wrapperFactory, "university4", "uni_s4");
            
        // wrap schema university5 in schema uni_s5
	if (schemaChoice==null || "uni_s5".equals(schemaChoice))
          AutoMedUtils.wrapSchema(username, password, driver, urlbase, wrapperFactory, "university5", "uni_s5");
      
        //get data model
          sql92 = wrapperFactory.getAutoMedModel();
        
        //get various constructs
        table=sql92.getConstruct("table");
        column=sql92.getConstruct("column");
        // Asking the factory keeps the lookup tied to whatever features the factory reports, not
        // to the calls made above.
        if (wrapperFactory.isFeatureInUse(SQLWrapperFactory.PRIMARY_KEYS))
          pk=sql92.getConstruct("primary_key");
        if (wrapperFactory.isFeatureInUse(SQLWrapperFactory.FOREIGN_KEYS))
          fk=sql92.getConstruct("foreign_key");        
     }
    catch (SQLException ex) { ex.printStackTrace(); }
    catch (IOException ex) { ex.printStackTrace(); }
    catch (AutoMedException ex) { ex.printStackTrace(); }
	catch (Throwable ex) {
		// The three earlier handlers only print a stack trace; any other failure also prints its
		// message to standard error first.
		System.err.println(ex.toString());
        ex.printStackTrace();
	}
   }
}
