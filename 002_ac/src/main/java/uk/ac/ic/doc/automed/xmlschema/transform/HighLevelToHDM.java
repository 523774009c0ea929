package uk.ac.ic.doc.automed.xmlschema.transform;

import java.util.ArrayList;
import java.util.List;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * Transforms the objects of one high-level model in a schema into HDM, step by step: each nodal
 * object (xmlelement, table) becomes a node, named with the prefix HDM (HDMbook for xmlbook), each
 * link-nodal object (xmlatt &lt;&lt;e,a&gt;&gt;, column &lt;&lt;t,c&gt;&gt;) a node a, shared by
 * the objects of that name, and an edge from the node of e or t to it, and each link (xmlnest) an
 * edge. The high-level objects are then deleted, those that others refer to last.
 */
public class HighLevelToHDM {

	private Schema schema;
	private final Construct node, edge;

	public HighLevelToHDM(Schema schema) throws NotFoundException {
		this.schema = schema;
		Model hdm = Model.getModel("hdm");
		node = hdm.getConstruct("node");
		edge = hdm.getConstruct("edge");
	}

	/**
	 * Returns the HDM schema at the end of the pathway
	 * @param modelName	the model whose objects are transformed, as xmlschema or sql_22
	 * @param features	the features of the model's wrapper factory; they do not change the result
	 */
	public Schema TransformToHDM(String modelName, int features) throws AutoMedException {
		int strip = modelName.startsWith("sql") ? 0 : 3;
		List<SchemaObject> objects = new ArrayList<SchemaObject>();
		for (SchemaObject o : schema.getSchemaObjects())
			if (o.getConstruct().getModel().getName().equals(modelName))
				objects.add(o);
		if (objects.isEmpty())
			throw new NotFoundException("Schema " + schema + " has no object of model " + modelName);
		for (SchemaObject o : objects) {
			int kind = o.getConstruct().getConstructClass();
			Object[] names = o.getSchemeNames();
			String query = o.getSchemeNamesString();
			if (kind == 1)
				addNode(node(names[0], strip), query);
			else if (kind == 2) {
				addNode(node(names[1], strip), "[{y}|{x,y}<-" + query + "]");
				addEdge(node(names[0], strip), node(names[1], strip), query);
			} else if (kind == 3)
				addEdge(node(names[1], strip), node(names[2], strip), query);
		}
		for (int left = -1; left != objects.size();) {
			left = objects.size();
			for (SchemaObject o : objects.toArray(new SchemaObject[0]))
				if (schema.getSchemaObject(o).getDependentSchemaObjects().length == 0) {
					schema = schema.applyDeleteTransformation(o, null, null);
					objects.remove(o);
				}
		}
		return schema;
	}

	/**
	 * Returns the name of the HDM node of a high-level name: HDM and the name without the
	 * model's prefix of the given length, as HDMbook for xmlbook
	 */
	private static String node(Object name, int strip) {
		return "HDM" + ((String) name).substring(strip);
	}

	private void addNode(String name, String query) throws AutoMedException {
		if (!schema.containsSchemaObject("<<" + name + ">>"))
			schema = schema.applyAddTransformation(node, new Object[] {name}, query, null);
	}

	private void addEdge(String from, String to, String query) throws AutoMedException {
		if (!schema.containsSchemaObject("<<_," + from + "," + to + ">>"))
			schema = schema.applyAddTransformation(edge, new Object[] {"_", schema.getSchemaObject("<<" + from + ">>"),
					schema.getSchemaObject("<<" + to + ">>")}, query, null);
	}
}
