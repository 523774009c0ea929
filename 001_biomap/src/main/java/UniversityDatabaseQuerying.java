/*
 * Runs five fixed queries against the AutoMed schema uni_ze and prints the query graph at every
 * stage of processing. main reads the debug option and then builds one instance. Its constructor
 * wires a reformulator and an annotator to the schemas attached to uni_ze, and adds two optimisers
 * and an evaluator over a standard function table. runQuery passes each query's graph through
 * these components in a fixed order, and the same instance serves all five queries.
 */
import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;
import uk.ac.evmerel.dcs.automed.qproc.FunctionTable;
import uk.ac.evmerel.dcs.automed.qproc.QueryReformulator;
import uk.ac.evmerel.dcs.automed.qproc.StandardFunctionTable;
import uk.ac.evmerel.dcs.automed.qproc.annotate.QueryAnnotator;
import uk.ac.evmerel.dcs.automed.qproc.optimise.LogicalOptimiser;
import uk.ac.evmerel.dcs.automed.qproc.optimise.PhysicalOptimiser;
import uk.ac.ic.doc.automed.STR;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;

/**
 * Class to show use of AutoMed functionality.
 */
public class UniversityDatabaseQuerying {
      /**
       * These pipeline components are built once in the constructor and shared by every runQuery
       * call.
       */
      QueryReformulator reformulator;
      QueryAnnotator annotator;
      LogicalOptimiser logicalOptimiser;
      PhysicalOptimiser physicalOptimiser;
      FunctionTable functionTable;
      Evaluator evaluator;
      
      static void printHelp()
      {
            System.out.println("Usage: UniversityDatabaseQuerying [ options ]\n"+
                    "  -debug <0-10>         set debug level\n");
      }
      /**
       * Options are matched by prefix, so "-debugX" is taken as -debug; an argument not starting
       * with '-' ends the program with status 10, and other '-' options are passed over.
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
                else if (args[i].startsWith("-help"))
                    printHelp();
            }

            if (STR.atDebugLevel(5))
            {
                System.out.println("Finished reading arguments, about to read database");
            }
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            // A value-taking option given last makes args[++i] run past the array, leaving i one
            // beyond the option, so args[i-1] names it: for {"-debug"}, i becomes 1 and "-debug"
            // is reported.
            System.out.println("You didn't supply an argument to the "+args[i-1]
                               +" option!");
            printHelp();
            System.exit(10);
        }
      }
	
      public UniversityDatabaseQuerying(Schema schema) throws Exception {
            // The reformulator and the annotator both work over this same array, so a query is
            // rewritten and annotated against the same set of sources.
            Schema[] attachedSchemas = schema.getAttachedSchemas(3);
            reformulator = new QueryReformulator(schema, attachedSchemas);
            annotator = new QueryAnnotator(attachedSchemas);
            logicalOptimiser = new LogicalOptimiser();
            physicalOptimiser = new PhysicalOptimiser();
            functionTable = new StandardFunctionTable();
            evaluator = new Evaluator(functionTable);
            
            // The check comes after all components are built; with no attached sources the program
            // stops with status 0 before any query runs.
            if (attachedSchemas.length==0) {
              System.out.println("No attached data sources");
              System.exit(0);
            }
            System.out.println("Will run query over sources:");
            for (int i=0; i<attachedSchemas.length; i++)
              System.out.println(attachedSchemas[i].toString());
      }
      
      /**
       * The stages run in this order on one ASG and their return values are not kept, so each
       * graph printed is whatever the previous stage left in it.
       */
      public void runQuery(String query) throws Exception {
        long startTime = System.currentTimeMillis();
        System.out.println("Processing query:"+query);
        ASG asg = new ASG(query);
        System.out.println("Original graph:"+asg);
        reformulator.reformulate(asg);
        System.out.println("After reformulator:"+asg);
        logicalOptimiser.optimise(asg);
        System.out.println("After logical optimiser:"+asg);
        annotator.process(asg);
        System.out.println("After fragment processing:"+asg);
        physicalOptimiser.optimise(asg);
        System.out.println("After physical optimiser:"+asg);
        evaluator.evaluate(asg);
        System.out.println("After evaluator:"+asg);
        // Elapsed milliseconds are divided by 1000.0 to give seconds, e.g. 2345 ms prints 2.345.
        System.out.println("Total execution time:"+(System.currentTimeMillis()-startTime)/1000.0);
      }
      
      public static void main(String[] argv) {
        // readArgs is outside the try, so argument errors exit directly rather than reaching the
        // Throwable handler.
        readArgs(argv);
        try {
          System.out.println("AutoMed Repository: Querying of University Databases");
  	    AutoMedWrapper.setDebugLevel(0);
          UniversityDatabaseQuerying db = new UniversityDatabaseQuerying(Schema.getSchema("uni_ze"));            
          db.runQuery("<<female>> ++ <<male>>");
          db.runQuery("[{x} | {x}<-<<female>>; x>2] ++ [{x} | {x}<-<<male>>; x<5]");
          db.runQuery("<<person,name>>");
          db.runQuery("distinct [{i,iname,y} | {i,iname} <- <<person,id>> ; {i,y} <- <<person,dname>>]");
          db.runQuery("distinct [{iname,jname,y} | {i,iname} <- <<person,id>> ; {i,y} <- <<person,dname>>; {j,jname} <- <<person,id>> ; {j,y} <- <<person,dname>>; {i} <- <<male>>; {j} <- <<female>>]");
        }
        catch (Throwable ex) {
          // Any failure in one query lands here, so the queries after it are not run.
          System.err.println(ex.toString());
          ex.printStackTrace();
        }
      }
}
