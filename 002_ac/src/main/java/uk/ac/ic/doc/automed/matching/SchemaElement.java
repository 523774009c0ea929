/*
 * Wraps a schema object together with the instance values that querying the schema returns for it,
 * and derives from those values a pattern, value ranges and summary statistics. getSchemaElements
 * keeps only the schema objects of one construct class and builds one query pipeline for all of
 * them. It hands each object to transformObjectToElement, which reads the object's name and data
 * type from its model-specific scheme definition and runs the object's query. It then flattens the
 * result tree into instance strings through getResults and calls setInstances and then
 * setPatterns. Every constructed element registers itself in one of two static tables, atomic or
 * nonatomic, keyed by the decimal string of its object's hash code, so getElement can find it
 * later. A newer element with the same code replaces the older entry.
 */
package uk.ac.ic.doc.automed.matching;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.Cell;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;
import uk.ac.evmerel.dcs.automed.qproc.FunctionTable;
import uk.ac.evmerel.dcs.automed.qproc.QueryReformulator;
import uk.ac.evmerel.dcs.automed.qproc.StandardFunctionTable;
import uk.ac.evmerel.dcs.automed.qproc.annotate.QueryAnnotator;
import uk.ac.evmerel.dcs.automed.qproc.optimise.LogicalOptimiser;
import uk.ac.evmerel.dcs.automed.qproc.optimise.PhysicalOptimiser;
import uk.ac.evmerel.dcs.automed.xml.wrappers.SAXWrapperFactory;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.PostgresWrapperFactory;

/**
 * Each element keeps its instances as a count map; the pattern, range and average fields stay null
 * until setPatterns runs.
 */
public class SchemaElement 
{
        private SchemaObject object;
	private String name           = null;
	/**
	 * -999 marks a data type that has not been set yet; setDataType stores either a java.sql.Types
	 * code or, for two-part types, first*1000+second.
	 */
	private int datatype          = -999;
	private boolean isAtomic;
	/**
	 * Maps each distinct instance string to the number of times it was added; the key set gives
	 * the distinct instances and its size gives numOfInstances.
	 */
	private HashMap map = new HashMap();
	/**
	 * Static registries shared by all elements, keyed by String.valueOf of the wrapped object's
	 * hashCode; the constructor fills them, while getElement and printElements read them.
	 */
	private static Hashtable nonatomic = new Hashtable();
	private static Hashtable atomic    = new Hashtable();
        /**
         * Both factories are only asked for their model base name, which tells SQL and XML models
         * apart by prefix.
         */
        private static AutoMedWrapperFactory sqlWrapperFactory = new PostgresWrapperFactory();
        private static AutoMedWrapperFactory xmlWrapperFactory = new SAXWrapperFactory();
        /**
         * Extraction modes for getResults: ALL concatenates every field of a result tuple, LAST
         * keeps only its final field.
         */
        private static final int ALL  = -1;
        private static final int LAST = 1;
	
	// Instance pattern constants
	public static final Integer ELSE    = new Integer(0);
    public static final Integer NUM     = new Integer(1);
	public static final Integer NUMCHAR = new Integer(2);
	public static final Integer CHAR    = new Integer(3);
    
    

	
	/**
	 * Set by setPatterns, first from the declared data type (NUMERIC gives NUM, CHAR gives CHAR,
	 * anything else gives ELSE) and then, if there are instances, from the values themselves.
	 */
	private Integer dtPattern;
	public Integer getDtPattern()
	{
            return dtPattern;
	}
	
	/**
	 * Filled only by setPatterns and only when at least one instance exists. lengthRange holds
	 * string lengths as Doubles, numcharRange the smallest and largest strings in lexicographic
	 * order, and numRange the numeric minimum and maximum.
	 */
	private Range    lengthRange  = null;
	private Range    numRange     = null;
	private Range    numcharRange = null;
        

        
	/**
	 * Characters whose average appearance per instance forms the statistics of non-numeric
	 * elements, one slot each, in this order.
	 */
	public static final char features[] = {' ', ',', ':', '@', '-', '(', ')'};

        
        /**
         * Half of this value scales the feature averages; at 200, each average is divided by 100.
         */
        public static int MAX_CHARS = 200;
	private Averages avgs = null;
	
	
	/**
	 * Registers the new element in the atomic or nonatomic table under its object's hash code,
	 * replacing any element already stored under that code.
	 */
	public SchemaElement(SchemaObject object, boolean isAtomic)
	{
            this.object   = object;
            this.isAtomic = isAtomic;

            int code = object.hashCode();
            if(isAtomic)
                atomic.put(String.valueOf(code),this);
            else
                nonatomic.put(String.valueOf(code),this);
	}
	

	/**
	 * Must run after the instances are loaded. Example: the instances "5", "abc" and "12" contain
	 * both numeric and non-numeric values, so the pattern is NUMCHAR, numRange is 5..12,
	 * numcharRange is "12".."abc" by string order, and lengthRange is 1..3.
	 */
	private void setPatterns() 
        throws UninstantiatedException 
        {
            boolean nums  = false;
            boolean chars = false;
	
            String[] names = getDistinctInstances();
		
            int dt = getDataType();
			
            // A combined data type such as 2001 matches neither code, so its pattern starts as
            // ELSE.
            if(dt==Types.CHAR || dt==Types.NUMERIC)
            {
                if(dt==Types.NUMERIC)
                    dtPattern = NUM;
                else
                    dtPattern = CHAR;
            } 
            else {
                dtPattern = ELSE;
            }
			
            // With no instances the method stops here, leaving the ranges and averages null and
            // dtPattern based on the data type alone.
            if( this.numOfInstances() <= 0 )return;
			
            String minStr = names[0];
            String maxStr = names[0];
			
            // Both numeric bounds start at 0 and the first numeric value replaces them, so with no
            // numeric value numRange is 0..0.
            Double minNum = Double.valueOf(0);
            Double maxNum = Double.valueOf(0);
			
            try 
            {
                minNum = Double.valueOf(names[0]);
                maxNum = Double.valueOf(names[0]);
            } 
            catch (NumberFormatException e) {}
			
            Double minLength = Double.valueOf(names[0].length());
            Double maxLength = Double.valueOf(names[0].length());

            // The loop also visits names[0]; for the string and length bounds this changes
            // nothing, because equal values never replace a bound.
            for(int i=0; i<names.length; i++) 
            {
                if((names[i].compareTo(minStr)<0))
                    minStr = names[i];
                if((names[i].compareTo(maxStr)>0))
                    maxStr = names[i];
				
                Double length = Double.valueOf( names[i].length() );
                if ((length.compareTo(minLength)<0))
                    minLength = length;
                if ((length.compareTo(maxLength)>0))
                   maxLength = length;
					
                Double cur = null;
				
                try
                {
                    cur = Double.valueOf(names[i]);
                    if(!nums || cur.compareTo(maxNum)>0)
                        maxNum = cur;
                    if(!nums || cur.compareTo(minNum)<0)
                        minNum = cur;
                    nums = true;
                } 
                catch (NumberFormatException e)
                {
                    // Any value that Double.valueOf rejects, such as "abc", marks the element as
                    // containing text.
                    chars = true;
                }
            }
			
            // The three tests exclude each other. Because at least one instance exists, one of
            // them always applies and overrides the pattern taken from the data type.
            if ( nums && chars )
                dtPattern = NUMCHAR;
            if( !chars && nums )
                dtPattern = NUM;
            if ( chars && !nums )
                dtPattern = CHAR;
				
            lengthRange = new Range(minLength, maxLength);
            numcharRange = new Range(minStr, maxStr);
            numRange = new Range(minNum, maxNum);
			
            // Five statistics in a fixed order: average, median, standard deviation, maximum,
            // minimum.
            if(dtPattern==NUM)
            {
                double[] values = Util.getNumbers(names);
                double average = Util.getAverage(values);
                double median = Util.getMedian(values);
                double stdDeviation = Util.getStandardDeviation(values, average);
                double max = Util.getMaximum(values);
                double min = Util.getMinimum(values);

                avgs = new Averages( new double[] 
                {
                    average, 
                    median,
                    stdDeviation, 
                    max, 
                    min
                } );
            } 
            else 
            {
                // Reached for CHAR and NUMCHAR: one value per features entry, in the same order,
                // each being the average appearance of that character scaled by MAX_CHARS/2.
                double[] ret = new double[features.length];
                for(int i=0; i<features.length; i++)
                {
                    ret[i] = Util.getAverageAppearances( names, features[i] )/(MAX_CHARS/2);
                }
                avgs = new Averages( ret );
            }
	}

	public Averages getAverages() 
	{
		return avgs;
	}
	
	public Range getLengthRange()
	{
		return lengthRange;
	}
	

	public Range getNumCharRange()
	{
		return numcharRange;
	}
	

	public Range getNumRange()
	{
		return numRange;
	}
	
	public boolean isAtomic()
	{
		return isAtomic;
	}

	
	/**
	 * Equality and hashCode both go through the wrapped SchemaObject, so two elements for the same
	 * object are equal even when their instances differ.
	 */
	public boolean equals(Object obj)
	{
		SchemaElement schEle = (SchemaElement)obj;
		SchemaObject schObj = schEle.getSchemaObject();
		
		return object.equals(schObj);
	}
	

	
	public int hashCode()
	{
            return object.hashCode();
	}
	
	public String toString()
	{
            return object.toString();
	}
	
	public SchemaObject getSchemaObject()
	{
            return object;
	}
	
	public void setName(String n)
	{
            name = n;
	}
	
	public String getName()
	{
            return name;
	}
	
	public void setDataType(int dt)
	{
            datatype = dt;
	}
	
	public int getDataType()
	{
            return datatype;
	}
	
	/**
	 * A repeated value raises its count instead of adding a new key; adding "a" twice stores a
	 * mapped to 2.
	 */
	public void addInstance(String s)
	{
            if(map.containsKey(s))
            {
                int val = ((Integer)map.get(s)).intValue();
                map.put(s, ++val);
            }
            else
            {
                map.put(s, 1);
            }
	}
	
	/**
	 * Throws UninstantiatedException when no instance has been added. Otherwise it picks a
	 * distinct value by an index from Util.random, whatever that value's count is.
	 */
	public String getRandomInstance() throws UninstantiatedException
	{
            if ( map.size()==0 ) 
            {
                throw new UninstantiatedException("Element "+this+" doesn't contain any values");
            }
	
            String keys [] = (String[])map.keySet().toArray(new String[0]);
            int rand = Util.random(keys.length);
		
            return keys[rand];
	}
	
	public boolean containsInstance(String name)
	{
            return map.containsKey(name);
	}
	
	public int numOfInstances()
	{
            return map.size();
	}
	
	/**
	 * A null or empty list replaces the map with an empty one and discards earlier instances; a
	 * non-empty list is added on top of the current counts.
	 */
	public void setInstances(ArrayList list)
	{
		
            if ( list==null || list.size()==0 ) 
            	map = new HashMap();
            else
            {
                for(String instance : (ArrayList<String>)list)
                {
                    addInstance(instance);
                }
            }
	}
	
	/** 
	** @return Array of unique instances (not ordered) 
	**/
	public String[] getDistinctInstances()
	{
            return (String[])map.keySet().toArray(new String[0]);
	}
	
	/**
	 * @return array of unique instances (ordered)
	 */
	public Instance[] getInstancesSorted()
	{
		
            // Builds one Instance per distinct value together with its count, then sorts them with
            // the comparator that Instance itself supplies.
            Set keySet = map.keySet();
            Instance[] instances = new Instance[keySet.size()];
			
            int i = 0;
            for(String key : (Set<String>)keySet)
            {
                instances[i] = new Instance(key, (Integer)map.get(key));
                i++;
            }
			
            Arrays.sort( instances, new Instance() );
            return instances;
	}
	
	/**
	 * Prints the atomic elements, then the non-atomic ones, each group between dashed lines, in
	 * hashtable iteration order.
	 */
	public static void printElements()
	{
            System.out.println("-----------------------------");
            Iterator it = atomic.values().iterator();
            while(it.hasNext())
            {
                    SchemaElement se = (SchemaElement)it.next();
                    System.out.println(se);
            }
			
            System.out.println("-----------------------------");
            it = nonatomic.values().iterator();
            while(it.hasNext())
            {
                    SchemaElement se = (SchemaElement)it.next();
                    System.out.println(se);
            }
            System.out.println("-----------------------------");
	}
	
	/**
	 * Get the element that corresponds to the passed hash code
	 * @param code the hash code of the object that we want to get
	 * @return    The element that corresponds to the passed hash code
	 */
	public static SchemaElement getElement(String code, boolean isAtomic)
	{
            // Returns null when nothing is registered under the code; to match the keys, the code
            // must be String.valueOf of the object's hashCode.
            if(isAtomic)
                return (SchemaElement)atomic.get(code);
            else
                return (SchemaElement)nonatomic.get(code);
	}
	
	/**
	 * Lookup for an existing SchemaElement object that represents
	 * the passed SchemaObject. If no such object exists then create a new one 
	 * and return it. The result is hashed in a Hashtable according to this peculiar 
	 * object
	 * @param object     The passed object
	 * @param isAtomic   Is it a nodal object or not ?
	 * @return           A SchemaElement corresponding to the given object	                 
	 */
	public static SchemaElement getElement(SchemaObject object, boolean isAtomic)
	{
            // On a miss, the new element registers itself through its constructor, so a second
            // call with the same object returns that element; it holds no instances until some are
            // added.
            String code = String.valueOf(object.hashCode());
            if(isAtomic)
            {
                if(atomic.containsKey(code))
                    return (SchemaElement)atomic.get(code);
                else 
                    return new SchemaElement(object, true);
            } 
            else 
            {
                if(nonatomic.containsKey(code))
                    return (SchemaElement)nonatomic.get(code);
                else
                    return new SchemaElement(object, false);
            }
	}
	
	
	/**
	 * Wrap schema objects with SchemaElement objects
	 */
	public static SchemaElement[] getSchemaElements(Schema schema, int constructClass, boolean isAtomic) 
        throws IntegrityException, Exception
	{
            // Delegates over every object of the schema.
            return getSchemaElements(schema, schema.getSchemaObjects(), constructClass, isAtomic);
        }
                
        
	/* 
	 * Wraps the objects of the given construct class, filling each one
	 * with the instances returned by querying the schema
	 */
        public static SchemaElement[] getSchemaElements(Schema schema, SchemaObject[] objects, int constructClass, boolean isAtomic)
        throws IntegrityException, Exception
	{
            if(objects == null || objects.length == 0)
                return new SchemaElement[0];
		
            ArrayList toProcess = new ArrayList();
			
            // Filter objects
            for(int i=0; i<objects.length; i++)
            {
                // Only objects whose construct class equals constructClass go on to be queried.
                int cc = objects[i].getConstruct().getConstructClass();
                if( cc == constructClass )
                {
                    toProcess.add(objects[i]);
                }
            }
			

            Schema[] members = schema.getAttachedSchemas(1);
			
            // Reformulating queries requires the below 4
            QueryReformulator reformulator = new QueryReformulator(schema, members);
            QueryAnnotator annotator = new QueryAnnotator(members);
            LogicalOptimiser optimiser = new LogicalOptimiser();
            PhysicalOptimiser physicalOptimiser = new PhysicalOptimiser();
			
            // Executing queries requires the below 2
            FunctionTable functions = new StandardFunctionTable();
            Evaluator evaluator = new Evaluator(functions);
			
            ArrayList elements = new ArrayList();
            // The same reformulator, optimisers, annotator and evaluator are reused for every
            // object.
            for(SchemaObject object : (ArrayList<SchemaObject>)toProcess)
            {
                Model model = object.getConstruct().getModel();
                // Atomic objects of construct class 2 always use LAST; atomic objects of an
                // XML-based model may switch to LAST or be skipped, as decided below; everything
                // else uses ALL.
                int position = ALL;
                if (constructClass == 2 && isAtomic)
                {
                    position = LAST;
                }
                else if(isAtomic && model.getName().startsWith( xmlWrapperFactory.getModelBaseName() ) ) 
                {	
                    // Find the xmlPCData part of the scheme
                    if (schema.containsSchemaObject("<<xmlPCData>>"))
                    {
                        Object[] schemeNames = object.getSchemeNames(true);
                        // -1 doubles as "not found". Objects whose scheme has no xmlPCData part
                        // are skipped; the others keep the last field of each tuple, the text.
                        // Without <<xmlPCData>> in the schema, position stays ALL.
                        position = -1;
						for(int i=0; i<schemeNames.length; i++)
						{
							if ( schemeNames[i] instanceof Object[] ) 
                                                        {
								Object namePart = ((Object[])schemeNames[i])[0];
								if ( namePart instanceof String )
                                                                {
									if( ((String)namePart).equals("xmlPCData") )
                                                                        {
										position = LAST;
										break;
									}
								}
							}
						}
						if( position==-1 )continue;
                    }
				}
				
                try 
                {
                    // An exception for one object, such as an unknown type name from
                    // getGenericDataType, is printed and that object is left out, while the
                    // remaining objects are still processed.
                    System.out.println("object: "+object);
                    SchemaElement se = transformObjectToElement(object,
                                                                reformulator,
                                                                annotator,
                                                                optimiser,
                                                                physicalOptimiser,
                                                                functions,
                                                                evaluator,
                                                                position,
                                                                isAtomic,
                                                                objects);
                    System.out.println("element: "+se);
                    // A null result means the model or construct is not handled, so the object is
                    // dropped.
                    if(se!=null)
                        elements.add(se);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
	
            if(elements.size()==0)
                return new SchemaElement[0];
            else
                return (SchemaElement[])elements.toArray(new SchemaElement[0]);
        }
	
	
	/**
	 * Returns null for objects it cannot describe, and otherwise a new registered element with its
	 * name, data type, instances and patterns set. schemaObjects is searched only for non-atomic
	 * SQL columns, to find the key of the column's table.
	 */
	private static SchemaElement transformObjectToElement(SchemaObject object,
                                                              QueryReformulator reformulator,
                                                              QueryAnnotator annotator,
                                                              LogicalOptimiser optimiser,
                                                              PhysicalOptimiser physicalOptimiser,
                                                              FunctionTable functions,
                                                              Evaluator evaluator,
                                                              int position,
                                                              boolean isAtomic,
                                                              SchemaObject[] schemaObjects)
        throws InvalidElementException,
               Exception,
               NotFoundException
	{
            int nameIndex        = -1;
            Construct construct  = object.getConstruct();
            String constructName = construct.getName();
            Model model          = construct.getModel();
            String modelName     = model.getName();
            String dataType      = "";
            Object[] schemeDefinition = null;
            String objectName;
            // SQL model names carry a number after their last underscore. A name with no
            // underscore or with a non-numeric suffix yields null.
            if( modelName.startsWith( sqlWrapperFactory.getModelBaseName() ) )
            {
                int index = modelName.lastIndexOf('_');
                if(index<0)return null;
                int n = -1;
                try
                {
                    n = Integer.parseInt( modelName.substring(index+1) );
                } 
                catch (NumberFormatException e)
                {
                    return null;
                }		
                // Only the low byte is tested. Bit 0x10 must be set, and bit 0x08 moves the type
                // from definition entry 2 to entry 3. For example, suffix 24 (0x18) gives start 3,
                // suffix 16 gives start 2, and suffix 8 gives null.
                byte dsn = (byte)(n & 0xff);
					
                if( (((int)dsn) & 0x10) != 0x10 )
                    return null;

                int start = 2;
                if( (((int)dsn) & 0x08) == 0x08 )
                    start++;
	
                schemeDefinition = object.getSchemeDefinition();
                if( constructName.equals("column") ) 
                {
                    if ( !isAtomic ) 
                    {
                        // The type becomes "<prefix>,<column type>", where the prefix is the third
                        // definition entry of the key column of a primary_key object whose second
                        // entry is this column's table. If several objects match, the last one
                        // found wins; if none match, the type has a single part.
                        SchemaObject table = (SchemaObject)schemeDefinition[0];

                        // Get the primary key of the column's table
                        String primaryKeyConsname = model.getConstruct("primary_key").getName();
                        for(int i=0; i<schemaObjects.length; i++)
                        {
                            Construct cons = schemaObjects[i].getConstruct();
                            if ( cons.getName().equals(primaryKeyConsname) ) 
                            {
                                Object[] def = schemaObjects[i].getSchemeDefinition();
                                if ( def[1].equals(table) ) 
                                {
                                    SchemaObject pk = (SchemaObject)def[2];
                                    Object[] pkDef = pk.getSchemeDefinition();
                                    String pkName = (String)pkDef[2];
                                    dataType = pkName+",";
                                }
                            }
                        }
                    }
                    // A column's name is entry 1 of its definition and a table's is entry 0;
                    // tables are always typed as text.
                    nameIndex = 1;
                    dataType += (String)schemeDefinition[start];
                } 
                else if( constructName.equals("table") ) 
                {
                    nameIndex = 0;
                    dataType = "text";
                } 
                else return null;
				
                objectName = (String)schemeDefinition[nameIndex];		
			
            } 
            else if( modelName.startsWith( xmlWrapperFactory.getModelBaseName() ) ) 
            {
                dataType = "text";
                objectName = object.getValue();
                // The xmlPCData object itself yields no element.
                if(objectName.equals("xmlPCData"))return null;
            } 
            else if( modelName.startsWith( "HDM" ) ) 
            {
                objectName = object.getValue();
                schemeDefinition = object.getSchemeDefinition();
				
                // A non-atomic edge combines the types of both ends (entry 1 of each end's
                // definition) as "first,second"; an atomic edge takes only the second end's type.
                if( constructName.equals("edge") ) 
                {
                    if ( !isAtomic ) 
                    {
                        SchemaObject so = (SchemaObject)schemeDefinition[1];
                        String firstPart = (String)so.getSchemeDefinition()[1]+",";

                        so = (SchemaObject)schemeDefinition[2];
                        String secondPart = (String)so.getSchemeDefinition()[1];
                        dataType = firstPart+secondPart;
                    }
                    else
                        dataType = (String)((SchemaObject)schemeDefinition[2]).getSchemeDefinition()[1];
                } 
                else if( constructName.equals("node") ) 
                {
                    dataType = (String)schemeDefinition[1];	
                } 
                else
                    return null;
            } 
            else 
            {
                return null;
            }
	

            // Creating the element replaces any element registered earlier under the same object
            // hash code.
            SchemaElement element = new SchemaElement(object, isAtomic);
            element.setName(objectName);
	
            
            
            // A two-part type is encoded as first*1000+second; "int4,text" gives NUMERIC (2)*1000
            // + CHAR (1) = 2001. An unknown part name throws.
            int index = dataType.indexOf(',');
            if( index==-1 ) 
            {
                element.setDataType( getGenericDataType(dataType) );
            } 
            else 
            {
                String firstPart  = dataType.substring(0, index);
                String secondPart = dataType.substring(index+1);			
                element.setDataType( getGenericDataType(firstPart)*1000 + getGenericDataType(secondPart) );
            }
			
            ArrayList list = new ArrayList();
          
            try 
            {
                // The query goes through reformulation, logical optimisation, annotation, physical
                // optimisation and evaluation in that order, all on the same ASG, and the result
                // tree is read from its root.
                ASG asg = new ASG(object.getSchemeNamesString(true));
                reformulator.reformulate(asg);
                optimiser.optimise(asg);
                annotator.process(asg);
                physicalOptimiser.optimise(asg);
                evaluator.evaluate(asg);
                
               getResults(asg.root(), list, null, position);
            } 
            catch (Exception e) 
            {
              	// A failing query is only printed; the element is still returned with no
              	// instances, so setPatterns sets only dtPattern.
              	e.printStackTrace();
            }

            element.setInstances(list); 
            element.setPatterns();
            return element;
	}
	
	
	/**
	 * Maps SQL and HDM type names to three java.sql.Types codes: string-like names to CHAR,
	 * integer and numeric names to NUMERIC, and timestamptz, date and bool to DATE. Any other name
	 * throws InvalidElementException.
	 */
	private static int getGenericDataType(String str)
	throws InvalidElementException
	{
            if (str.equals("bpchar") 
                ||              
                str.equals("text") 
                || 
                str.equals("varchar") 
                ||
                str.equals("interval")
                ||
                str.equals("char")
                ||
                str.equals("HDMstring")
                ||
                str.equals("HDManyHdmType")
                || 
                str.equals("HDMoid")) 
            {
                return Types.CHAR;
            }
            else if (str.equals("int2") 
                     ||
                     str.equals("int4") 
                     ||
                     str.equals("numeric")
                     ||
                     str.equals("int")
                     ||
                     str.equals("HDMinteger")) 
            {
                return Types.NUMERIC;
            }
            else if (str.equals("timestamptz") 
                     ||
                     str.equals("date") 
                     ||
                     str.equals("bool")) 
            {
                return Types.DATE;
            }
            else {
                throw new InvalidElementException("not of a known type. Its type is "+str);
            }
	}
	
	/**
	 * Walks the evaluated result tree depth first. A cell whose left child is a cons constructor
	 * starts a tuple: the constants of its right subtree are gathered into a fresh list and turned
	 * into one instance string. Other cells add their own text to constants when they are
	 * constants, then recurse left and then right.
	 */
	private static void getResults(Cell cell,
                                       ArrayList toArrange,
                                       ArrayList constants,
                                       int position)
        {
        if ( cell==null )return;
        Cell l = cell.l();
        Cell r = cell.r();

        if ( l != null && l.isConsConstructor() )
        {
            ArrayList constantsList = new ArrayList();
            getResults(r, toArrange, constantsList, position);

            String str = "";
            // For a tuple (a, b), LAST gives "b" and ALL gives "ab".
            if(position==LAST)
            {
                str = (String)constantsList.get(constantsList.size()-1);
                // Schemes that contain a null part should be ignored
                if(str == null || str.equals("null"))return;
            } 
            else if(position==ALL)
            { // (val1,...,valn)
                for(String constant : (ArrayList<String>)constantsList)
                {
                    // Schemes that contain a null field should be ignored
                    if(constant.equals("null"))return;
                    // Concatenate all field values
                    str += constant;
                }
            }
            
            	
            toArrange.add(str);
        } 
        else 
        {
            if( cell.isConstant())
            {
                constants.add(cell.text());
            }

            getResults(l, toArrange, constants, position);
            getResults(r, toArrange, constants, position);
        }
    }
}
