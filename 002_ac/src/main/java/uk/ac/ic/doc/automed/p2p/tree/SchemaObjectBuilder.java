package uk.ac.ic.doc.automed.p2p.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * Makes the schema a tree describes, with its objects, in the local repository. The models of its
 * constructs must be there.
 */
public class SchemaObjectBuilder extends ObjectBuilder {

	public SchemaObjectBuilder(Root tree) {
		super(tree);
	}

	/**
	 * Returns the schema, then its objects in order
	 * @param schema	the schema to fill, or null to make a new one named as in the tree
	 */
	public List createAutoMedObjectsFromTree(Schema schema) throws AutoMedTreeException {
		ObjectCollection schemas = tree.getCollectionForClass(Schema.class);
		if (schemas == null || schemas.getChildren().isEmpty())
			throw new AutoMedTreeException("The tree holds no schema");
		AutoMedObject schemaNode = (AutoMedObject) schemas.getChildren().get(0);
		boolean made = schema == null;
		List objects = new ArrayList();
		try {
			if (made)
				schema = Schema.createSchema(schemaNode.getFieldValue("name").getId().toString(), true);
			objects.add(schema);
			Map<String, SchemaObject> byKey = new HashMap<String, SchemaObject>();
			for (Object ref : ((ValueList) schemaNode.getFieldValue("objects")).getChildren()) {
				AutoMedObject node = tree.getAutoMedObject((Reference) ref);
				Construct construct = Model.getModel(node.getFieldValue("model").getId().toString())
						.getConstruct(node.getFieldValue("construct").getId().toString());
				List valueNodes = node.getFieldValue("values").getChildren();
				Object[] values = new Object[valueNodes.size()];
				for (int i = 0; i < values.length; i++) {
					Value v = (Value) valueNodes.get(i);
					values[i] = v instanceof Reference ? byKey.get(((Reference) v).getKey().getKeyId()) : v.getId();
				}
				SchemaObject object = schema.createSchemaObject(construct, values);
				byKey.put(node.getKey().getKeyId(), object);
				objects.add(object);
			}
		} catch (Exception e) {
			if (made && schema != null)
				schema.retract();
			throw new AutoMedTreeException("Cannot make the schema of the tree", e);
		}
		return objects;
	}
}
