package uk.ac.ic.doc.automed.xmlschema.output;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;
import uk.ac.evmerel.dcs.automed.qproc.FragmentProcessor;
import uk.ac.evmerel.dcs.automed.qproc.QueryReformulator;
import uk.ac.evmerel.dcs.automed.qproc.StandardFunctionTable;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Protocol;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;

 /**
  * Builds CREATE TABLE text, with primary and foreign key constraints, for the sql_22 objects of
  * the output schema. It makes one SQLTable per "table" object.
  */
 public class RelationalOutputter
 {
	 private Schema schema;
	 private ArrayList allSchemaObjects;
	 private Schema sourceSchema;
	 private String modelName;
	 private HashSet createdTables; 
	 private HashMap sqlTables;
	 private Connection con;
	 private boolean xmlDoc;
	 private String url;
	 private String username;
	 private String password;
	 private String dbDriver;
	 private static final String SQL_MODEL_NAME = "sql_22";
	  

	 /**
	  * Uses fixed local connection settings and connects at once. A failed connection is only
	  * printed, so con can stay null.
	  */
	 public RelationalOutputter(Schema sourceSchema,Schema outputSchema, boolean xmlDoc) throws AutoMedException
	 { 
		 createdTables = new HashSet();
		 sqlTables= new HashMap();
 		 this.sourceSchema=sourceSchema;
		 schema=outputSchema;
		 this.xmlDoc = xmlDoc;
		 modelName = SQL_MODEL_NAME;
		 url="jdbc:postgresql://localhost/automedoutput";
		 dbDriver="org.postgresql.Driver";
		 username="automed";
		 password="PASSWORD_PLACEHOLDER";
		 allSchemaObjects=new ArrayList();
		  
		connectToDB();
	}
	 
	public RelationalOutputter(Schema sourceSchema,Schema outputSchema, String dbDriver,boolean xmlDoc,String url, String username,String password) throws AutoMedException
	 { 
		createdTables = new HashSet();
		sqlTables= new HashMap();
		this.sourceSchema=sourceSchema;
		schema=outputSchema;
		this.xmlDoc = xmlDoc;
		modelName = SQL_MODEL_NAME;
		this.url = url;
		this.dbDriver = dbDriver;
		this.username = username;
		this.password= password;
		allSchemaObjects=new ArrayList();

		// The connection is attempted before the access method for the output schema is registered.
		connectToDB();
		//create an access method for the output schema
		AccessMethod.createAccessMethod(outputSchema, url,Protocol.getProtocol("sql_22"), dbDriver,username);
	}
	  
	//builds the create table statements with pks and fks for the output schema
	public String createRelationalTables() throws AutoMedException,Exception
	{
			SQLTable table=null; 
		 	String sqlString=null; 
		 	
		     //get all schema objects of the sql model
			 modelName=SQL_MODEL_NAME;
			 // allSchemaObjects is a field, so a second call appends the same objects again.
			 // sqlTables.put below still keeps one table per name.
			 SchemaObject[] so = schema.getSchemaObjects();
			 for(int i=0;i<so.length;i++)
			 {
				if(so[i].getConstruct().getModel().getName().equals(modelName))
			      allSchemaObjects.add(so[i]);
			 }
			  
			 //create table objects
			 for(int i=0;i<allSchemaObjects.size();i++)
			 {
				SchemaObject schemaObject=(SchemaObject)allSchemaObjects.get(i);
			 
				// A table's name is its first scheme name, and its columns and keys come from its
				// dependent objects.
				if(schemaObject.getConstruct().getName().compareTo("table")==0)
				{ 
					  Object[] schemeNames=schemaObject.getSchemeNames();
				      String tableName=(String)schemeNames[0];
				      SchemaObject[] dependents=schemaObject.getDependentSchemaObjects();
				       
				      table=new SQLTable(tableName); 
				      table=addColumns(dependents,table);
				      sqlTables.put(tableName,table);
				}
				  
			 }
			 
             //now create sql statements 
			 ArrayList tables=new ArrayList();
			 // HashMap values have no defined order, so the reverse walk follows hash order, not
			 // schema order.
			 tables.addAll(sqlTables.values());
			 //execute sql in reverse order
			 for(int i=tables.size()-1;i>-1;i--)
			 {
				SQLTable t=(SQLTable)tables.get(i); 
				executeSQL(t);
			 }
			 
			 // sqlString is not assigned after its declaration, so this returns null.
			 return sqlString;
	    
	}
	
	//input an array of columns to set the column details in a corresponding java object
	private SQLTable addColumns(SchemaObject[] schemaObjects, SQLTable table) throws AutoMedException
	{
 		//go through the objects in the list, extract the information required to create 
		//each column
		Construct construct;
		String schemeName;
		
		Transformation[] trans;
		SchemaObject schemaObject=null;
	 	
 	  	// Dependents that are not column, primary_key or foreign_key are ignored.
 	  	for(int i=0;i<schemaObjects.length;i++)
		{
			SchemaObject[] referenced=null;
			String type=null;
				 
			schemaObject=schemaObjects[i]; 
			construct=schemaObject.getConstruct();
			schemeName=construct.getName();
			
			if(construct.getName().compareTo("column")==0)
			{
				SchemaObject[] dependents=schemaObject.getReferencedSchemaObjects();
				trans=schemaObject.getTransformations();
				
				for(int j=0; j<trans.length;j++)
				{
					trans[j].getConstraint();
				}
				
				 // The column name is the second scheme name.
				 String name=(String)schemaObject.getSchemeNames()[1];
				 // Every column gets the literal text "null" as its nullability.
				 String notNull="null";
				 
				 try
				 {	 
					 // A type that cannot be found falls back to varchar.
					 type=schemaObject.getSchemaObjectTypeName();
				 } catch (NotFoundException nee)
				 { type="varchar";}
				 
			    
				 SQLColumn column=new SQLColumn(name,notNull,type);
				 table.addColumn(column);
			}
			
			//create pks
			else if(construct.getName().compareTo("primary_key")==0)
			{
			  	 referenced=schemaObject.getReferencedSchemaObjects();
			  	 // The key columns follow the table among the referenced objects. Each is added to
			  	 // the table's key, so a composite key, or several primary_key objects, keep all.
			  	 for(int k=1;k<referenced.length;k++)
			  	 {
			  	 String nodalName=(String)referenced[k].getSchemeNames()[1];
		 	 	 table.setPK(nodalName);
			  	 }
			}
			
			else if(construct.getName().compareTo("foreign_key")==0)
			{
				referenced=schemaObject.getReferencedSchemaObjects();
				
				String fk=(String)referenced[1].getSchemeNames()[1];
				// The first referenced object gives the table name and the second gives the
				// column.
				String tableName=(String)referenced[0].getSchemeNames()[0];
				//only keep the fk if it refers to this table
				
				boolean inTable=table.getName().equals(tableName);
			 
					if(inTable)
					 {	
						 // The third referenced object is the table referred to.
						 table.addFK(fk,(String)referenced[2].getSchemeNames()[0]);
					 }
				
				 
				 
			}
			  
		}
 	 
     return table;
	}
	
	
	/**
	 * Example: table t with columns a int4 and b varchar, key a and foreign key b gives "CREATE
	 * TABLE t(\na int4 null,\nb varchar null,\nCONSTRAINT t_pk PRIMARY KEY (a)\n,CONSTRAINT b_fk
	 * FOREIGN KEY (b) REFERENCES u\n);\n" when b refers to table u.
	 */
	private String createSQLStatement(SQLTable table) throws AutoMedException
	{
		 
		 String sqlString="";
		 String fkString="CONSTRAINT ";
		 SQLColumn column=null;
		 
		 sqlString="CREATE TABLE "+table.getName()+"(\n";
		 ArrayList columns=table.getColumns();

		 for(int i=0;i<columns.size();i++)
		 {
			 column=(SQLColumn)columns.get(i);
			 // Each column line ends in ",\n". The branches below either follow it with a
			 // constraint or cut those two characters.
			 sqlString+=column.getName()+" "+column.getType()+" "+column.getNotNull()+",\n";
		 }
		 
		 //add the key constraints
		 if(table.getPK()!=null)
		 {
			sqlString+= "CONSTRAINT " + table.getName()+"_"+ "pk"+ " PRIMARY KEY ";
		 	sqlString+="(";
			String primarykey=table.getPK();
		 	sqlString+=primarykey+")\n";
		 	 
		 	if(table.getFK().size()>0)
		 	{
		 	 
			 	for(int i=0;i<table.getFK().size();i++)
			 	{
			 		String[] fk=(String[])table.getFK().get(i);
			 		
			 		 // The key line has no trailing comma, so each foreign key starts with one.
			 		 sqlString+=","+fkString+fk[0]+"_fk"+" FOREIGN KEY (";
			 		 sqlString+=fk[0]+") REFERENCES ";
			 		 sqlString+=fk[1]+"\n";
			 	}	
			 	 
		 	}
		 }
 
		 else if(table.getFK().size()>0)
		 {
				 for(int i=0;i<table.getFK().size();i++)
				 {
				 	String[] fk=(String[])table.getFK().get(i);
					
				 	
					sqlString+=fkString+fk[0]+"_fk"+" FOREIGN KEY (";
				  
					sqlString+=fk[0]+") REFERENCES ";
				    sqlString+=fk[1]+",\n";
				 	 
				  } 	
				  
				  // Cuts the ",\n" after the last foreign key.
				  sqlString=sqlString.substring(0,sqlString.length()-2);
		 }
		 
		 else
		 {	
				 // Cuts the ",\n" after the last column. With no columns this cuts "(\n" instead.
				 sqlString=sqlString.substring(0,sqlString.length()-2);
		 }
 	 	 
		 sqlString+=");\n";
		 insertValues(columns, table, sqlString);
		 
		 return sqlString;
				
	}

	
	
	/**
	 * The row count comes from the first column's values, so an empty column list throws. Each
	 * INSERT is appended to the text built so far, and a missing or empty value becomes the
	 * 1-based row number.
	 */
	private String insertValues(ArrayList columns, SQLTable table,String sqlString)
	{
		 
		 ArrayList values=((SQLColumn)columns.get(0)).getValues();
		 
		 for(int i=0;i<values.size();i++)
		 {
			 String stmt=sqlString+"INSERT INTO ";
			 stmt+=table.getName()+" VALUES (";
			 
			 for(int j=0;j<columns.size();j++)
			 {
				
				String valueString=null;
			    
			    ArrayList columnValues=((SQLColumn)columns.get(j)).getValues();
			
			    try
			    {    
			    	//no value for this row: use the row number as an artificial key
			    	if(i>columnValues.size()-1)
				    {
			    		 // For example, the third row (i=2) with no value here gets 3.
			    		 valueString=""+(i+1)+"";
				    }
				    else
				    {
				    	valueString=(String)columnValues.get(i);
				    	if(valueString.equals(""))
				    	{	
				    		 valueString=""+(i+1)+"";
				    	}	
				    }
				    
				   
				    stmt+=valueString+",";
			    } catch (Exception e)
			    { System.out.println("Problem getting result"); }
			    
			 }
			 // Drops the comma after the last value.
			 stmt=stmt.substring(0,stmt.length()-1);
		     sqlString=stmt+");\n";
		 } 
		  
		 return sqlString;
	}

	
	 
	private void executeSQL(SQLTable table) throws Exception
	{
	 	Statement statement=null;
	  	String sqlStmt=null;
	  	 
	  	//if table hasnt been created already
		if(!createdTables.contains(table))
		{
			// the tables that its foreign keys refer to are created first
			for(int i=0;i<table.getFK().size();i++)
			{
				SQLTable referred=(SQLTable)sqlTables.get(((String[])table.getFK().get(i))[1]);
				if(referred!=table)
					executeSQL(referred);
			}
	 		// SQLTable does not override equals, so createdTables only skips the same instance,
	 		// not another table with the same name.
	 		sqlStmt=createSQLStatement(table);
	 		System.out.println(sqlStmt);
	    	statement = con.createStatement();
	    	statement.executeUpdate(sqlStmt);
			statement.close();

		 	createdTables.add(table);
		}
	}
	
	    
	/**
	 * getColumns and getFK return the live lists, so changes made by callers change the table.
	 */
	class SQLTable
	{
		String tableName;
		ArrayList columns;
		String pk=null; //each fk is: column name, referenced table
		ArrayList fk;
		
		public SQLTable(String s)
		{
			tableName=s;
			  
			columns=new ArrayList();
			fk= new ArrayList();
		}
		
		public void addColumn(SQLColumn c)
		{
			 columns.add(c);
		}
		
		public String getName()
		{
			return tableName;
		}
		
		public ArrayList getColumns()
		{
			return columns;
		}
		
		public void setPK(String s)
		{
			pk=pk==null?s:pk+","+s;
			  
		}
		
		public String getPK()
		{
			return pk;
		}
		
		
		public void addFK(String name, String table)
		{
			 
			String[] fkArr=new String[2];
			fkArr[0]=name;
			fkArr[1]=table;
			fk.add(fkArr);
			 
		}
		
		public ArrayList getFK()
		{
			return fk;
		}
	}
	
	class SQLColumn
	{
		String name;
		String notNull;
		String type;
		ArrayList values;
		
		public SQLColumn(String name, String notNull, String type)
		{
			this.name=name;
			this.notNull=notNull;
			 
			// map the generic relational type to int4
			if(type.equals("anyRelType"))
			  this.type="int4";
			else
				this.type=type;
			
			values=new ArrayList();
		}
		
		/**
		 * Drops the first and last characters, splits on commas and reads tokens in pairs. It
		 * keeps the second token of each pair minus its last two characters, e.g.
		 * "[k1,v1xx,k2,v2xx]" gives v1 and v2. A lone last token is dropped, and input shorter
		 * than two characters makes substring throw.
		 */
		public void setValues(String valuesString)
		{
			StringTokenizer tokens=null;
			String s=null;
			valuesString=valuesString.substring(1, valuesString.length()-1);
			tokens=new StringTokenizer(valuesString,",");
			while(tokens.hasMoreTokens())
			{
				s=tokens.nextToken();
				
				if(tokens.hasMoreTokens())
				{
					s=tokens.nextToken();
 					s=s.substring(0, s.length()-2);
				 	 
 					
					// Quotes are added only when the type is exactly varchar.
					if(type.equals("varchar"))
						 s="\'"+s+"\'";
					values.add(s);
				 }
				
			}
			 
		}
		
		public ArrayList getValues()
		{
			return values;
		}

		public String getName() {
			return name;
		}

		public String getNotNull() {
			return notNull;
		}

		public String getType() {
			return type;
		}
		
		
	}
	
	/**
	 * Reformulates the query against sourceSchema, then processes and evaluates the same ASG. Any
	 * exception is printed and the ASG is returned as far as it got, or null if it failed before
	 * the ASG was built.
	 */
	private ASG querySourceSchema(String query)
	{
	 	ASG asg=null;
		
		try {

			 Schema[] sources=new Schema[1];
			 sources[0]=sourceSchema;
			 
			//get result using query
			QueryReformulator qr = new QueryReformulator(schema,sources);
			FragmentProcessor fp = new FragmentProcessor();
			StandardFunctionTable sft = new StandardFunctionTable();
			Evaluator ev = new Evaluator(sft);

			
			//create tree structure
		  	asg = new ASG(query);

		   	qr.reformulate(asg);
 
		   	fp.process(asg);
 		   	ev.evaluate(asg);
 		   
 		} 
		catch(Exception ex)
		{ ex.printStackTrace();}
		
	  	return asg;
	 	
	}
	
	
	
	public void connectToDB()
	{
 	    // Failures are printed to standard error, not thrown, so con keeps its previous value.
 	    try {

	    	    	//load the driver
	    	    	Class.forName(dbDriver);

					con = DriverManager.getConnection(this.url, this.username, this.password);
		    
			    	DatabaseMetaData meta = con.getMetaData();
			 
			    	System.out.println("Connection to " + meta.getDatabaseProductName() + " " + meta.getDatabaseProductVersion() + meta.getURL() + " successful.\n");
 	    	
 	    } catch (Exception e) { System.err.println("Exception: " + e.getMessage());}
	}
}
