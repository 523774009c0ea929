package uk.ac.ic.doc.automed.wrappers;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.Cell;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;
import uk.ac.evmerel.dcs.automed.qproc.StandardFunctionTable;
import uk.ac.evmerel.dcs.automed.xml.XMLConstants;
import uk.ac.evmerel.dcs.automed.xml.wrappers.DOMWrapper;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Protocol;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * A wrapper of an SQL database reached by JDBC. It reads the tables, columns and keys of the
 * database into a stored source schema, in the model of its wrapper factory, and stores with that
 * schema the access method that reaches the database again. The wrapper of a stored source
 * schema, and so its connection to the database, can be had in any later run by getWrapper.
 */
public class AutoMedWrapper {

	private static int debugLevel = 0;
	/** The wrappers of this run, by source schema */
	private static final Map<Schema, AutoMedWrapper> wrappers = new HashMap<Schema, AutoMedWrapper>();

	/** The source schema */
	protected final Schema s;
	/** The URL of the data source */
	protected final String url;
	private final AccessMethod accessMethod;
	private Connection connection;
	/** The key columns of each table whose extent was read, by table */
	private final Map<String, List<String>> keyColumns = new HashMap<String, List<String>>();

	protected AutoMedWrapper(Schema s, AccessMethod accessMethod) {
		this.s = s;
		this.url = accessMethod.getURL();
		this.accessMethod = accessMethod;
	}

	/**
	 * Connects to a database and stores its structure as a new source schema with an access method;
	 * the factory wraps a source that is not a database itself (AutoMedWrapperFactory.newAutoMedWrapper)
	 * @param protocol	the protocol of the access method, or null
	 * @param driver	the class of the JDBC driver
	 * @param url	the JDBC URL of the database
	 * @param sourceSchemaName	the name of the source schema, which must not be stored yet
	 * @param factory	the factory whose model and features the source schema follows
	 * @throws DataSourceException	if the database cannot be reached or read
	 */
	public static AutoMedWrapper selectNewAutoMedWrapper(String user, String password, Protocol protocol,
			String driver, String url, String sourceSchemaName, AutoMedWrapperFactory factory) throws AutoMedException {
		if (P2PWrapper.class.getName().equals(driver))
			return P2PWrapper.selectNewP2PWrapper(user, url, sourceSchemaName);
		AutoMedWrapper made = factory.newAutoMedWrapper(user, password, protocol, driver, url, sourceSchemaName);
		if (made != null) {
			wrappers.put(made.s, made);
			return made;
		}
		if (isWrapperClass(driver))
			return selectNewWrapper(user, password, protocol, driver, url, sourceSchemaName, factory);
		Connection connection = connect(driver, url, user, password);
		Schema s = Schema.createSchema(sourceSchemaName, true);
		AutoMedWrapper wrapper = new AutoMedWrapper(s,
				AccessMethod.createAccessMethod(s, url, protocol, driver, user, password, factory.getFeatures()));
		wrapper.connection = connection;
		wrapper.readSchema(factory);
		wrappers.put(s, wrapper);
		return wrapper;
	}

	/**
	 * Returns the wrapper of a stored source schema, made from the schema's first access method
	 * the first time it is asked for in this run
	 * @throws NotFoundException	if the schema has no access method
	 */
	public static AutoMedWrapper getWrapper(Schema schema) throws NotFoundException {
		AutoMedWrapper wrapper = wrappers.get(schema);
		// a repository made again in the same run gives its ids to other schemas
		if (wrapper == null || !wrapper.getSchema().toString().equals(schema.toString())) {
			AccessMethod[] methods = schema.getAccessMethods();
			if (methods.length == 0)
				throw new NotFoundException("Schema " + schema + " wraps no data source");
			// an XML document stored with the DOM driver is read again by the DOM wrapper
			String driver = XMLConstants.domDriver.equals(methods[0].getDriver()) ? DOMWrapper.class.getName()
					: methods[0].getDriver();
			try {
				wrapper = isWrapperClass(driver) ? newWrapper(driver, schema, methods[0])
						: new AutoMedWrapper(schema, methods[0]);
			} catch (DataSourceException e) {
				throw new NotFoundException("Cannot reach the source of " + schema + ": " + e.getMessage());
			}
			wrappers.put(schema, wrapper);
		}
		return wrapper;
	}

	public static void setDebugLevel(int level) {
		debugLevel = level;
	}

	/**
	 * True when the wrappers' debug level is at least the given level
	 */
	protected static boolean atDebugLevel(int level) {
		return debugLevel >= level;
	}

	/**
	 * Returns the source schema
	 */
	public Schema getSchema() {
		return s;
	}

	public AccessMethod getAccessMethod() {
		return accessMethod;
	}

	/**
	 * Returns the connection to the database, connecting again if it is not open
	 */
	public Connection getConnection() throws DataSourceException {
		try {
			if (connection == null || connection.isClosed())
				connection = connect(accessMethod.getDriver(), url, accessMethod.getUser(), accessMethod.getPassword());
		} catch (SQLException e) {
			throw new DataSourceException("Cannot use the connection to " + url, e);
		}
		return connection;
	}

	private static Connection connect(String driver, String url, String user, String password)
			throws DataSourceException {
		try {
			Class.forName(driver);
			return DriverManager.getConnection(url, user, password);
		} catch (ClassNotFoundException e) {
			throw new DataSourceException("No JDBC driver " + driver, e);
		} catch (SQLException e) {
			throw new DataSourceException("Cannot connect to " + url + " as " + user, e);
		}
	}

	/**
	 * Stores a new schema with the objects of the source schema, linked to it by an ident
	 * transformation
	 */
	public Schema newAutoMedSchema(String name) throws AutoMedException {
		Schema schema = Schema.createSchema(name, true);
		Map<SchemaObject, SchemaObject> copies = new HashMap<SchemaObject, SchemaObject>();
		for (SchemaObject object : s.getSchemaObjects()) {
			Object[] values = object.getSchemeDefinition();
			for (int i = 0; i < values.length; i++)
				if (values[i] instanceof SchemaObject)
					values[i] = copies.get(values[i]);
			copies.put(object, schema.createSchemaObject(object.getConstruct(), values));
		}
		Transformation.createIdentTransformation(s, schema, null, null);
		return schema;
	}

	/**
	 * Runs a query over the source schema: the extent of each of its schemes is read from the
	 * database by an SQL query, and the query is evaluated over those rows. A table's extent is
	 * the tuples of its primary key values (its first column's when it has no primary key), a
	 * column's the tuples of the key values and the column's value; keys have no extent.
	 * @return	the result, a bag
	 */
	public ASG executeIQL(ASG query) throws NotFoundException, DataSourceException {
		ASG result = new ASG(query.root().copy());
		for (Cell scheme : result.listOfSchemes())
			scheme.overwrite(extent(s.getSchemaObject((String) scheme.data())));
		new Evaluator(new StandardFunctionTable()).evaluate(result);
		return result;
	}

	protected Cell extent(SchemaObject object) throws NotFoundException, DataSourceException {
		Object[] definition = object.getSchemeDefinition();
		String construct = object.getConstruct().getName();
		if (!construct.equals("table") && !construct.equals("column"))
			return ASG.emptyQuery().root();
		String table = (String) (construct.equals("table") ? definition[0] : ((SchemaObject) definition[0]).getSchemeDefinition()[0]);
		try {
			List<String> columns = new ArrayList<String>(keyColumns(table));
			if (construct.equals("column"))
				columns.add((String) definition[1]);
			String sql = "select \"" + String.join("\", \"", columns) + "\" from \"" + table + "\"";
			if (atDebugLevel(1))
				System.out.println("Running " + sql + " on " + url);
			ArrayList<Cell> rows = new ArrayList<Cell>();
			try (Statement st = getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
				rows: while (rs.next()) {
					ArrayList<Cell> row = new ArrayList<Cell>();
					for (int i = 1; i <= columns.size(); i++) {
						Object value = rs.getObject(i);
						if (value == null)
							continue rows;
						row.add(new Cell(Cell.constant, value instanceof Number ? ((Number) value).doubleValue() : "'" + value + "'"));
					}
					rows.add(ASG.toASGTuple(row).root());
				}
			}
			return ASG.toASGList(rows).root();
		} catch (SQLException e) {
			throw new DataSourceException("Cannot read the extent of " + object + " from " + url, e);
		}
	}

	/**
	 * Returns the columns of the table's primary key or, when it has none, its first column; each
	 * table's are read from the database once, as every query on its objects needs them
	 */
	private List<String> keyColumns(String table) throws DataSourceException, SQLException {
		List<String> columns = keyColumns.get(table);
		if (columns == null) {
			Map<Integer, String> keys = new TreeMap<Integer, String>();
			DatabaseMetaData md = getConnection().getMetaData();
			String dbSchema = getConnection().getSchema();
			try (ResultSet rs = md.getPrimaryKeys(null, dbSchema, table)) {
				while (rs.next())
					keys.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
			}
			if (keys.isEmpty())
				try (ResultSet rs = md.getColumns(null, dbSchema, table, "%")) {
					rs.next();
					keys.put(1, rs.getString("COLUMN_NAME"));
				}
			columns = new ArrayList<String>(keys.values());
			keyColumns.put(table, columns);
		}
		return columns;
	}

	/**
	 * Stores the tables and columns of the database's current schema in the source schema, and
	 * their primary and foreign keys when the factory's features say so
	 */
	private void readSchema(AutoMedWrapperFactory factory) throws AutoMedException {
		Model model = factory.getAutoMedModel();
		Construct table = model.getConstruct("table");
		Construct column = model.getConstruct("column");
		// the tables by name and the columns by table.column
		Map<String, SchemaObject> objects = new HashMap<String, SchemaObject>();
		List<String> tables = new ArrayList<String>();
		try {
			DatabaseMetaData md = connection.getMetaData();
			String dbSchema = connection.getSchema();
			try (ResultSet rs = md.getTables(null, dbSchema, "%", new String[] {"TABLE"})) {
				while (rs.next())
					tables.add(rs.getString("TABLE_NAME"));
			}
			for (String t : tables) {
				if (atDebugLevel(1))
					System.out.println("Wrapping table " + t + " of " + url);
				SchemaObject tableObject = s.createSchemaObject(table, new Object[] {t});
				objects.put(t, tableObject);
				try (ResultSet rs = md.getColumns(null, dbSchema, t, "%")) {
					while (rs.next()) {
						String c = rs.getString("COLUMN_NAME");
						objects.put(t + "." + c, s.createSchemaObject(column, factory.isFeatureInUse(SQLWrapperFactory.DATA_TYPES)
								? new Object[] {tableObject, c, rs.getString("TYPE_NAME")} : new Object[] {tableObject, c}));
					}
				}
			}
			if (factory.isFeatureInUse(SQLWrapperFactory.PRIMARY_KEYS)) {
				Construct pk = model.getConstruct("primary_key");
				for (String t : tables) {
					String name = null;
					// the key's columns come by column name; KEY_SEQ gives their order in the key
					Map<Integer, SchemaObject> columns = new TreeMap<Integer, SchemaObject>();
					try (ResultSet rs = md.getPrimaryKeys(null, dbSchema, t)) {
						while (rs.next()) {
							name = rs.getString("PK_NAME");
							columns.put(rs.getInt("KEY_SEQ"), objects.get(t + "." + rs.getString("COLUMN_NAME")));
						}
					}
					if (name != null) {
						List<Object> values = new ArrayList<Object>();
						values.add(name);
						values.add(objects.get(t));
						values.addAll(columns.values());
						s.createSchemaObject(pk, values.toArray());
					}
				}
			}
			if (factory.isFeatureInUse(SQLWrapperFactory.FOREIGN_KEYS)) {
				Construct fk = model.getConstruct("foreign_key");
				for (String t : tables) {
					// each key's columns, then the table referred to and its columns, by key name; the
					// rows of one key come in KEY_SEQ order
					Map<String, List<Object>> columns = new LinkedHashMap<String, List<Object>>();
					Map<String, List<Object>> refColumns = new LinkedHashMap<String, List<Object>>();
					try (ResultSet rs = md.getImportedKeys(null, dbSchema, t)) {
						while (rs.next()) {
							String name = rs.getString("FK_NAME");
							String refTable = rs.getString("PKTABLE_NAME");
							if (!columns.containsKey(name)) {
								columns.put(name, new ArrayList<Object>());
								refColumns.put(name, new ArrayList<Object>());
								refColumns.get(name).add(objects.get(refTable));
							}
							columns.get(name).add(objects.get(t + "." + rs.getString("FKCOLUMN_NAME")));
							refColumns.get(name).add(objects.get(refTable + "." + rs.getString("PKCOLUMN_NAME")));
						}
					}
					for (String name : columns.keySet()) {
						List<Object> values = new ArrayList<Object>();
						values.add(name);
						values.add(objects.get(t));
						values.addAll(columns.get(name));
						values.addAll(refColumns.get(name));
						s.createSchemaObject(fk, values.toArray());
					}
				}
			}
		} catch (SQLException e) {
			throw new DataSourceException("Cannot read the structure of " + url, e);
		}
	}

	/** The factory that the wrapper was selected with, in this run */
	protected AutoMedWrapperFactory factory;

	/**
	 * A wrapper not bound to a source, as a factory's newAutoMedWrapper gives
	 */
	protected AutoMedWrapper() {
		this.s = null;
		this.url = null;
		this.accessMethod = null;
	}

	/**
	 * True when the driver names a wrapper class, which reaches the source itself
	 */
	private static boolean isWrapperClass(String driver) {
		try {
			return driver != null && AutoMedWrapper.class.isAssignableFrom(Class.forName(driver));
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Makes a wrapper of the class the driver names, from its (Schema, AccessMethod) constructor
	 */
	private static AutoMedWrapper newWrapper(String driver, Schema s, AccessMethod accessMethod) throws DataSourceException {
		try {
			return (AutoMedWrapper) Class.forName(driver).getConstructor(Schema.class, AccessMethod.class)
					.newInstance(s, accessMethod);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof DataSourceException)
				throw (DataSourceException) e.getCause();
			throw new DataSourceException("Cannot make a wrapper " + driver, e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new DataSourceException("Cannot make a wrapper " + driver, e);
		}
	}

	/**
	 * Stores a new source schema with an access method, and has the factory populate it from the
	 * source that a wrapper of the class the driver names reads
	 */
	private static AutoMedWrapper selectNewWrapper(String user, String password, Protocol protocol,
			String driver, String url, String sourceSchemaName, AutoMedWrapperFactory factory) throws AutoMedException {
		Schema s = Schema.createSchema(sourceSchemaName, true);
		AutoMedWrapper wrapper;
		try {
			wrapper = newWrapper(driver, s,
					AccessMethod.createAccessMethod(s, url, protocol, driver, user, password, factory.getFeatures()));
		} catch (DataSourceException e) {
			s.retract();
			throw e;
		}
		wrapper.factory = factory;
		wrappers.put(s, wrapper);
		factory.populateSchema(wrapper);
		return wrapper;
	}

	/**
	 * Returns the wrapper of this run that has the access method, or null
	 */
	protected static AutoMedWrapper getWrapper(AccessMethod accessMethod) {
		for (AutoMedWrapper wrapper : wrappers.values())
			if (wrapper.accessMethod == accessMethod)
				return wrapper;
		return null;
	}
}
