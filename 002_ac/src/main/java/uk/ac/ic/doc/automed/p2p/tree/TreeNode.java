/*
 * Defines the id-keyed node tree that carries a schema or a model, and the static builders that
 * walk repository objects into it. createTree adds the main object first, then each object it is
 * made of, and calls completeTree last. createObjectNode turns each object into named fields
 * holding Values, value lists, or References that point to other nodes by key; construct schemes
 * get keys built by schemeKey. getXMLDocument writes any node by asking its subclass for an
 * element through getXMLNode.
 */
package uk.ac.ic.doc.automed.p2p.tree;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import uk.ac.ic.doc.automed.p2p.util.XmlHandler;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.ConstructScheme;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.PersistentKey;
import uk.ac.ic.doc.automed.reps.PersistentObject;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * A node of the tree that carries a schema or a model, with the objects it is made of, from one
 * repository to another as XML. Each node has an id that its parent finds it by.
 */
public abstract class TreeNode {

	/**
	 * getChild compares ids with equals, so when two children have equal ids the first one added
	 * is found.
	 */
	private final Object id;
	private final List children = new ArrayList();

	public TreeNode(Object id) {
		this.id = id;
	}

	public Object getId() {
		return id;
	}

	/**
	 * The live list is returned, so callers that add to it skip both isValidChild and the
	 * duplicate check.
	 */
	public List getChildren() {
		return children;
	}

	/**
	 * Returns the child with the given id, or null
	 */
	public TreeNode getChild(Object id) {
		// A linear scan in insertion order.
		for (Object child : getChildren())
			if (((TreeNode) child).getId().equals(id))
				return (TreeNode) child;
		return null;
	}

	public void addChild(TreeNode child) throws AutoMedTreeException {
		// Each subclass decides what it accepts; Root accepts nothing, which is why it adds its
		// two parts through placeChild.
		if (!isValidChild(child))
			throw new AutoMedTreeException(child.getClass().getName() + " cannot be a child of " + getClass().getName());
		placeChild(child);
	}

	/**
	 * Adds the child, unless it is there already
	 */
	protected void placeChild(TreeNode child) {
		// contains uses equals, so a node equal to one already present is dropped without an
		// error.
		if (!children.contains(child))
			children.add(child);
	}

	protected abstract boolean isValidChild(TreeNode child);

	protected abstract Node getXMLNode(Document doc);

	public Document getXMLDocument() {
		// Each call builds a new document from the node's current children.
		Document doc = XmlHandler.newDocument();
		doc.appendChild(getXMLNode(doc));
		return doc;
	}

	/**
	 * Returns the tree of a schema: the schema and its objects
	 */
	public static Root createTree(Schema schema) throws AutoMedTreeException {
		Root root = new Root();
		// The schema goes in as the main object so that its class is recorded among the main
		// classes; its objects follow in getSchemaObjects order.
		root.addMainObject(createObjectNode(schema));
		for (SchemaObject object : schema.getSchemaObjects())
			root.addObject(createObjectNode(object));
		root.completeTree();
		return root;
	}

	/**
	 * Returns the tree of a model: the model, its constructs and their schemes
	 */
	public static Root createTree(Model model) throws AutoMedTreeException {
		Root root = new Root();
		root.addMainObject(createObjectNode(model));
		for (Construct construct : model.getConstructs()) {
			root.addObject(createObjectNode(construct));
			// Each construct is followed by its scheme nodes, whose keys come from schemeKey and
			// not from stored objects.
			for (ConstructScheme scheme : construct.getConstructSchemes())
				root.addObject(createSchemeNode(scheme));
		}
		root.completeTree();
		return root;
	}

	/**
	 * Returns the node of a stored object, with its fields
	 */
	public static AutoMedObject createObjectNode(PersistentObject object) throws AutoMedTreeException {
		AutoMedObject node = new AutoMedObject(object);
		// The types are tested as Schema, SchemaObject, Model, then Construct; any other object
		// gets a node with its key but no fields.
		if (object instanceof Schema) {
			addField(node, "name", new Value(((Schema) object).getName()));
			ValueList objects = new ValueList();
			for (SchemaObject o : ((Schema) object).getSchemaObjects())
				objects.addChild(new Reference(o));
			addField(node, "objects", objects);
		} else if (object instanceof SchemaObject) {
			Construct construct = ((SchemaObject) object).getConstruct();
			addField(node, "construct", new Value(construct.getName()));
			addField(node, "model", new Value(construct.getModel().getName()));
			ValueList values = new ValueList();
			for (Object value : ((SchemaObject) object).getSchemeDefinition())
				values.addChild(value instanceof SchemaObject ? new Reference((SchemaObject) value) : new Value(String.valueOf(value)));
			addField(node, "values", values);
		} else if (object instanceof Model) {
			addField(node, "name", new Value(((Model) object).getName()));
			ValueList constructs = new ValueList();
			for (Construct c : ((Model) object).getConstructs())
				constructs.addChild(new Reference(c));
			addField(node, "constructs", constructs);
		} else if (object instanceof Construct) {
			Construct construct = (Construct) object;
			addField(node, "name", new Value(construct.getName()));
			addField(node, "class", new Value(String.valueOf(construct.getConstructClass())));
			// is_root holds the construct's visibility flag as "true" or "false".
			addField(node, "is_root", new Value(String.valueOf(construct.isVisible())));
			ValueList schemes = new ValueList();
			for (ConstructScheme scheme : construct.getConstructSchemes())
				schemes.addChild(new Reference(schemeKey(scheme), null));
			addField(node, "schemeObjects", schemes);
		}
		return node;
	}

	private static PersistentKey schemeKey(ConstructScheme scheme) {
		// The key joins the construct id and the scheme position with a dot: construct 7 at
		// position 2 gives "7.2".
		return new PersistentKey(ConstructScheme.class, scheme.getCID() + "." + scheme.getPosition());
	}

	private static AutoMedObject createSchemeNode(ConstructScheme scheme) throws AutoMedTreeException {
		AutoMedObject node = new AutoMedObject(schemeKey(scheme));
		// When getRefCID is 0, the arg_ref_id field is left out altogether.
		if (scheme.getRefCID() != 0)
			addField(node, "arg_ref_id", new Value(String.valueOf(scheme.getRefCID())));
		addField(node, "scheme_pos", new Value(String.valueOf(scheme.getPosition())));
		// The kind is written as its int value.
		addField(node, "type", new Value(String.valueOf((int) scheme.getKind())));
		addField(node, "hdm_type", new Value("0"));
		addField(node, "is_key", new Value(String.valueOf(scheme.isKey())));
		addField(node, "lower_bound", new Value(String.valueOf(scheme.getMin())));
		addField(node, "upper_bound", new Value(String.valueOf(scheme.getMax())));
		return node;
	}

	private static void addField(AutoMedObject node, String name, Value value) throws AutoMedTreeException {
		Field field = new Field(name);
		// A fresh Field takes one Value child, so this step passes for any non-null value.
		field.addChild(value);
		node.addChild(field);
	}
}
