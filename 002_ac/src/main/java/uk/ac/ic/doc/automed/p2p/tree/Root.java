package uk.ac.ic.doc.automed.p2p.tree;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The root of a tree: the classes of its main objects and the collections of all its objects.
 */
public class Root extends TreeNode {

	/** The tag of the tree's XML element */
	public static final String TAG = "AutoMedTree";

	private final MainObjectClasses mainClasses = new MainObjectClasses();
	private final CollectionSet collections = new CollectionSet();

	public Root() {
		super(TAG);
		placeChild(mainClasses);
		placeChild(collections);
	}

	protected boolean isValidChild(TreeNode child) {
		return false;
	}

	public ObjectCollection getCollectionForClass(Class objectClass) {
		return (ObjectCollection) collections.getChild(objectClass);
	}

	public AutoMedObject getAutoMedObject(Reference ref) {
		return collections.getAutoMedObject(ref);
	}

	/**
	 * Adds an object the tree is about, such as its schema or model
	 */
	void addMainObject(AutoMedObject node) {
		mainClasses.addClass(node.getObjectClass());
		addObject(node);
	}

	void addMainClass(Value className) {
		mainClasses.placeChild(className);
	}

	void addObject(AutoMedObject node) {
		collections.addObject(node);
	}

	void completeTree() throws AutoMedTreeException {
		collections.completeTree();
	}

	public Node getXMLNode(Document doc) {
		Element e = doc.createElement(TAG);
		e.appendChild(mainClasses.getXMLNode(doc));
		e.appendChild(collections.getXMLNode(doc));
		return e;
	}
}
