package uk.ac.evmerel.dcs.automed.xml.relational;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import uk.ac.evmerel.dcs.automed.xml.XMLConstants;
import uk.ac.evmerel.dcs.automed.xml.wrappers.DOMWrapperFactory;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * Wraps a relational database reached by JDBC as an XMLDSS schema of the xml model: under a
 * generic root element, one element for each table, and in each table's element one element with
 * text for each column. The UIDs are the schema name, the table or column name and its number
 * among the elements of that name (CATH$DOMAIN$1, CATH$CLASS_CODE$2 for the second table with a
 * column CLASS_CODE); tables come in name order and columns in their order in the table.
 */
public class XMLDSSFromRDB {

	private static final String root = "AutoMedGenericRoot";

	private Schema xmldss;

	/**
	 * Stores the XMLDSS schema of the database's tables, which must not be stored yet
	 * @param dbType	the kind of database, as "Oracle" (the JDBC driver and URL reach it)
	 * @param dbName	the name of the database
	 * @param user	the user, who needs no password
	 */
	public XMLDSSFromRDB(String dbType, String dbName, String user, String jdbcDriver, String jdbcUrl,
			String schemaName) throws Exception {
		Model model = new DOMWrapperFactory().getAutoMedModel();
		Class.forName(jdbcDriver);
		try (Connection connection = DriverManager.getConnection(jdbcUrl, user, null)) {
			DatabaseMetaData md = connection.getMetaData();
			xmldss = Schema.createSchema(schemaName, true);
			Map<String, Integer> counts = new HashMap<String, Integer>();
			SchemaObject text = xmldss.createSchemaObject(model.getConstruct(XMLConstants.text), new Object[] {XMLConstants.text});
			SchemaObject rootElement = element(model, root, counts);
			int tableOrder = 0;
			String dbSchema = connection.getSchema();
			try (ResultSet tables = md.getTables(null, dbSchema, "%", new String[] {"TABLE"})) {
				while (tables.next()) {
					SchemaObject table = element(model, tables.getString("TABLE_NAME"), counts);
					nestList(model, ++tableOrder, rootElement, table);
					int columnOrder = 0;
					try (ResultSet columns = md.getColumns(null, dbSchema, tables.getString("TABLE_NAME"), "%")) {
						while (columns.next()) {
							SchemaObject column = element(model, columns.getString("COLUMN_NAME"), counts);
							nestList(model, ++columnOrder, table, column);
							nestList(model, 1, column, text);
						}
					}
				}
			}
		}
	}

	private SchemaObject element(Model model, String name, Map<String, Integer> counts) throws Exception {
		counts.put(name, counts.getOrDefault(name, 0) + 1);
		return xmldss.createSchemaObject(model.getConstruct(XMLConstants.element),
				new Object[] {xmldss.getName() + "$" + name + "$" + counts.get(name)});
	}

	private void nestList(Model model, int order, SchemaObject parent, SchemaObject child) throws Exception {
		xmldss.createSchemaObject(model.getConstruct(XMLConstants.nestList), new Object[] {String.valueOf(order), parent, child});
	}

	public Schema getXMLDSSSchema() {
		return xmldss;
	}

	public void setXMLDSSSchema(Schema xmldss) {
		this.xmldss = xmldss;
	}
}
