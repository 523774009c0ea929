/*
 * Builds AutoMed transformation pathways from a source schema. It maps HDM nodes and edges to XML
 * Schema types, elements and nests, and maps HDM to SQL tables, columns and keys. It also rewrites
 * XML Schema keys, key references and nests from one form to another. Each step calls applyAdd,
 * applyDelete or applyContractTransformation on the current Schema, which returns the next Schema.
 * Transformation.getTransformation between two consecutive schemas is then used to fetch the
 * object that the one step added. The public editing methods read and replace the sourceSchema
 * field, so successive calls chain. The HDM conversions append to shared lists that nothing in
 * this class clears.
 */
package uk.ac.ic.doc.automed.xmlschema.transform;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.reps.TypeHierarchy;
import uk.ac.ic.doc.automed.reps.TypeMismatchException;
import uk.ac.ic.doc.automed.wrappers.AutoMedString;
import uk.ac.ic.doc.automed.wrappers.SQLWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.XMLSchemaWrapperFactory;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.XSDOMObject;

/**
 * Creates transformation pathways between HDM and the XML Schema Model
 * (<i>xmlschema</i>).
 */
public class XMLSchemaTransform {
	/**
	 * Prefix put before HDM node names to name XML Schema types and elements, e.g. node book gives
	 * element xsbook and type xsbook_type.
	 */
	static final String prefix = "xs";

	/**
	 * Models looked up in the constructor; xs and sql are created there if they are not yet
	 * stored.
	 */
	private Model xs, hdm, sql;
	/**
	 * Constructs fetched by name once in the constructor. key and keyref serve getKey and
	 * addKeyRef; table, column, pk and fk serve the relational conversion.
	 */
	private Construct type, element, xmlelement, xmlnest, attribute, keyref,
			key, complexTypeNest, xmlSimpleType, node, cons, edge, simpleType,
			table, column, pk, fk;

	/**
	 * Schema that every conversion starts from; the XML Schema editing methods store their result
	 * here so the next call continues from it.
	 */
	private Schema sourceSchema;

	/**
	 * HDM objects gathered from sourceSchema. allSchemaObjects holds every hdm-model object for
	 * the XML conversions; the other three lists are filled by hdmToRelational, sorted by
	 * construct name.
	 */
	private ArrayList allSchemaObjects, allEdgeObjects, allConstraintObjects,
			allNodeObjects;
	/**
	 * Maps each HDM node or edge to the query that gives its extent over the relational schema,
	 * read when those objects are deleted; a later put for the same object replaces the earlier
	 * query.
	 */
	private Hashtable extents;

	/**
	 * Simple type objects that hdmToXMLSchema creates; stringType is passed as the type of every
	 * element it adds.
	 */
	private SchemaObject integerType, stringType;

	/**
	 * Text that isRoot builds for one root node and that hdmToXML prints and then empties.
	 */
	private String xmlOutput = "";

	/** Creates a new tranformer for a source schema. */
	public XMLSchemaTransform(Schema sourceSchema) throws NotFoundException {
		this.sourceSchema = sourceSchema;
		// Load the model
		try {
			// Any failure while checking for or creating the xmlschema model is reported as a
			// NotFoundException that does not carry the original exception.
			if (!Model.exists("xmlschema"))
				new XMLSchemaWrapperFactory().createModel();
		} catch (Exception e) {
			throw new NotFoundException("Unable to find model xmlschema");
		}
		xs = Model.getModel("xmlschema");
		// Loads the schema constructs
		type = xs.getConstruct("type");
		element = xs.getConstruct("element");
		xmlelement = xs.getConstruct("xmlelement");
		xmlnest = xs.getConstruct("xmlnest");
		attribute = xs.getConstruct("attribute");
		keyref = xs.getConstruct("keyref");
		key = xs.getConstruct("key");
		complexTypeNest = xs.getConstruct("complexTypeNest");
		xmlSimpleType = xs.getConstruct("simpleType");

		try {
			// The relational side uses the SQL model built with features set to 22 and creates it
			// on demand in the same way.
			if (!Model.exists("sql_22")) {
				SQLWrapperFactory wf = new SQLWrapperFactory();
				wf.setFeatures(22);
				wf.createAutoMedModel();
			}
		} catch (Exception e) {
			throw new NotFoundException("Unable to find model sql_22");
		}
		sql = Model.getModel("sql_22");
		table = sql.getConstruct("table");
		column = sql.getConstruct("column");
		pk = sql.getConstruct("primary_key");
		fk = sql.getConstruct("foreign_key");

		// Unlike the two models above, hdm is looked up with no creation fallback.
		hdm = Model.getModel("hdm");
		node = hdm.getConstruct("node");
		edge = hdm.getConstruct("edge");
		simpleType = hdm.getConstruct("simpleType");
		allSchemaObjects = new ArrayList();
		allNodeObjects = new ArrayList();
		allEdgeObjects = new ArrayList();
		allConstraintObjects = new ArrayList();
		extents = new Hashtable();
	}

	/** Set the source schema to a new value */
	public void setSchema(Schema sourceSchema) {
		// Only the starting schema changes; the gathered HDM lists and the extents table keep
		// their contents.
		this.sourceSchema = sourceSchema;
	}

	/**
	 * True only for the two simple type names that hdmToXMLSchema adds; a null argument throws
	 * NullPointerException.
	 */
	public static boolean isBaseType(String t) {
		if (t.equals("xsstring"))
			return true;
		if (t.equals("xsinteger"))
			return true;
		return false;
	}

	/**
	 * Adds 'type' construct to XML Schema Schema
	 */
	private Schema addComplexType(Schema s, SchemaObject n)
			throws IntegrityException, TypeMismatchException, NotFoundException {
		// Returns s itself when the type already exists, and callers compare with equals to run
		// per-node work only once; node book gives type xsbook_type with extent <<book>>.
		Schema workingSchema;
		String nodeName = (String) n.getSchemeNames()[0];
		String typeName = prefix + nodeName + "_type";
		if (!s.containsSchemaObject("<<" + typeName + ">>")) {
			// Adds a new type named after the node
			workingSchema = s.applyAddTransformation(type,
					new Object[] { typeName }, "<<" + nodeName + ">>", null);
		} else
			workingSchema = s;
		return workingSchema;
	}

	/**
	 * Uses the add nest transformation to convert a single node in the HDM to
	 * an element in the XML Schema.
	 */
	private Schema addChild(Schema s, SchemaObject parentType, SchemaObject n,
			SchemaObject edgeSchemaObject) throws TypeMismatchException,
			NotFoundException, IntegrityException {
		// These are intermediate schemas in the transformation pathway
		Schema workingSchema = s, tempSchema;
		// Element name is the prefixed node name, e.g. xsbook, and its extent is the node's
		// scheme.
		String nodeName = (String) n.getSchemeNames()[0];
		String elementName = prefix + nodeName;
		String nodeScheme = "<<" + nodeName + ">>";
		// Creates a new element for the node unless it already exists
		if (!workingSchema.containsSchemaObject(elementName)) {
			tempSchema = workingSchema.applyAddTransformation(element,
					new Object[] { elementName, stringType }, nodeScheme, null);
			// Gets the SchemaObject corresponding to the new element
			Transformation trans = Transformation.getTransformation(
					workingSchema, tempSchema);
			SchemaObject newElement = trans.getSchemaObject(tempSchema);
			String edgeScheme = edgeSchemaObject.getSchemeNamesString();
			// Nests the new element under the parent type with an unnamed complexTypeNest whose
			// query is the HDM edge's scheme string.
			workingSchema = tempSchema.applyAddTransformation(complexTypeNest,
					new Object[] { "_", parentType, newElement }, edgeScheme, null);
		}
		return workingSchema;
	}

	// element is the type SchemaObject into which the children of currentNode
	// are nested
	private Schema addChildren(Schema s, SchemaObject currentNode,
			SchemaObject element, ArrayList allSchemaObjects)
			throws TypeMismatchException, IntegrityException,
			NotFoundException {
		// Walks the field allSchemaObjects and adds one child per edge whose first referenced node
		// matches currentNode by scheme string; each addChild result feeds the next call.
		Schema workingSchema, tempSchema;
		tempSchema = s;
		for (int i = 0; i < this.allSchemaObjects.size(); i++) {
			SchemaObject current = (SchemaObject) this.allSchemaObjects.get(i);
			if (current.getConstruct().getName().compareTo("edge") == 0) {
				SchemaObject[] references = current.getReferencedSchemaObjects();
				// references[1] is the edge's other end, which becomes the nested child element.
				if ((currentNode.getSchemeNamesString()).compareTo(references[0]
						.getSchemeNamesString()) == 0) {
					workingSchema = tempSchema;
					tempSchema = this.addChild(workingSchema, element,
							references[1], current);
				}
			}
		}
		return tempSchema;
	}

	/**
	 * Performs the transformation from HDM to XML Schema
	 */
	public Schema hdmToXMLSchema() throws NotFoundException,
			IntegrityException, TypeMismatchException {
		// These are intermediate schemas in the transformation pathway
		Schema workingSchema;
		Transformation trans;
		SchemaObject nested;
		// Store all the Schema Objects in the schema corresponding to HDM
		SchemaObject[] tempObjects = sourceSchema.getSchemaObjects();
		for (int i = 0; i < tempObjects.length; i++) {
			if (tempObjects[i].getConstruct().getModel().getName().equals(
					"hdm"))
				this.allSchemaObjects.add(tempObjects[i]);
		}

		// An empty result, including a source with no HDM objects, stops the conversion before any
		// step is applied.
		if (allSchemaObjects.size() == 0)
			throw new NotFoundException(
					"No constructs from the HDM model were found");

		// Adds the integer constructor to the List
		Schema tempSchema = sourceSchema.applyAddTransformation(xmlSimpleType,
				new Object[] { "xsinteger" }, null, null);
		trans = Transformation.getTransformation(sourceSchema, tempSchema);
		integerType = trans.getSchemaObject(tempSchema);

		workingSchema = tempSchema;

		// Adds the String constructor to the List
		tempSchema = workingSchema.applyAddTransformation(xmlSimpleType,
				new Object[] { "xsstring" }, null, null);
		trans = Transformation.getTransformation(workingSchema, tempSchema);
		stringType = trans.getSchemaObject(tempSchema);

		// Sets this new schema as the working schema
		workingSchema = tempSchema;

		// Each edge names its source node; addComplexType returns the same schema for a node
		// already seen, so a node with several edges gets its type, element and children only
		// once.
		for (int i = 0; i < allSchemaObjects.size(); i++) {
			SchemaObject current = (SchemaObject) allSchemaObjects.get(i);
			if (current.getConstruct().getName().equals("edge")) {
				SchemaObject currentNode = current
						.getReferencedSchemaObjects()[0];

				// Adds a type for the node
				tempSchema = addComplexType(workingSchema, currentNode);
				if (!tempSchema.equals(workingSchema)) {
					trans = Transformation.getTransformation(workingSchema,
							tempSchema);
					nested = trans.getSchemaObject(tempSchema);
					String nodeName = (String) currentNode.getSchemeNames()[0];

					// Adds a new element for the node, typed by 'nested'
					tempSchema = tempSchema.applyAddTransformation(element,
							new Object[] {
									prefix + nodeName,
									stringType,
									nested
							},
							"<<" + nodeName + ">>", null);

					// Converts the children of the node to nested elements
					workingSchema = addChildren(tempSchema, currentNode,
							nested, allSchemaObjects);
				}
			}
		}

		// Marks the resulting schema with the XML colour of the wrapper factory.
		workingSchema
				.setBackgroundColor(XMLSchemaWrapperFactory.XML_COLOUR);
		return workingSchema;
	}

	private boolean isRoot(SchemaObject node) throws AutoMedException {
		SchemaObject[] dependents;
		boolean root = true;

		// dependents are the edge objects that depend on node.
		dependents = node.getDependentSchemaObjects(edge);

		// node is a root when it is the second referenced object of none of those edges.
		for (int i = 0; i < dependents.length; i++)
			if (node.equals(dependents[i].getReferencedSchemaObjects()[1]))
				root = false;

		// For a root, appends the node, the second reference of each dependent edge and a closing
		// line starting with /, one per line; node a with edges to b and c gives a, b, c, /a.
		if (root) {
			xmlOutput = xmlOutput + node.getSchemeNamesString(true) + "\n";
			for (int i = 0; i < dependents.length; i++) {
				xmlOutput = xmlOutput
						+ dependents[i].getReferencedSchemaObjects()[1]
								.getSchemeNamesString(true) + "\n";
			}
			xmlOutput = xmlOutput + "/" + node.getSchemeNamesString(true)
					+ "\n";
		}

		return root;
	}

	public void hdmToXML() throws AutoMedException {
		SchemaObject[] tempObjects;
		SchemaObject current;

		// Appends to the same list as hdmToXMLSchema, so running both on one instance leaves each
		// HDM object in the list twice.
		tempObjects = sourceSchema.getSchemaObjects();
		for (int i = 0; i < tempObjects.length; i++) {
			if (tempObjects[i].getConstruct().getModel().getName().equals(
					"hdm"))
				this.allSchemaObjects.add(tempObjects[i]);
		}

		if (allSchemaObjects.size() == 0)
			throw new NotFoundException(
					"No constructs from the HDM model were found");

		// Only node objects are tested; each root's text is printed and cleared before the next
		// node, and non-root nodes print nothing.
		for (int i = 0; i < allSchemaObjects.size(); i++) {
			current = (SchemaObject) allSchemaObjects.get(i);
			if (current.getConstruct().getName().compareTo("node") == 0) {
				if (isRoot(current)) {
					System.out.println(xmlOutput);
					xmlOutput = "";
				}
			}
		}
	}

	private Schema addTable(Schema s, String table_name)
			throws IntegrityException, TypeMismatchException,
			NotFoundException {
		Schema workingSchema;
		// Returns s unchanged when a table with scheme <<table_name>> exists, which
		// hdmToRelational detects with equals; a new table's extent is its own scheme.
		if (!s.containsSchemaObject("<<" + table_name + ">>")) {
			// Adds a new table with the given name
			workingSchema = s.applyAddTransformation(table,
					new Object[] { table_name }, "<<" + table_name + ">>", null);
		} else
			workingSchema = s;
		return workingSchema;
	}

	private Schema addColumn(Schema s, SchemaObject table,
			SchemaObject hdm_attribute, SchemaObject hdm_edge)
			throws TypeMismatchException, NotFoundException,
			IntegrityException {
		Schema workingSchema;

		AutoMedString dataType_string = null;
		String dataType_sql = null;
		// The SQL type comes from the type hierarchy lookup for the attribute's HDM type name;
		// with no type name or a null lookup result it falls back to anyRelType.
		int midSQL = sql.getMID();
		String dataType_hdm = hdm_attribute.getSchemaObjectTypeName();
		if (dataType_hdm != null) {
			dataType_sql = TypeHierarchy.hdmToHighLevelTypeLookup(midSQL,
					dataType_hdm);
		}
		if (dataType_sql == null) {
			dataType_sql = "anyRelType";
		}
		dataType_string = new AutoMedString(dataType_sql);

		// Generate the name of the column from the attribute node
		String name = (String) hdm_attribute.getSchemeNames()[0];
		// The column is named after the attribute node minus its first HDMPrefixLength characters,
		// so HDMtitle gives title, and takes the HDM edge's scheme as extent.
		String hdm_edge_name = hdm_edge.getSchemeNamesString(true);
		// Need to weed out the HDM prefix
		String column_name = name.substring(
				HDMPrefixLength, name.length());

		workingSchema = s.applyAddTransformation(column, dataType_string,
				new Object[] { table, column_name, dataType_sql },
				hdm_edge_name, "<<" + dataType_sql + ">>");

		Object[] tableNames = table.getSchemeNames();

		String table_scheme_name = "<<" + (String) tableNames[0] + ","
				+ column_name + ">>";

		// Records extents for the later deletions: table book and column title map the edge to
		// <<book,title>> and the attribute node to [{y}|{x,y}<-<<book,title>>], the second
		// component of each pair.
		extents.put(hdm_edge, table_scheme_name);
		extents.put(hdm_attribute, "[{y}|{x,y}<-" + table_scheme_name + "]");

		return workingSchema;
	}

	/**
	 * Length of the HDM prefix stripped from node names, equal to the "HDM".length() used
	 * elsewhere in this class.
	 */
	private int HDMPrefixLength = 3;

	private Schema addColumns(Schema s, SchemaObject currentNode,
			SchemaObject table) throws TypeMismatchException,
			IntegrityException, NotFoundException {
		Schema workingSchema = s;
		// Adds one column per edge whose source node matches currentNode by scheme string, the
		// column being for the edge's target node; each step chains onto the previous schema.
		for (int i = 0; i < allEdgeObjects.size(); i++) {
			SchemaObject hdm_edge = (SchemaObject) allEdgeObjects.get(i);
			hdm_edge.getSchemeNames();
			SchemaObject[] references = hdm_edge.getReferencedSchemaObjects();
			if (currentNode.getSchemeNamesString().equals(
					references[0].getSchemeNamesString())) {
				workingSchema = this.addColumn(workingSchema, table,
						references[1], hdm_edge);
			}
		}
		return workingSchema;
	}

	private Schema addConstraints(Schema s, SchemaObject hdm_constraint)
			throws TypeMismatchException, IntegrityException,
			NotFoundException {
		// Only constraints whose first scheme name is R change the schema; any other constraint
		// returns s, and each R constraint yields one primary key named after its column.
		Schema workingSchema = s;

		int editHDMPrefixLength = "HDM".length();

		Object[] hdm_constraint_name = hdm_constraint.getSchemeNames();

		if (((String) hdm_constraint_name[0]).equals("R")) {

			// The column name is the first entry of the third item of the second scheme name and
			// the table name is the first entry of the third scheme name. Both lose the HDM
			// prefix, e.g. HDMbook gives book, so they match the names used for tables and
			// columns.
			String column_name = (String) ((Object[]) ((Object[]) hdm_constraint_name[1])[2])[0];
			String table_name = (String) ((Object[]) hdm_constraint_name[2])[0];
			table_name = table_name.substring(editHDMPrefixLength,
					table_name.length());
			column_name = column_name.substring(editHDMPrefixLength,
					column_name.length());

			SchemaObject table = workingSchema.getSchemaObject("<<"
					+ table_name + ">>");
			SchemaObject column = workingSchema.getSchemaObject("<<"
					+ table_name + "," + column_name + ">>");

			// Adds a primary key on the column
			workingSchema = workingSchema.applyAddTransformation(pk,
					new Object[] {
							column_name + "_pk",
							table,
							column
					},
					null, null);

		}

		return workingSchema;
	}

	public Schema hdmToRelational() throws AutoMedException {
		// These are intermediate schemas in the transformation pathway
		Schema workingSchema;
		Transformation trans;
		// Sorts the Schema Objects of the source schema by construct
		SchemaObject[] tempObjects = sourceSchema.getSchemaObjects();
		// Sorts by construct name alone, so node, edge and constraint objects of any model are
		// listed; the lists keep objects from earlier calls.
		for (int i = 0; i < tempObjects.length; i++) {
			Construct typeCons = tempObjects[i].getConstruct();
			String typeCons_name = typeCons.getName();
			if (typeCons_name.compareTo("node") == 0)
				this.allNodeObjects.add(tempObjects[i]);
			if (typeCons_name.compareTo("edge") == 0)
				this.allEdgeObjects.add(tempObjects[i]);
			if (typeCons_name.compareTo("constraint") == 0)
				this.allConstraintObjects.add(tempObjects[i]);
		}

		// Works in four phases: tables with columns, primary keys from constraints, link tables
		// between table nodes, then deletion of the HDM objects.
		workingSchema = sourceSchema;

		HashSet keptObjects = new HashSet();
		// Phase 1: each edge's source node becomes a table named without the HDM prefix; addTable
		// returns the same schema for a node already seen, so its columns, one per edge leaving
		// it, are added once.
		for (int i = 0; i < allEdgeObjects.size(); i++) {
			SchemaObject current = (SchemaObject) allEdgeObjects.get(i);
			SchemaObject currentNode = current
					.getReferencedSchemaObjects()[0];
			String nodeName = (String) currentNode.getSchemeNames()[0];
			nodeName = nodeName.substring("HDM".length(), nodeName.length());

			// Adds a table with the name of currentNode
			Schema tempSchema = this.addTable(workingSchema, nodeName);
			if (!tempSchema.equals(workingSchema)) {
				trans = Transformation.getTransformation(workingSchema,
						tempSchema);
				SchemaObject tableSO = trans.getSchemaObject(tempSchema);
				workingSchema = tempSchema;

				// keptObjects records the nodes that became tables, and each such node's extent is
				// the whole table.
				keptObjects.add(currentNode);
				extents.put(currentNode, "<<" + nodeName + ">>");

				workingSchema = addColumns(workingSchema, currentNode, tableSO);
			}
		}

		// Phase 2 runs after all tables and columns exist, since addConstraints looks both up by
		// scheme.
		for (int i = 0; i < allConstraintObjects.size(); i++) {
			SchemaObject hdm_constraint = (SchemaObject) allConstraintObjects
					.get(i);
			workingSchema = addConstraints(workingSchema, hdm_constraint);
		}

		// Phase 3: every edge whose target node also became a table gets a link table as well.
		for (int i = 0; i < allEdgeObjects.size(); i++) {
			SchemaObject currentEdge = (SchemaObject) allEdgeObjects.get(i);
			// edge_names are the scheme names of the edge
			Object[] edge_names = currentEdge.getSchemeNames();

			SchemaObject[] references = currentEdge
					.getReferencedSchemaObjects();
			SchemaObject currentNode = references[1];

			if (keptObjects.contains(currentNode)) {
				SchemaObject linking_table = null;

				// Columns of the link table
				SchemaObject from_column, to_column;

				String from_table_name = (String) references[0]
						.getSchemeNames()[0];
				String to_table_name = (String) references[1]
						.getSchemeNames()[0];

				from_table_name = from_table_name
						.substring(this.HDMPrefixLength, from_table_name
								.length());
				to_table_name = to_table_name.substring(this.HDMPrefixLength,
						to_table_name.length());

				// Unnamed edges get a link table named after both tables
				String link_table_name;
				// An unnamed edge, whose first scheme name is _, gives e.g. bookauthor_link for
				// tables book and author; a named edge uses its own name.
				if (edge_names[0].equals("_")) {
					link_table_name = from_table_name + to_table_name
							+ "_link";
				} else {
					link_table_name = (String) edge_names[0];
				}
				Schema tempSchema = this.addTable(workingSchema,
						link_table_name);
				Transformation link_trans = Transformation
						.getTransformation(workingSchema, tempSchema);
				linking_table = link_trans.getSchemaObject(tempSchema);
				Schema beforeFromColumn = tempSchema;

				// Each addColumn step is bracketed by its before and after schemas so the new
				// column can be fetched. Both calls pass currentEdge, so the edge's extent ends up
				// as the to-column's scheme, and both nodes' entries become projections of the
				// link columns.
				tempSchema = this.addColumn(tempSchema, linking_table,
						references[0], currentEdge);
				link_trans = Transformation.getTransformation(beforeFromColumn,
						tempSchema);
				from_column = link_trans.getSchemaObject(tempSchema);
				Schema beforeToColumn = tempSchema;

				tempSchema = this.addColumn(tempSchema, linking_table,
						references[1], currentEdge);
				link_trans = Transformation.getTransformation(beforeToColumn,
						tempSchema);
				to_column = link_trans.getSchemaObject(tempSchema);
				Schema linkSchema = tempSchema;

				String from_column_name = (String) from_column
						.getSchemeNames()[1];
				// Each link column gets its own primary key named after the column.
				linkSchema = linkSchema.applyAddTransformation(pk,
						new Object[] {
								from_column_name + "_pk",
								linking_table,
								from_column
						},
						null, null);

				String to_column_name = (String) to_column
						.getSchemeNames()[1];
				linkSchema = linkSchema.applyAddTransformation(pk,
						new Object[] {
								to_column_name + "_pk",
								linking_table,
								to_column
						},
						null, null);

				// Links the link table with the from and to tables, adding a
				// primary key column to a table that has none
				SchemaObject from_table_SO = linkSchema
						.getSchemaObject("<<" + from_table_name + ">>");
				// The foreign key needs a key column in the from table: the second reference of
				// its first primary key, or else a new not-null int2 column named after the link
				// table with a primary key.
				SchemaObject[] from_table_PK = from_table_SO
						.getDependentSchemaObjects(pk);
				SchemaObject from_pk = null;
				if (from_table_PK.length > 0) {
					from_pk = from_table_PK[0].getReferencedSchemaObjects()[1];
				} else {
					AutoMedString dataType_string = new AutoMedString(
							"int2");
					Schema keyColumnSchema = linkSchema.applyAddTransformation(
							column, dataType_string, new Object[] {
									from_table_SO, link_table_name,
									"not null" }, "<<" + link_table_name
									+ ">>", null);
					from_pk = keyColumnSchema
							.getSchemaObject("<<" + from_table_name + ","
									+ link_table_name + ">>");
					linkSchema = keyColumnSchema.applyAddTransformation(pk,
							new Object[] { link_table_name + "_pk",
									from_table_SO, from_pk }, null, null);
				}

				// Foreign key from the link table's from-column to that key column; the to side
				// below repeats the same steps for the target table.
				linkSchema = linkSchema.applyAddTransformation(fk,
						new Object[] {
								from_table_name + "_fk",
								linking_table,
								from_column,
								from_table_SO,
								from_pk
						}, null, null);

				SchemaObject to_table_SO = linkSchema
						.getSchemaObject("<<" + to_table_name + ">>");
				SchemaObject to_pk = null;

				SchemaObject[] to_table_PK = to_table_SO
						.getDependentSchemaObjects(pk);
				if (to_table_PK.length > 0) {
					to_pk = to_table_PK[0].getReferencedSchemaObjects()[1];
				} else {
					AutoMedString dataType_string = new AutoMedString(
							"int2");
					Schema keyColumnSchema = linkSchema.applyAddTransformation(
							column, dataType_string, new Object[] {
									to_table_SO, link_table_name, "not null" },
							"<<" + link_table_name + ">>", null);
					to_pk = keyColumnSchema.getSchemaObject("<<" + to_table_name
							+ "," + link_table_name + ">>");
					linkSchema = keyColumnSchema.applyAddTransformation(pk,
							new Object[] { link_table_name + "_pk",
									to_table_SO, to_pk }, null, null);
				}
				linkSchema = linkSchema.applyAddTransformation(fk,
						new Object[] {
								to_table_name + "_fk",
								linking_table,
								to_column,
								to_table_SO,
								to_pk
						}, null, null);

				workingSchema = linkSchema;
			}
		}

		// Phase 4 deletes constraints, then edges, then nodes, so edges go before the nodes they
		// reference. Edges and nodes use the query recorded in extents, and an object with no
		// entry gets null, as Hashtable.get returns for a missing key.
		for (int i = 0; i < allConstraintObjects.size(); i++) {
			SchemaObject current = (SchemaObject) allConstraintObjects.get(i);
			workingSchema = workingSchema.applyDeleteTransformation(current,
					null, null);
		}

		SchemaObject current;
		for (int i = 0; i < allEdgeObjects.size(); i++) {
			current = (SchemaObject) allEdgeObjects.get(i);
			workingSchema = workingSchema.applyDeleteTransformation(current,
					(String) extents.get(current), null);
		}

		for (int i = 0; i < allNodeObjects.size(); i++) {
			current = (SchemaObject) allNodeObjects.get(i);
			workingSchema = workingSchema.applyDeleteTransformation(current,
					(String) extents.get(current), null);
		}

		// Marks the relational result with a translucent blue.
		workingSchema
				.setBackgroundColor(new Color(0.4f, 0.4f, 0.8f, 0.5f));
		return workingSchema;
	}

	/**
	 * Replaces the integer constructor of the type of nodeName with a
	 * constructor named after number, moving the nests and attributes that
	 * used the old constructor onto the new one.
	 */
	Schema updateType(Schema s, String nodeName, String number)
			throws IntegrityException, TypeMismatchException, NotFoundException {
		Schema workingSchema = s;
		// nodeName xsbook and number 7 give old constructor <<xsbook_type,xsinteger_cons>> and new
		// constructor 7_cons.
		String typeName = nodeName + "_type";
		String oldEdge = typeName + "," + "xsinteger" + "_cons";
		String newEdge = number + "_cons";

		SchemaObject old = workingSchema.getSchemaObject("<<" + oldEdge
				+ ">>");

		// The new constructor goes under typeName with its own scheme as extent; being the only
		// step from s, it is what the transformation below returns.
		workingSchema = workingSchema.applyAddTransformation(type, new Object[] {
				typeName, newEdge }, "<<" + newEdge + ">>", null);

		// Gets the new constructor to use in the type
		Transformation trans = Transformation.getTransformation(s, workingSchema);
		SchemaObject newEdgeSO = trans.getSchemaObject(workingSchema);

		Schema tempSchema = workingSchema;
		// The following makes a copy of the schema objects and puts them in an
		// array from which we operate
		SchemaObject[] thisSchemaObjects = tempSchema.getSchemaObjects();
		// Iterates a snapshot taken before the loop, so objects added during it are not visited.
		// Only xmlschema nests and attributes whose scheme includes old are moved, and old is
		// contracted after the loop.
		for (int i = 0; i < thisSchemaObjects.length; i++) {
			// Part 1 searches for complexTypeNest cons that carry old value and
			// replaces them
			if (((thisSchemaObjects[i]).getConstruct().getModel().getName()
					.equals("xmlschema"))
					&& ((thisSchemaObjects[i]).getConstruct().getName()
							.equals("complexTypeNest"))) {
				// The nest is re-added from the new constructor to the same nested object, its
				// second reference, before the old nest is contracted with an empty query.
				if (old.appearsInSchemeOf(thisSchemaObjects[i])) {
					SchemaObject current = thisSchemaObjects[i];
					SchemaObject sourceSchemaObject = current
							.getReferencedSchemaObjects()[1];
					// Adds the nest on the new constructor, then contracts the
					// old nest

					String sourceSchemeString = sourceSchemaObject
							.getSchemeNamesString(true);
					String targetSchemaObjectSchemeNamesString = newEdgeSO
							.getSchemeNamesString();

					// The extent is a comprehension over the scheme <<_, new constructor, nested
					// object>>.
					String nestedTransName = "[{x,y}|{x,y}<-"
							+ "<<_,"
							+ targetSchemaObjectSchemeNamesString
							+ ","
							+ sourceSchemeString + ">>]";

					tempSchema = tempSchema.applyAddTransformation(
							complexTypeNest, new Object[] { "_", newEdgeSO,
									sourceSchemaObject }, nestedTransName, null);
					tempSchema = tempSchema.applyContractTransformation(
							current, "", null);
				}
			} else if (((thisSchemaObjects[i]).getConstruct().getModel()
					.getName().equals("xmlschema"))
					&& ((thisSchemaObjects[i]).getConstruct().getName()
							.equals("attribute"))
					&& (old.appearsInSchemeOf(thisSchemaObjects[i]))) {
				// Part 2 moves attributes of the old constructor to the new one

				SchemaObject current = thisSchemaObjects[i];

				String currentSO_scheme = current
						.getSchemeNamesString(true);
				// The attribute's second scheme name is its name and the first entry of its third
				// is its type; both are kept on the new constructor, with the old attribute's
				// scheme as extent.
				Object[] attributeSchemeNames = current.getSchemeNames();
				String attribute_name = (String) attributeSchemeNames[1];
				String attribute_type = (String) ((Object[]) (attributeSchemeNames[2]))[0];

				tempSchema = tempSchema.applyAddTransformation(attribute,
						new Object[] { newEdgeSO, attribute_name,
								attribute_type }, currentSO_scheme, null);

				tempSchema = tempSchema.applyContractTransformation(
						current, "", null);
			}
		}

		// Contracts the old integer constructor
		workingSchema = tempSchema.applyContractTransformation(old, "", null);

		return workingSchema;
	}

	/**
	 * Returns the name held in the scheme of the key whose first referenced
	 * object is subject, or null if there is none.
	 */
	private String findKey(Schema source, SchemaObject subject) {
		// Checks every object of a construct named key, in any model; the first one whose first
		// reference equals subject decides, and its answer is the second entry of the third scheme
		// name in nested form.
		SchemaObject key = null;

		SchemaObject[] schemaObjects;

		schemaObjects = source.getSchemaObjects();

		for (int i = 0; i < schemaObjects.length; i++) {
			if (schemaObjects[i].getConstruct().getName().equals("key")) {
				key = schemaObjects[i];

				if (subject.equals(key.getReferencedSchemaObjects()[0])) {
					Object[] tempScheme = key.getSchemeNames(true);
					return (String) ((Object[]) tempScheme[2])[1];
				}
			}
		}
		return null;
	}

	/**
	 * Creates a new keyRef between the refObject and the keyObject
	 */
	public Schema addKeyRef(XSDOMObject refObject, XSDOMObject keyObject,
			XSDOMObject keyTypeObject, XSDOMObject refTypeObject)
			throws IntegrityException, TypeMismatchException, NotFoundException {
		SchemaObject tempObject = null;

		// getKey runs first and may rewrite sourceSchema, so every lookup below uses the schema it
		// leaves.
		SchemaObject key = this.getKey(keyObject, keyTypeObject);

		// This is the constraint name
		String keyName = keyObject.getType() + "_cons";
		// keyName is the key type's name plus _cons and becomes the attribute type; fkName names
		// the keyref, e.g. a reference named author gives author_fk.
		String fkName = refObject.getName() + "_fk";

		if (keyName == null)
			keyName = "anyType";

		// refName is the element form of the reference and intName the attribute form under the
		// referencing type's integer constructor; which one is present picks the branch below.
		String refConstraintName = "<<" + refObject.getType() + ","
				+ refObject.getType() + "_cons" + ">>";
		String refName = "<<" + refObject.getName() + "," + refConstraintName
				+ ">>";

		String intConsName = "<<" + refTypeObject.getType() + ","
				+ "xsinteger_cons" + ">>";
		String intName = "<<" + intConsName + "," + refObject.getName() + ","
				+ keyName + ">>";

		SchemaObject refNode;
		Schema workingSchema;
		// Works with the referencing object
		if (sourceSchema.containsSchemaObject(refName)) {
			// Replaces the referencing element by an attribute of the type
			tempObject = sourceSchema.getSchemaObject(intConsName);
			// Element form: adds an attribute carrying the element's extent, then deletes the nest
			// holding the element, then the element, because the nest references it.
			workingSchema = sourceSchema.applyAddTransformation(attribute,
					new Object[] { tempObject, refObject.getName(), keyName },
					refName, null);

			refNode = Transformation.getTransformation(sourceSchema,
					workingSchema).getSchemaObject(workingSchema);

			tempObject = workingSchema.getSchemaObject("<<_," + intConsName
					+ "," + refName + ">>");
			workingSchema = workingSchema
					.applyDeleteTransformation(tempObject, "[{x,y}|{x,y} <- <<_,"
							+ refTypeObject.getType()
							+ ","
							+ refObject.getName() + ">>]", null);

			tempObject = workingSchema.getSchemaObject(refName);
			workingSchema = workingSchema.applyDeleteTransformation(tempObject,
					refName, null);
			sourceSchema = workingSchema;
		} else {
			// Uses the existing attribute
			refNode = sourceSchema.getSchemaObject(intName);
			// Attribute form: the existing attribute is referenced as it stands.
			workingSchema = sourceSchema;
		}

		// The keyref links the reference attribute to the key object returned by getKey.
		workingSchema = workingSchema.applyAddTransformation(keyref,
				new Object[] { fkName, refNode, key }, null, null);

		sourceSchema = workingSchema;
		return sourceSchema;
	}

	/**
	 * Returns the <code>SchemaObject</code> that specifies a key value to a
	 * <code>complexType</code>
	 */
	public SchemaObject getKey(XSDOMObject refObject, XSDOMObject keyTypeObject)
			throws IntegrityException, TypeMismatchException, NotFoundException {
		SchemaObject tempObject = null;
		SchemaObject keyNode = null;
		Schema workingSchema;

		// Generate names for the key
		String typeConstraintName = keyTypeObject.getType() + ","
				+ "xsinteger_cons";
		keyTypeObject.getName();

		String keyTypeName = typeConstraintName;
		String keyRefTypeName = "<<" + keyTypeName + ">>";

		// Example names: refObject id of type T and keyTypeObject of type B give key id_pk, cons
		// T_cons, key type <<B,xsinteger_cons>> and element core <<T,T_cons>>.
		String nodeName = refObject.getName();
		String keyName = nodeName + "_pk";

		String cons = refObject.getType() + "_cons";
		String keyScheme_core = "<<" + refObject.getType() + "," + cons + ">>";
		tempObject = sourceSchema.getSchemaObject(keyScheme_core);
		// Generate alternative scheme names for the key
		String altScheme = refObject.getName() + ","
				+ tempObject.getSchemeNamesString(true);
		// altKeyScheme is the element form of the key value, and key_path below is its attribute
		// form under the key type.
		String altKeyScheme = "<<" + altScheme + ">>";
		String transName;
		SchemaObject keySchemaObject;
		Transformation trans;
		Schema tempSchema;

		SchemaObject refTypeNode = sourceSchema.getSchemaObject(keyRefTypeName);
		String refScheme = refTypeNode.getSchemeNamesString(true);
		String key_path = "<<" + refScheme + "," + nodeName + "," + cons
				+ ">>";

		// An existing attribute form is reused and sourceSchema is left as is; otherwise the
		// element form is turned into that attribute.
		if (sourceSchema.containsSchemaObject(key_path)) {
			keyNode = sourceSchema.getSchemaObject(key_path);
			tempSchema = sourceSchema;
		} else {
			// Adds the key node as an attribute of the key type, then removes
			// the element it was built from
			transName = "[{x,x}|{x}<-" + altKeyScheme + "]";
			// The attribute's extent pairs each value of the element with itself.
			tempSchema = sourceSchema.applyAddTransformation(attribute,
					new Object[] { refTypeNode, refObject.getName(), cons },
					transName, null);
			keyNode = Transformation.getTransformation(sourceSchema, tempSchema)
					.getSchemaObject(tempSchema);

			// Removes the nest between the key type and the element; its extent comes from the
			// nest named after typeConstraintName and refObject's name.
			tempSchema = tempSchema.applyDeleteTransformation(tempSchema
					.getSchemaObject("<<_," + refScheme + "," + altKeyScheme
							+ ">>"),
					"[{x,y}|{x,y} <- <<_," + typeConstraintName + ","
							+ refObject.getName() + ">>]", null);

			// This must come later otherwise the node it is built from gets
			// deleted
			tempObject = tempSchema.getSchemaObject(altKeyScheme);
			tempSchema = tempSchema.applyDeleteTransformation(tempObject,
					altKeyScheme, null);
			sourceSchema = tempSchema;
		}

		String keyNodeScheme = keyNode.getSchemeNamesString(true);

		// Key scheme, e.g. <<id_pk,B,xsinteger_cons,...>> followed by the key node's scheme.
		String keyScheme = "<<" + keyName + "," + keyTypeName + ","
				+ keyNodeScheme + ">>";

		// The key is added only once; a repeat call, such as addKeyRef after addKey, returns the
		// stored key object.
		if (!tempSchema.containsSchemaObject(keyScheme)) {
			workingSchema = tempSchema
					.applyAddTransformation(key, new Object[] { keyName,
							refTypeNode, keyNode },
							null, null);
			trans = Transformation.getTransformation(tempSchema, workingSchema);
			keySchemaObject = trans.getSchemaObject(workingSchema);
		} else {
			workingSchema = tempSchema;
			keySchemaObject = workingSchema.getSchemaObject(keyScheme);
		}

		// The result is stored in sourceSchema, which is how addKey and addKeyRef see the changes,
		// since only the key is returned.
		sourceSchema = workingSchema;
		return keySchemaObject;
	}

	/**
	 * Adds a key to the schema
	 */
	public Schema addKey(XSDOMObject refObject, XSDOMObject keyTypeObject)
			throws IntegrityException, TypeMismatchException, NotFoundException {
		// Calls getKey only for its effect on sourceSchema; when the key and its attribute already
		// exist the schema is returned unchanged.
		this.getKey(refObject, keyTypeObject);

		return sourceSchema;
	}

	public Schema addNestTransform(String parentName, String childName,
			XSDOMObject parentTypeObject, XSDOMObject childTypeObject)
			throws IntegrityException, TypeMismatchException, NotFoundException {
		Schema workingSchema, tempSchema;
		tempSchema = sourceSchema;

		// parent_scheme is the parent element under its type's own constructor, e.g.
		// <<xsshop,<<xsshop_t,xsshop_t_cons>>>>.
		String parent_cons = "<<" + parentTypeObject.getType() + ","
				+ parentTypeObject.getType() + "_cons" + ">>";
		String parent_scheme = "<<" + parentTypeObject.getName() + ","
				+ parent_cons + ">>";

		String child_name = childTypeObject.getType();
		// Names shorter than two characters make the substring below throw
		// StringIndexOutOfBoundsException.
		String child_cons = "<<" + child_name + "," + "xsinteger_cons" + ">>";
		// Strips the "_t" suffix from the child type's name, so "xsbook_t" gives its element
		// "xsbook", as XMLConstraints in XMLSchemaWrapperFactory does
		String child_scheme = "<<"
				+ childTypeObject.getName().substring(
						0,
						childTypeObject.getName().length()
								- "_t".length()) + "," + child_cons + ">>";
		String child_type = childTypeObject.getName() + "," + child_cons;

		// parentCons and childConsScheme are built from the plain name parameters with _type
		// appended, unlike the object-based names above.
		String parentCons = parentName + "_type" + "," + "xsinteger_cons";
		String parentConsScheme = "<<" + parentCons + ">>";

		String childType = childName + "_type";

		String nestedTransName;

		// child_scheme is rewritten only in the else branch; in the if branch the looked-up object
		// is discarded and child_scheme keeps the built text.
		if (tempSchema
				.containsSchemaObject("<<" + child_type + ">>"))
			tempSchema.getSchemaObject("<<" + child_type + ">>");
		else
			// Named as stored, so that the contraction below finds it, not the new element
			child_scheme = tempSchema.getSchemaObject(child_scheme).getSchemeNamesString(true);

		SchemaObject parentConsSO = tempSchema.getSchemaObject(parentConsScheme);
		// Both constructors are fetched before any step. childConsSO becomes the new element's
		// type, and its name is the text between the leading << and the first comma of
		// child_scheme, e.g. xsbook from <<xsbook,...>>.
		SchemaObject childConsSO = tempSchema.getSchemaObject(child_cons);

		// Add new element (no nest yet) that contains a simple type, named as the child's element,
		// as removeNestTransform finds it
		tempSchema = tempSchema.applyAddTransformation(element, new Object[] {
				child_scheme.substring(2, child_scheme.indexOf(',')), childConsSO }, parent_scheme, null);

		// Retrieves the element that was just added
		SchemaObject newNode = Transformation.getTransformation(sourceSchema,
				tempSchema).getSchemaObject(tempSchema);
		// Finishes adding the new element (by acting as nest)
		nestedTransName = "[{x,y}|{x,y} <- " + "<<_," + parentConsScheme + ","
				+ parent_scheme + ">>]";
		// newNode was fetched against sourceSchema with only the element step in between, which
		// holds because sourceSchema is not reassigned until the end; the new nest takes its pairs
		// from the parent's old nest.
		tempSchema = tempSchema.applyAddTransformation(complexTypeNest,
				new Object[] { "_", parentConsSO, newNode }, nestedTransName, null);

		// Deletes the extent for the complex node
		nestedTransName = "<<_," + parentConsScheme + "," + parent_scheme
				+ ">>";
		// The old nest is deleted before parent_scheme because it references that element.
		tempSchema = tempSchema.applyDeleteTransformation(tempSchema
				.getSchemaObject(nestedTransName), "[{x,y}|{x,y} <- "
				+ nestedTransName + "]", null);

		// Deletes the schema object that was nested in the new element
		tempSchema = tempSchema.applyDeleteTransformation(tempSchema
				.getSchemaObject(parent_scheme), "[{x}|{x} <- " + parent_scheme
				+ "]", null);

		// Contracts the old integer value if it exists
		String childConsScheme = "<<" + childType + "," + "xsinteger_cons"
				+ ">>";
		// If the child element is still stored, its nest under the child's integer constructor is
		// contracted first and the element after it, for the same reason.
		if (tempSchema
				.containsSchemaObject(child_scheme)) {
			tempSchema = tempSchema.applyContractTransformation(tempSchema
					.getSchemaObject("<<_,"
							+ childConsScheme + "," + child_scheme + ">>"), "Void",
					null);
			tempSchema = tempSchema.applyContractTransformation(tempSchema
					.getSchemaObject(child_scheme), "Void", null);
		}

		// Makes the workingSchema the newSchema
		workingSchema = tempSchema;

		// Stores the result so later editing calls continue from it.
		sourceSchema = workingSchema;

		return sourceSchema;
	}

	public Schema removeNestTransform(String _childType, String _parentType,
			String _attributeName, String _currentType)
			throws IntegrityException, TypeMismatchException, NotFoundException {
		Schema workingSchema, tempSchema;
		tempSchema = sourceSchema;

		// Type names get _type appended, e.g. xsbook gives xsbook_type; _parentType is used as
		// given.
		String childType = _childType + "_type";
		String currentType = _currentType + "_type";

		SchemaObject parentTypeSO = null, childTypeSO = null, currentTypeSO = null;

		// The new element, named _attributeName, takes its extent from the second component of the
		// existing nest <<_,childType,_parentType>>.
		tempSchema = tempSchema.applyAddTransformation(element,
				new Object[] { _attributeName, "xsinteger_cons" }, "[{y}|{x,y} <- " + "<<_,"
						+ childType + "," + _parentType + ">>]", null);

		// childTypeSO, currentTypeSO and parentTypeSO stay null when their scheme is absent and
		// are passed to the nest steps as they are.
		if (tempSchema.containsSchemaObject("<<" + childType + ">>"))
			childTypeSO = tempSchema.getSchemaObject("<<" + childType + ">>");

		// Only the element step separates sourceSchema from tempSchema, so this yields the new
		// element.
		SchemaObject newNode = Transformation.getTransformation(sourceSchema,
				tempSchema).getSchemaObject(tempSchema);

		// Nests the new element under the child type, taking the pairs of the existing nest as
		// extent.
		tempSchema = tempSchema.applyAddTransformation(complexTypeNest,
				new Object[] { "_", childTypeSO, newNode }, "[{x,y}|{x,y} <- "
						+ "<<_," + childType + "," + _parentType + ">>]", null);

		if (tempSchema.containsSchemaObject("<<" + currentType + ">>"))
			currentTypeSO = tempSchema.getSchemaObject("<<" + currentType + ">>");

		if (tempSchema.containsSchemaObject("<<" + _parentType + ">>"))
			parentTypeSO = tempSchema.getSchemaObject("<<" + _parentType + ">>");

		// A second nest links the current type to the parent type, with the old nest's second
		// components as extent.
		tempSchema = tempSchema.applyAddTransformation(complexTypeNest,
				new Object[] { "_", currentTypeSO, parentTypeSO }, "[{y}|{x,y} <- "
						+ "<<_," + childType + "," + _parentType + ">>]", null);

		String deletePrep = "<<_," + childType + "," + _parentType + ">>";

		// The old nest is deleted only if present, after both new nests have taken their extents
		// from it.
		if (tempSchema.containsSchemaObject(deletePrep)) {
			tempSchema = tempSchema.applyDeleteTransformation(tempSchema
					.getSchemaObject(deletePrep), "[{x,y}|{x,y} <- " + deletePrep + "]",
					null);
		}

		workingSchema = tempSchema;

		// Stores the result so later editing calls continue from it.
		sourceSchema = workingSchema;

		return sourceSchema;
	}

}
