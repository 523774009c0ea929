/*
 * Keeps a directory of peers, public schemas, models and the links between them in a JDBC
 * database, read through one lazily created shared instance. A static block reads connection
 * settings from a config file and loads the driver before any instance exists. Each SQL string is
 * built from the per-table column arrays in the tables map, with every value quoted and escaped.
 * All statements run on one Statement, and the latest result set and its metadata sit in fields
 * that query helpers read right after execution. Query results come back as Vectors of ordered
 * column-to-value maps.
 */
package uk.ac.ic.doc.automed.p2p.directory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import uk.ac.ic.doc.automed.p2p.util.Util;

public class P2PDirectoryRepository{
	
	//DATABASE
	static String username,url,password,driver;
	/**
	 * Type names written verbatim into create table statements; a column's type is its second
	 * array element.
	 */
	static String VARCHAR="varchar",NUMBER="integer";
	private static String PEER_TABLE_NAME="peer_info";
	private static String SCHEMA_TABLE_NAME="public_schema_info";
	private static String MODEL_TABLE_NAME="model";
	private static String SCHEMA_PROFILE_TABLE_NAME="schema_profile";
	private static String TEST_TABLE_NAME="test";
	private static String PEER_SCHEMA_TABLE_NAME="peer_schema";
	public static final String PUBLIC_SCHEMA_DIRECTORY_SERVER_CFG = "p2p_directory_repository.cfg";
	
	/**
	 * Each table is a list of {column, type} pairs in insert order; the first pair's column is
	 * what rowExists(String, String) treats as the key.
	 */
	private static String[][] PEER_TABLE=
		{{"name",VARCHAR},{"url",VARCHAR},{"status",VARCHAR},{"last_update",VARCHAR}};
	private static String[][] SCHEMA_TABLE=
		{{"name",VARCHAR},{"description",VARCHAR},{"structure",VARCHAR}};
	
	private static String[][] PEER_SCHEMA_TABLE=
		{{"schema_name",VARCHAR},{"peer_name",VARCHAR}};
	
	private static String[][] MODEL_TABLE=
		{{"name",VARCHAR},{"description",VARCHAR},{"structure",VARCHAR}};
	
	private static String[][] SCHEMA_PROFILE_TABLE=
		{{"peer_name",VARCHAR},{"schema_name",VARCHAR},{"model_name",VARCHAR}};
	
	private static String[][] TEST_TABLE=
		{{"date",VARCHAR},{"date1",VARCHAR},{"millisec_interval",NUMBER}};
	
	
	

	/**
	 * Maps table name to its column array; sqlForCreateTable, sqlForInsert and the key lookup all
	 * read it, so a table missing here can't be created, inserted into or key-checked.
	 */
	private static Map tables=new HashMap();
	static{
		tables.put(PEER_TABLE_NAME, PEER_TABLE);
		tables.put(SCHEMA_TABLE_NAME, SCHEMA_TABLE);
		tables.put(PEER_SCHEMA_TABLE_NAME, PEER_SCHEMA_TABLE);
		tables.put(MODEL_TABLE_NAME, MODEL_TABLE);
		tables.put(SCHEMA_PROFILE_TABLE_NAME, SCHEMA_PROFILE_TABLE);
		tables.put(TEST_TABLE_NAME, TEST_TABLE);
		// Each config line is split at its first space into a lower-cased key and a trimmed value,
		// e.g. "Username  admin" gives key "username" and value "admin"; unknown keys are ignored.
		Object[] params = Util.parseFile(PUBLIC_SCHEMA_DIRECTORY_SERVER_CFG);
		for(int i = 0; i<params.length; i++){
			String pstring = params[i].toString().trim();
			int delim = pstring.indexOf(" ");
			// Lines starting with "//" are comments; a non-empty line with no space gets a warning
			// and is skipped.
			if(delim>-1 && pstring.indexOf("//") !=0){
				String lhs = pstring.substring(0,delim).trim().toLowerCase();
				String rhs = pstring.substring(delim+1).trim();
				if(lhs.equals("jdbcurl"))
					url = rhs;
				else if(lhs.equals("username"))
					username = rhs; 
				else if(lhs.equals("password"))
					password=rhs;
				else if(lhs.equals("jdbcdriver"))
					driver=rhs;
			}else if(pstring.indexOf("//") !=0 && pstring.length()>0)
				System.out.println("Warning: Incorrect line "+params[i]);
		}		
		// A missing jdbcdriver entry or an unloadable class only prints a stack trace here; the
		// failure shows up later when getConnection runs.
		try{
			Class.forName(driver);
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
	
	private static P2PDirectoryRepository repository;
	/**
	 * The first call opens the database connection using the settings read in the static block;
	 * later calls return that same instance.
	 */
	public static P2PDirectoryRepository getRepository() throws SQLException{
		if(repository==null)
			repository=new P2PDirectoryRepository();
		return repository;
	}
	
	/**
	 * One connection and one statement serve every call; running a new statement replaces
	 * resultSet, so each caller reads its results before the next statement runs.
	 */
	private Connection connection;
	private Statement statement;
	private ResultSet resultSet;
	private ResultSetMetaData metaData;
	private DatabaseMetaData dbMetaData;
	
	private P2PDirectoryRepository() throws SQLException {
		init();
	}
	
	private void init() throws SQLException{
		connection=DriverManager.getConnection(url, username, password);
		statement=connection.createStatement();
		dbMetaData=connection.getMetaData();
	}
	
	/**
	 * Drops the peer, schema and link tables, then recreates five tables; createTable drops each
	 * table that already exists first, so model and schema_profile data are lost too, while the
	 * test table is left alone.
	 */
	public void initialiseRepository() throws SQLException{
		dropTable(PEER_SCHEMA_TABLE_NAME);
		dropTable(SCHEMA_TABLE_NAME);
		dropTable(PEER_TABLE_NAME) ;
		createTable(PEER_SCHEMA_TABLE_NAME);
		createTable(SCHEMA_TABLE_NAME);
		createTable(PEER_TABLE_NAME);
		createTable(MODEL_TABLE_NAME);
		createTable(SCHEMA_PROFILE_TABLE_NAME);
	}
	
	
	/**
	 * Runs a scripted sequence against a freshly initialised repository, printing the tables after
	 * each step; the names with quote characters exercise escaping, and the gamma update returns
	 * false because that peer was never added.
	 */
	private void test()throws Exception{
		
		//initialise repository
		initialiseRepository();
		System.out.println("INITIALISED");
		printRepository();
		
		//add peers
		String p1="alpha",p2="beta";
		String p1u="alpha_url",p2u="beta_url";
		addPeer(p1,p1u);
		System.out.println("ADDED "+p1.toUpperCase());
		printRepository();
		addPeer(p2,p2u);
		System.out.println("ADDED "+p2.toUpperCase());
		printRepository();
		
		//add schema
		String s1="e' \\\\ \\r_s1";
		String s1d="er_s1_description";
		String s2="er_s2";
		addSchema(s1, s1d, "here should be the structure of er_s1");
		System.out.println("ADDED ER_S1");
		printRepository();

		//add peer->schema
		addPeerSchema(s1, p1);
		System.out.println("ADDED "+p1.toUpperCase()+"->ER_S1");
		printRepository();
		addPeerSchema(s2, p2);
		System.out.println("ADDED "+p2.toUpperCase()+"->"+s2.toUpperCase());
		printRepository();
		addPeerSchema(s1, p2);
		System.out.println("ADDED "+p2.toUpperCase()+"->ER_S1");
		printRepository();

		//update peer
		updatePeer(p1,"updated_url_for "+p1);
		System.out.println("UPDATED "+p1.toUpperCase());
		printRepository();

		//update peer
		String p3="gamma";
		String s="'", dq="\"", b = "\\";
		updatePeer(p3,
			b + "  " + s + " " + dq + " " + b + s + b + dq + b + b + s + b + b + dq);
		System.out.println("UPDATED "+p1.toUpperCase());
		printRepository();
		
		//getPeer
		System.out.println(resultString(getPeersImplementing("e' \\\\ \\r_s1")));
	}
	
	/**
	 * The array must follow the peer_info column order (name, url, status, last_update); nothing
	 * is inserted and false is returned when the name already exists.
	 */
	public boolean addPeer(String[] peer) throws SQLException{
		return addUniqueRow(peer,PEER_TABLE_NAME);
	}
	
	/**
	 * Status and last_update start as empty strings until updatePeer fills them.
	 */
	public boolean addPeer(String peerName,String peerURL) throws SQLException{
		return addPeer(new String[]{peerName,peerURL,"",""});
	}

	/**
	 * Inserts a new schema or overwrites the description and structure of the row with the same
	 * name, returning true either way.
	 */
	public boolean addSchema(String sch,String descr,String pSt) throws SQLException{
		String[] schema=new String[]{sch,descr,pSt};
		if(!rowExists(SCHEMA_TABLE_NAME,sch)){
			executeStatement(sqlForInsert(SCHEMA_TABLE_NAME,schema));
		}else{
			// On this path String.valueOf turns a null description or structure into the text
			// "null" before quoting.
			executeStatement(
					"update "+SCHEMA_TABLE_NAME+" set name="+getQuotedAndEscapedValue(sch)+", description="+
					getQuotedAndEscapedValue(String.valueOf(descr))+", structure="+
					getQuotedAndEscapedValue(String.valueOf(pSt))+" where name="+getQuotedAndEscapedValue(sch));
			
			
		}
		return true;
	}
	
	/**
	 * Returns false without writing when either the schema or the peer is not yet registered.
	 */
	public boolean addPeerSchema(String schemaName,String peerName)throws SQLException{
		return addPeerSchema(new String[]{schemaName,peerName});
	}
	
	private boolean addSchema(String[] schema) throws SQLException{
		return addUniqueRow(schema,SCHEMA_TABLE_NAME);
	}
	
	/**
	 * msecs is turned into text and quoted like every other value, so the database has to convert
	 * it for the integer column.
	 */
	public void test_AddDate(String date, String date1, long msecs) throws SQLException{
		String interval=msecs+"";
		String[] testData=new String[]{date,date1,interval};
		executeStatement(sqlForInsert(TEST_TABLE_NAME,testData));
	}
	
	
	public Vector test_GetDate()throws SQLException{
		return executeQuery(sqlForSimpleSelect(TEST_TABLE_NAME, null,null));	
	}
	
	/**
	 * Plain insert with no existence check, so repeated calls with the same name store duplicate
	 * model rows.
	 */
	public boolean addModel(String mName, String des, String pStructure) throws SQLException{
		addRow(new String[]{mName, des, pStructure},MODEL_TABLE_NAME);
		return true;
	}

	/**
	 * Inserts the model or, if the name exists, overwrites its description and structure; always
	 * returns true.
	 */
	public boolean addModel(String mName, String des, String pStructure, String[] schemas) throws SQLException{
		String[] model=new String[]{mName, des, pStructure};
		if(!rowExists(MODEL_TABLE_NAME,mName)){
			executeStatement(sqlForInsert(MODEL_TABLE_NAME,model));
		}else{
			executeStatement(
					"update "+MODEL_TABLE_NAME+" set name="+getQuotedAndEscapedValue(mName)+", description="+
					getQuotedAndEscapedValue(String.valueOf(des))+", structure="+
					getQuotedAndEscapedValue(String.valueOf(pStructure))+" where name="+getQuotedAndEscapedValue(mName));
		}		
		return true;
	}
	


	/**
	 * No duplicate check, so the same peer, schema and model triple can be stored more than once.
	 */
	public void addSchemeProfile(String peerName, String schemaName, String modelName) throws SQLException{		
		addRow(new String[]{peerName,schemaName,modelName},SCHEMA_PROFILE_TABLE_NAME);
	}

	public boolean isModelExist(String modelName) throws SQLException{
		Map condition = new HashMap();
		condition.put("name", modelName);
		return rowExists(MODEL_TABLE_NAME, condition);	
	}

	/**
	 * Both referenced rows must exist; an existing identical link is not inserted again, yet true
	 * is still returned.
	 */
	private boolean addPeerSchema(String[] peerSchema) throws SQLException{
		if(!rowExists(SCHEMA_TABLE_NAME,peerSchema[0])||!rowExists(PEER_TABLE_NAME,peerSchema[1]))
			return false;
		String[] colNames = getColumnNames(PEER_SCHEMA_TABLE_NAME);
		if(!rowExists(PEER_SCHEMA_TABLE_NAME, peerSchema, colNames))
			executeStatement(sqlForInsert(PEER_SCHEMA_TABLE_NAME,peerSchema));
		return true;
	}
	
	/**
	 * Changes only the url; status and last_update keep their values.
	 */
	public boolean updatePeer(String pName, String pURL) throws SQLException{
		if(!rowExists(PEER_TABLE_NAME,pName))
			return false;
		Map condition=new HashMap();
		condition.put("name", pName);
		Map values=new HashMap();
		values.put("url", pURL);
		executeStatement(sqlForUpdateTable(PEER_TABLE_NAME, values, condition));
		return true;
	}
	
	/**
	 * Sets url, status and last_update together, all as quoted text.
	 */
	public boolean updatePeer(String pName, String pURL, String pStatus,String time) throws SQLException{
		if(!rowExists(PEER_TABLE_NAME,pName))
			return false;
		Map condition=new HashMap();
		condition.put("name", pName);
		Map values=new HashMap();
		values.put("url", pURL);
		values.put("status", pStatus);
		values.put("last_update", time);
		executeStatement(sqlForUpdateTable(PEER_TABLE_NAME, values, condition));
		return true;
	}
	
	/**
	 * Returns every column of the schema rows matching the name, normally zero or one row.
	 */
	public Vector getPublicSchema(String name) throws SQLException {
		Map condition = new HashMap();
		condition.put("name",name);
		return executeQuery(sqlForSimpleSelect(SCHEMA_TABLE_NAME,null,condition));
	}

	/**
	 * Each result map holds the single key model_name.
	 */
	public Vector getModelNames(String schemaName)throws SQLException{
		Map condition = new HashMap();
		condition.put("schema_name",schemaName);
		String[] dimensions = new String []{"model_name"};
		return executeQuery(sqlForSimpleSelect(SCHEMA_PROFILE_TABLE_NAME,dimensions,condition));
	} 

	public Vector getModel(String name)throws SQLException{
		Map condition = new HashMap();
		condition.put("name",name);
		return executeQuery(sqlForSimpleSelect(MODEL_TABLE_NAME,null,condition));
		
	}



	/**
	 * Lists a schema once per distinct peer, description, status and time combination, and only
	 * for schemas that have schema_profile rows and whose peer and schema rows both exist; the
	 * alias makes the schema column's label "name".
	 */
	public Vector getPublicSchemas() throws SQLException {
		return executeQuery("select distinct sp.peer_name, sp.schema_name as name, " +
				"psi.description,  pi.status, pi.last_update "+ 
				" from "+SCHEMA_PROFILE_TABLE_NAME+" as sp, "+ SCHEMA_TABLE_NAME+" as psi, "+
				   PEER_TABLE_NAME+" as pi "+		
				" where pi.name=sp.peer_name and psi.name=sp.schema_name");
	}

	/**
	 * Joins peers to their schema links; each result map holds the peer's name and url.
	 */
	public Vector getPeersImplementing(String schemaName) throws SQLException{
		String peerTable=PEER_TABLE_NAME;
		String psTable=PEER_SCHEMA_TABLE_NAME;
		String quotedSchemaName=getQuotedAndEscapedValue(schemaName);
		String selection="select "+peerTable+".name"+" , "+peerTable+".url";
		String from=selection+" from "+peerTable+","+psTable;
		String conditions=
			" where "+psTable+".schema_name="+quotedSchemaName+
			" and "+peerTable+".name="+psTable+".peer_name";
		return executeQuery(from+conditions);	
	}
	
	/**
	 * Mirror of getPeersImplementing: joins schemas to links for one peer and returns schema name
	 * and description.
	 */
	public Vector getSchemasImplementedBy(String peerName) throws SQLException{
		String schemaTable=SCHEMA_TABLE_NAME;
		String psTable=PEER_SCHEMA_TABLE_NAME;
		String quotedPeerName=getQuotedAndEscapedValue(peerName);
		String selection="select "+schemaTable+".name"+" , "+schemaTable+".description";
		String from=selection+" from "+schemaTable+","+psTable;
		String conditions=
			" where "+psTable+".peer_name="+quotedPeerName+
			" and "+schemaTable+".name="+psTable+".schema_name";
		return executeQuery(from+conditions);	
	}
	
	/**
	 * A null or empty dims selects "*"; e.g. table schema_profile, dims {"model_name"}, condition
	 * {schema_name=s} gives "select model_name from schema_profile where schema_name='s'".
	 */
	private String sqlForSimpleSelect(String tableName, Object[] dims, Map conditions){
		String dimension;
		if(dims==null || dims.length==0)
			dimension = "*";
		else
			dimension=getStringFor(dims, ",");
		String condition="";
		if(!(conditions==null||conditions.size()==0))
			condition = " where "+getWhereClause(conditions);
		return "select "+dimension+" from "+tableName+condition;
	}
	
	/**
	 * The less-than and greater-than parts are appended with " and " after the where clause built
	 * from conditions; callers here always pass a non-empty conditions map.
	 */
	private String sqlForSimpleSelect(String tableName, Object[] dims, Map conditions, Map lessThan, Map greaterThan){
		String dimension;
		if(dims==null || dims.length==0)
			dimension = "*";
		else
			dimension=getStringFor(dims, ",");
		String condition="";
		if(!(conditions==null||conditions.size()==0))
			condition = " where "+getWhereClause(conditions);
		String lT = "";
		String gT = "";
		if(lessThan !=null)
			lT =" and "+getWhereClauseWithOperator(lessThan," and ", "<");
		if(greaterThan!=null)
			gT =" and "+getWhereClauseWithOperator(greaterThan," and ", ">");
		return "select "+dimension+" from "+tableName+condition+lT+gT;		
	}

	/**
	 * Both maps produce key='value' pairs, joined by commas in the set part and by " and " in the
	 * where part.
	 */
	private String sqlForUpdateTable(String tName, Map values, Map conditions){
		String setPart=getUpdateClause(values);
		String cond=getWhereClause(conditions);
		return "update "+tName+" set "+setPart+" where "+cond;						
	}
	
	/**
	 * Builds a delete whose where clause is the equality conditions followed by any comparison
	 * clauses.
	 */
	private String sqlForDeletion(String tName, Map conditions, Map lessThan, Map greaterThan){
		String cond=getWhereClause(conditions);
		String lT = "";
		String gT = "";
		if(lessThan!=null)
			lT =" and "+getWhereClauseWithOperator(lessThan," and ", "<");
		if(greaterThan!=null)
			gT =" and "+getWhereClauseWithOperator(greaterThan," and ", ">");
		return "delete from "+tName+" where "+cond+lT+gT;
	}

	/**
	 * With values {status=x}, conditions {status=y} and greaterThan {k=t}, this yields "update T
	 * set status='x' where status='y' and k>'t'".
	 */
	private String sqlForUpdateTable(String tName, Map values, Map conditions, Map lessThan, Map greaterThan){
		String setPart=getUpdateClause(values);
		String cond=getWhereClause(conditions);
		String lT = "";
		String gT = "";
		if(lessThan!=null)
			lT =" and "+getWhereClauseWithOperator(lessThan," and ", "<");
		if(greaterThan!=null)
			gT =" and "+getWhereClauseWithOperator(greaterThan," and ", ">");
		return "update "+tName+" set "+setPart+" where "+cond+lT+gT;						
	}
	
	
	/**
	 * For peer_schema this produces "create table peer_schema(\nschema_name varchar,\npeer_name
	 * varchar\n)", with no comma after the last column.
	 */
	private String sqlForCreateTable(String tableName){
		String[][] schema=(String[][])tables.get(tableName);
		String prolog="create table "+tableName;
		String result=prolog+"(\n";
		for(int i=0;i<schema.length;i++){
			String column=schema[i][0];
			String type=schema[i][1];
			String postfix=i==schema.length-1 ? "" :",";
			result+=column+" "+type+postfix+"\n";
		}
		result+=")";
		return result;
	}
	
	private String sqlForDropTable(String tableName){
		return "drop table "+tableName;
	}
	
	/**
	 * Values must match the table's column list in count and order, e.g. "insert into
	 * peer_info\n(name,url,status,last_update)values\n('alpha','alpha_url','','')".
	 */
	private String sqlForInsert(String tableName,String[] values){
		String intoTable="insert into "+tableName+"\n";
		String[] columns=getColumnNames(tableName);
		String columnsStr=getStringFor(columns,",");
		String columnsList="("+columnsStr+")";
		String columnsandTable=intoTable+columnsList+"values\n";
		// Every value is quoted as a string literal, whatever the column's type.
		String[] valuesArray=getQuotedAndEscapedValues(values);
		String valuesStr=getStringFor(valuesArray, ",");
		String valuesList="("+valuesStr+")";
		String result=columnsandTable+valuesList;
		return result;		
	}
	
	
	private String[] getQuotedAndEscapedValues(String[] values){
		String[] valuesArray=new String[values.length];
		for(int i=0;i<valuesArray.length;i++)
			valuesArray[i]=getQuotedAndEscapedValue(values[i]);
		return valuesArray;
	}
	
	/**
	 * Wraps the escaped text in apostrophes, so "it's" becomes 'it''s'.
	 */
	private String getQuotedAndEscapedValue(String value)  {
		String quotedAndEscapedValue = "";
		String apostrophe = "'";
		value = escapeString(value);
		quotedAndEscapedValue = apostrophe + value + apostrophe;
		return quotedAndEscapedValue;
	}
	
	private boolean isStringType(String type){
		return VARCHAR.equals(type);
	}
	
	private String[] getColumnNames(String tableName){
		return getElement(tableName, 0);
	}
	
	private String[] getColumnTypes(String tableName){
		return getElement(tableName, 1);
	}
	
	/**
	 * index 0 gives the column names and index 1 the type names, in definition order.
	 */
	private String[] getElement(String tableName, int index){
		String[][] schema=(String[][])tables.get(tableName);
		String[] results=new String[schema.length];
		for(int i=0;i<schema.length;i++)
			results[i]=schema[i][index];
		return results;
	}
	
	/**
	 * Joins without a trailing separator, e.g. {"a","b"} with "," gives "a,b"; an empty array
	 * gives "".
	 */
	private String getStringFor(Object[] array,String separator){
		String result="";
		for(int i=0;i<array.length;i++){
			String postfix=i==array.length-1 ? "" :separator;
			result+=array[i]+postfix;
		}
		return result;
	}
	
	/**
	 * Reads the database metadata to check the table exists before dropping, so initialising an
	 * empty database does not fail on a missing table.
	 */
	private void dropTable(String tableName)throws SQLException{
		try(ResultSet rs=dbMetaData.getTables(null, null, tableName, null)){
			if(rs.next()){
				executeStatement(sqlForDropTable(tableName));
				System.out.println("Dropped table "+tableName);
			}
		}
	}
	
	private void createTable(String tableName)throws SQLException{
		dropTable(tableName);
		executeStatement(sqlForCreateTable(tableName));
	}
	
	private String getWhereClause(Map conditions){
		return getEqualities(conditions, " and ");
	}
	
	private String getUpdateClause(Map values){
		return getEqualities(values, ",");
	}
	
	/**
	 * Pairs follow the map's key iteration order; each value goes through toString and then
	 * quoting, e.g. {name=alpha} gives "name='alpha'".
	 */
	private String getEqualities(Map values,String separator){
		Set keys=values.keySet();
		String[] equalities=new String[keys.size()];
		int index=0;
		String quotedAndEscapedValue;
		for(Iterator iter=keys.iterator();iter.hasNext();){
			Object key=iter.next();
			quotedAndEscapedValue=getQuotedAndEscapedValue(values.get(key).toString());
			equalities[index++]=key+"="+quotedAndEscapedValue;
		}
		return getStringFor(equalities, separator);
	}
	
	/**
	 * Keys are pasted in as raw SQL, so a key can be an expression such as "100-last_update"
	 * rather than a column name.
	 */
	private String getWhereClauseWithOperator(Map values,String separator, String operator){
		Set keys=values.keySet();
		String[] equalities=new String[keys.size()];
		int index=0;
		String quotedAndEscapedValue;
		for(Iterator iter=keys.iterator();iter.hasNext();){
			Object key=iter.next();
			quotedAndEscapedValue=getQuotedAndEscapedValue(values.get(key).toString());
			equalities[index++]=key+operator+quotedAndEscapedValue;
		}
		return getStringFor(equalities, separator);
	}
	
	/**
	 * Pairs each value with the column of the same index; columnNames must be at least as long as
	 * rowValues.
	 */
	private boolean rowExists(String tableName,String[] rowValues,String[] columnNames) throws SQLException{
		Map nonKeyConditions=new HashMap();
		for(int i=0;i<rowValues.length;i++)
			nonKeyConditions.put(columnNames[i], rowValues[i]);
		return rowExists(tableName, nonKeyConditions);	
	}
	
	
	/**
	 * Selects the condition columns themselves and reports whether at least one row matched,
	 * reading the shared resultSet right after execution.
	 */
	private boolean rowExists(String tableName, Map nonKeyConditions) throws SQLException{
		executeStatement(sqlForSimpleSelect(tableName,
				nonKeyConditions.keySet().toArray(), 
				nonKeyConditions
				));
		if(resultSet.next()) return true;
		else return false;
	}
	
	private boolean rowExists(String tableName,int rowValue)throws SQLException{
		return rowExists(tableName, String.valueOf(rowValue));
	}
	
	/**
	 * Matches rowValue against the table's first defined column, e.g. name for peer_info, or
	 * schema_name for peer_schema.
	 */
	private boolean rowExists(String tableName,String rowValue)throws SQLException{
		String[][] schema=(String[][])tables.get(tableName);
		String pKeyColumn=schema[0][0];
		return rowExists(tableName, new String[]{rowValue},new String[]{pKeyColumn});
	}
	
	/**
	 * row[0] must be the key value; an existing key makes this return false without changing the
	 * stored row.
	 */
	private boolean addUniqueRow(String[] row,String tableName) throws SQLException{
		if(!rowExists(tableName,row[0])){
			executeStatement(sqlForInsert(tableName,row));
			return true;
		}
		return false;
	}
	
	private void addRow(String[] row,String tableName) throws SQLException{
		executeStatement(sqlForInsert(tableName,row));
	}

	/**
	 * Checks for a row equal on every listed column before inserting, rather than on the key
	 * column only.
	 */
	private boolean addUniqueRowFromNoneKeyColumns(String[] row,String[] columns,String tableName) throws SQLException{
		if(!rowExists(tableName,row,columns)){
			executeStatement(sqlForInsert(tableName,row));
			return true;
		}
		return false;
	}

	/**
	 * getResultSet returns null for updates and deletes, so metaData keeps the previous query's
	 * metadata in that case.
	 */
	private void executeStatement(String sql) throws SQLException{
		statement.execute(sql);
		resultSet=statement.getResultSet();
		if(resultSet!=null)
			metaData=resultSet.getMetaData();
	}

	/**
	 * Runs the SQL and immediately materialises all rows, so later statements on the shared
	 * Statement can't disturb the returned Vector.
	 */
	private Vector executeQuery(String sql) throws SQLException {
		executeStatement(sql);
		return getResultVector();
	}
	
	/**
	 * Recreates the directory tables from scratch using the config file settings.
	 */
	public static void main(String[] args) {
		try{
			getRepository().initialiseRepository();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	//HELPERS
	private Vector getResultVector() throws SQLException {
		// Consumes the shared resultSet to its end, producing one map per row.
		Vector results=new Vector();
		Map row;
		while(resultSet.next()){
			row=getCurrentRow();
			results.add(row);
		}
		return results;
	}

	/**
	 * The LinkedHashMap keeps columns in select order, keyed by column label so aliases such as
	 * "name" in getPublicSchemas apply.
	 */
	private Map getCurrentRow() throws SQLException {
		Map row=new LinkedHashMap();
		Object value;
		for(int i=1;i<=metaData.getColumnCount();i++){
			// Integer-family columns come back as Integer values; every other type, dates and
			// decimals included, comes back as a String.
			switch(metaData.getColumnType(i)){
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.INTEGER:
			case Types.SMALLINT:
			value=resultSet.getInt(i);
			break;
			default:
				value=resultSet.getString(i);
			}
			row.put(metaData.getColumnLabel(i), value);
		}
		return row;
	}
	
	/**
	 * Each query result is fully read into a Vector before the next query runs on the shared
	 * statement.
	 */
	private void printRepository() throws SQLException {
			String pt=PEER_TABLE_NAME;
			String pst=PEER_SCHEMA_TABLE_NAME;
			String st=SCHEMA_TABLE_NAME;
			Vector peers=executeQuery(sqlForSimpleSelect(pt, null, null));
			Vector schemas=executeQuery(sqlForSimpleSelect(st, null, null));
			Vector pss=executeQuery(sqlForSimpleSelect(pst, null, null));
			System.out.println("   ---"+pt+"---");
			System.out.println(resultString(peers));
			System.out.println("   ---"+st+"---");
			System.out.println(resultString(schemas));
			System.out.println("   ---"+pst+"---");
			System.out.println(resultString(pss));
	}

	private String resultString(Vector vec){
		return vec.toString();
	}
	
	/**
	 * Doubles each apostrophe, so O'Hara becomes O''Hara; backslashes and other characters pass
	 * through unchanged.
	 */
	private String escapeString(String stuff){
		// standard SQL literals (as the shipped H2 database reads them) escape only the quote
		stuff = stuff.replaceAll("'", "''");
		return stuff;
	}

	/**
	 * Returns the names of peers with the given status, or null rather than an empty array when no
	 * peer matches.
	 */
	public String[] getPeers(String status) throws SQLException {
		String col = "name";
		String[] peers = null;
		Map condition = new HashMap();
		condition.put("status",status);
		String[] dimensions = new String []{col};
		Vector res = executeQuery(sqlForSimpleSelect(PEER_TABLE_NAME,dimensions,condition));
		if(res!=null){
			if(res.size()>0){
				peers = new String[res.size()];
				int i = 0;
				for(Iterator iter = res.iterator(); iter.hasNext();){
					Map hm = (Map)iter.next();
					String nextpeer = (String)hm.get(col);
					peers[i++] = nextpeer;
				}
			}
		}		
		return peers;
	}

	/**
	 * This method and removePeers lock the repository instance, so they never run at the same time
	 * as each other.
	 */
	public synchronized void updatePeersStatus(String currentStatus, String newStatus, String secs, String time) throws SQLException {
		Map cond = new HashMap();
		cond.put("status", currentStatus);
		Map lt = new HashMap();
		// The key holds the expression secs-last_update; it goes in as greaterThan, so with secs
		// "100" and time "30" the clause reads "100-last_update>'30'", matching peers whose last
		// update is more than time units older than secs.
		lt.put(secs +"-last_update", time);
		Map values = new HashMap();
		values.put("status", newStatus);
		values.put("last_update", secs);
		// Matching peers get the new status and their last_update set to secs.
		executeStatement(sqlForUpdateTable(PEER_TABLE_NAME,values, cond, null, lt));
	}

	/**
	 * Removes peers in the given status whose last update is older than secs minus time, along
	 * with their links and profiles.
	 */
	public synchronized void removePeers(String currentStatus, String secs, String time) throws SQLException {
		String[] dims = new String[]{"name"};
		Map cond = new HashMap();
		cond.put("status", currentStatus);
		Map lt = new HashMap();
		lt.put(secs + " - last_update", time);
		// The names are read before the delete, because once the peer rows are gone they can no
		// longer be found for cleaning the other two tables.
		Vector extra = executeQuery(sqlForSimpleSelect(PEER_TABLE_NAME, dims, cond, null, lt));
		if(extra!=null)
			if(extra.size()>0){
				// The same condition maps are reused, so the delete hits exactly the peers the
				// select returned, unless rows change in between.
				executeStatement(sqlForDeletion(PEER_TABLE_NAME,cond,null, lt));
				deletePeerRows(PEER_SCHEMA_TABLE_NAME, extra);
				deletePeerRows(SCHEMA_PROFILE_TABLE_NAME, extra);
			}
	}

	/**
	 * Builds one placeholder per peer, e.g. three rows give "(?,?,?)"; the caller only calls this
	 * with a non-empty list.
	 */
	private void deletePeerRows(String tableName, Vector peerRows) throws SQLException {
		StringBuffer sb = new StringBuffer("(");
		for(int i = 0; i < peerRows.size(); i++)
			sb.append(i == 0 ? "?" : ",?");
		sb.append(")");
		PreparedStatement ps = connection.prepareStatement(
				"delete from " + tableName + " where peer_name in " + sb.toString());
		try{
			int i = 1;
			for(Iterator iter = peerRows.iterator(); iter.hasNext();){
				Map hm = (Map)iter.next();
				// Each row map comes from the select of the name column, so "name" holds the peer
				// name bound to the next placeholder.
				ps.setString(i++, (String)hm.get("name"));
			}
			ps.executeUpdate();
		}finally{
			ps.close();
		}
	}
}
