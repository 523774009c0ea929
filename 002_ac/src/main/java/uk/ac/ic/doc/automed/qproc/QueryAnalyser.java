package uk.ac.ic.doc.automed.qproc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.Cell;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.wrappers.AutoMedFloat;
import uk.ac.ic.doc.automed.wrappers.AutoMedQueryToken;
import uk.ac.ic.doc.automed.wrappers.AutoMedString;
import uk.ac.ic.doc.automed.wrappers.AutoMedType;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;
import uk.ac.ic.doc.automed.wrappers.SQLQuery;

/**
 * Collects head variables, sub-goals (one per scheme), variables by name and comparison functions
 * from one IQL comprehension. Calling analyse again appends to the same collections.
 */
public class QueryAnalyser {
	/**
	 * Abstract syntax graph representing the IQL query being re-written
	 */
	private ASG _asg;
	
	/**
	 * Names of the tables in the 'from' clause of the query
	 */
	private List _tableNames;
	
	/**
	 * Names of the variables in the head of the query
	 */
	private List _headVars;
	
	/**
	 * One sub-goal per scheme met in a generator, in the order met.
	 */
	private List _subGoals;
	
	/**
	 * Set of the variables contained in the query and the sub-goals they
	 * can be mapped to in the comprehension
	 */
	private Map _queryVars;
	
	/**
	 * The collection of query functions defining query variable constraints
	 */
	private List _queryFunctions;

	/**
	 * Stores whether or not this query contains constants 
	 */
	private boolean _hasConstants;

	
	/**
	 * Construct a query processor to re-write the given query for execution
	 * against the set of simple union schemas
	 */
	public QueryAnalyser(ASG asg){
		_asg = asg;
		_tableNames = new ArrayList();
		_headVars = new ArrayList();
		_queryVars = new HashMap();
		_subGoals = new ArrayList();

		_queryFunctions = new ArrayList();
	}
	
	public void analyse() 
		throws DataSourceException, NotFoundException{
		processComprehension(_asg.root());
	}

	/**
	 * Extracts the required data from an IQL Comprehension
	 * @param comp IQL comprehension
	 */
	private void processComprehension(Cell comp)
		throws DataSourceException, NotFoundException {
		// cannot process if null
		if(comp == null) return;
		// must evaluate to true if this is a comprehension
		if(!comp.isApply()){
			throw new DataSourceException("Malformed comprehension " + comp);
		}

		// need to extract head variables, sub goals, and qualifiers
		if(comp.isApply()){
			// A left constructor marks a head. A constructor applied to a scheme is a generator,
			// and otherwise a head. "Comp" splits into two parts processed left then right. A
			// function is a comparison of a variable (left) with a constant (right). Anything else
			// is treated as a head.
			if(comp.l().isConstructor()){
				processHead(comp);
			}else if(comp.l().isApply()){
				if(comp.l().l().isConstructor()){
					if(comp.r().isScheme()){
						ArrayList tupleVals = new ArrayList();
						processGenerator(comp, tupleVals);
					}else{
						processHead(comp);
					}
				}else if(comp.l().l().isSpecial() &&
						"Comp".equals(comp.l().l().text())){
					processComprehension(comp.l().r());
					processComprehension(comp.r());
				}else if(comp.l().l().isFunction()){
					// get the function parameters
					Cell var = comp.l().r();
					Cell con = comp.r();
					String functionName = comp.l().l().text();
					// process to get the variable name and the constant value
					// remove quotes containing constant value
					String qv = processAtom(var).toString();
					qv = removeQuotes(qv);
					AutoMedType qc = processAtom(con);
					// add the new function to the collection in the table
					AutoMedQueryToken token = null;
					if("(=)".equals(functionName)){
						token = SQLQuery.EQUAL;
						// Only equality marks the query as having constants.
						_hasConstants = true;
					}else if("(<)".equals(functionName)){
						token = SQLQuery.LESSTHAN;
					}else if("(>)".equals(functionName)){
						token = SQLQuery.GREATERTHAN;
					}else if("(<=)".equals(functionName)){
						token = SQLQuery.LESSTHANEQUAL;
					}else if("(>=)".equals(functionName)){
						token = SQLQuery.GREATERTHANEQUAL;
					}else if("(!=)".equals(functionName)){
						token = SQLQuery.NOTEQUAL;
					}else{
						throw new DataSourceException(
								"Unable to interpret IQL function " + functionName);
					}
					// Reuses the variable object from an earlier generator, so the function shares
					// the object that carries its sub-goals.
					QueryVariable thisVar = (QueryVariable) _queryVars.get(qv);
					if(thisVar == null){
						thisVar = new QueryVariable(qv);
					}
					QueryFunction thisFunc = new QueryFunction(token, thisVar, qc);
					_queryVars.put(qv, thisVar);
					_queryFunctions.add(thisFunc);
					
				}else{
					processHead(comp);
				}
			}
		}
	}

	/**
	 * Recursively steps down down left hand side of IQL comprehension till it
	 * gets to actual information about the tables being queried, and the query
	 * constraints.
	 * 
	 * Assumes the next value pair will contain an IQL scheme, or another pair
	 * until scheme is encountered.
	 *   
	 * @param generator the cell containing the generator constructs
	 * @param tupleVals a collection of the tuple values being processed
	 * 
	 * @throws DataSourceException indicates that unknown IQL construct encountered
	 */
	private void processGenerator(Cell generator, ArrayList tupleVals)
		throws DataSourceException {
		
		if(generator == null) return;
		
		if(generator.isVariable() || 
				generator.isNum() || generator.isConstant()){
			// Atoms are gathered left to right until the scheme is reached; they then line up by
			// index with the scheme's elements.
			tupleVals.add(generator);
		}else if(generator.isScheme()){
			QuerySubGoal sg = processScheme(generator);
			String[] vars = sg.getElements();
			// need to iterate down variable tuple list to extract values	
			Cell[] vals = (Cell[]) tupleVals.toArray(new Cell[]{});
			// Element 0 of a scheme is the table name, and the rest are field names.
			_tableNames.add(vars[0]);
			// set up variables so that they can be access and joined later on
			for(int i=0; i<vals.length; i++){
				if(vals[i].isVariable()){
					// remove quotes if they exist
					String qv = vals[i].text();
					qv = removeQuotes(qv);
					Object existing = _queryVars.get(qv);
					QueryVariable sqv = null;
					if(existing != null){
						sqv = (QueryVariable) existing;
					}else{
						sqv = new QueryVariable(qv);
						_queryVars.put(qv, sqv);
					}
					// the first element is not added, otherwise it would
					// be added twice and look like a shared variable
					if(i > 0){
						// vals[i] pairs with vars[i], so the tuple must not have more values than
						// the scheme has elements.
						sg.addVariable(sqv);
						sqv.addSubGoal(sg);
						sqv.addBoundField(vars[i]);
					}
				}else if(vals[i].isNum() || vals[i].isConstant()){
					// Constants in a tuple take no part in variable binding.
					continue;
				}else{
					throw new DataSourceException("Unable to process tuple value " + vals[i]);
				}
			}
		}else if(generator.isApply() || generator.isConstructor()){
			processGenerator(generator.l(), tupleVals);
			processGenerator(generator.r(), tupleVals);
		}else{
			throw new DataSourceException("Unable to process IQL expression " + 
					generator + " in generator");
		}
	}

	/**
	 * Extracts the list of query variables to be returned by IQL query
	 * @param head
	 * @throws DataSourceException
	 */
	private void processHead(Cell head)
		throws DataSourceException {
		// comprehension must begin with head element being added to result bag
		// can be either composite head element or single element
		if(!head.isApply()){
			// must have be variable or constant
			throw new DataSourceException("Head of comprehension must be list of atoms");			
		}
		
		// process next element as this may be another composite head element
		if(!head.l().isConstructor()){
			// Recursing left first adds head variables in the order they are written.
			processHead(head.l());
		}
		// process current head element, adding it to set of named variables
		String hv = processAtom(head.r()).toString();
		hv = removeQuotes(hv);
		_headVars.add(hv);
	}
	
	
	/**
	 * Converts a single IQL value to an AutoMed type
	 * @param val value to process
	 * @throws DataSourceException
	 */
	private AutoMedType processAtom(Cell val) 
		throws DataSourceException {
		if(val.isVariable()){
			return new AutoMedString(val.text());
		}else if(val.isConstant()){
			String con = val.text();
			// A constant starting with a single quote is a string with its first and last
			// characters removed, e.g. 'abc' gives abc. Anything else is read as a float. The text
			// must not be empty.
			if(con.charAt(0) == '\''){
				String conVal = con.substring(1, con.length() - 1 );
				return new AutoMedString(conVal);
			}else{
				return new AutoMedFloat(val.text());
			}
		}else{
			throw new DataSourceException("IQL " + val +
				" appears where variable or constant required");
		}
	}
	
	/**
	 * Processes an IQL scheme, creating a sub-goal from the table name
	 * and column names in the scheme.
	 * 
	 * @param scheme IQL scheme used in Comprehension
	 * @throws DataSourceException indicates illegal scheme structure
	 * 
	 */
	private QuerySubGoal processScheme(Cell scheme)
		throws DataSourceException {
		// extract the table names and column names by manipulating the string 
		// removing the enclosing '<' & '>' symbols and splitting by the commas 
		String[] vars = scheme.data().toString().trim().
				replaceAll("<<","").
				replaceAll(">>","").
				split(",");
		// Example: "<<person,name,age>>" gives ["person", "name", "age"]. Only the outer text is
		// trimmed, so spaces after commas are kept.
		QuerySubGoal sg = new QuerySubGoal(vars);
		_subGoals.add(sg);
		return sg;
	}
	
	/**
	 * Returns the head vars of the query 
	 * @return list of head (i.e. bound) variables
	 */
	public List getHeadVars(){
		return _headVars;
	}
	
	/**
	 * Returns the sub goals that must be satisfied by this query
	 * @return the list of query sub goals
	 */
	public List getSubGoals(){
		return _subGoals;
	}
	
	/**
	 * Checks if the view contains all of the given sub-goals
	 * @param elements sub-goals to be compared to the views sub-goals
	 * @return true if all the given sub-goals are contained
	 */
	public boolean containsSubGoal(List elements){
		return _subGoals.containsAll(elements);
	}
	
	/**
	 * Returns a list of table names for use in the 'from' clause of the executable 
	 * form of the rewritten query.
	 * @return a list of table names relevant to query variables
	 */
	public List getTableNames(){
		return _tableNames;
	}
	
	/**
	 * Returns set of query variables in the collection being queried
	 * @return map of variable names -> variable objects 
	 */
	public Map getQueryVariables(){
		return _queryVars;
	}
	
	/**
	 * Returns a collection of the variables in the query 
	 * that have defined constants, i.e. equality
	 * @return a list of the constants appearing in the query
	 */
	public List getConstantVariables(){
		// Returns null rather than an empty list when no variable is constant; callers test for
		// null.
		List vars = null;
		if(_queryVars != null && !_queryVars.isEmpty()){
			Collection coll = _queryVars.values();
			for(Iterator iter = coll.iterator(); iter.hasNext();){
				QueryVariable qv = (QueryVariable) iter.next();
				if(qv.isConstant()){
					if(vars == null){
						vars = new ArrayList();
					}
					vars.add(qv);
				}
			}
		}
		return vars;
	}
	
	/**
	 * Indicates if the analysed query has constants
	 * @return true if query contains constants, false otherwise
	 */
	public boolean hasConstants(){
		return _hasConstants;
	}
	
	/**
	 * Returns the set of variables belonging to this query to which
	 * the give query variable can be mapped.
	 * @param v variable for which mappings are required
	 * @return list of variables to which to the input variable can be mapped
	 * or null of variable can't be mapped to any of this query's variables
	 */
	public List getVariableMappings(QueryVariable v){
		// Null, not an empty list, when nothing maps.
		List mappings = null;
		if(_queryVars == null){
			return null;
		}
		for(Iterator iter = _queryVars.values().iterator(); iter.hasNext();){
			QueryVariable qv = (QueryVariable) iter.next();
			if(v.isMappableTo(qv)){
				if(mappings == null){
					mappings = new ArrayList();
				}
				mappings.add(qv);
			}
		}
		return mappings;
	}
	
	/**
	 * Gets the set of function embedded int the where clause
	 * of the query
	 * @return the list of query functions
	 */
	public List getFunctions(){
		// Null instead of an empty list; checkComparisonPredicates treats null as consistent.
		if(_queryFunctions.size() == 0){
			return null;
		}
		return _queryFunctions;
	}
		
	public Cell getASGRoot(){
		return _asg.root();
	}
	
	public String getQueryString(){
		return _asg.toString();
	}
	
	private String removeQuotes(String var){
		String newVar = var;
		// A leading and a trailing quote are stripped independently, so 'x becomes x. The input
		// must not be empty.
		if(var.charAt(0) == '\''){
			newVar = var.substring(1);
		}
		if(var.charAt(var.length()-1) == '\''){
			newVar = newVar.substring(0, newVar.length()-1);
		}
		return newVar;
	}
}
