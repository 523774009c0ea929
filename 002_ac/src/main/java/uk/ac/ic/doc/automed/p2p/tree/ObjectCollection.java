/*
 * Groups tree objects of one class, keyed by that Class, and writes them as a collection element
 * whose class attribute holds the fully qualified class name.
 */
package uk.ac.ic.doc.automed.p2p.tree;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The objects of the tree of one class, found by their keys.
 */
public class ObjectCollection extends TreeNode {

	public ObjectCollection(Class objectClass) {
		super(objectClass);
	}

	protected boolean isValidChild(TreeNode child) {
		return child instanceof AutoMedObject;
	}

	protected Node getXMLNode(Document doc) {
		Element e = doc.createElement("collection");
		e.setAttribute("class", ((Class) getId()).getName());
		// The cast relies on isValidChild letting addChild accept only AutoMedObject nodes.
		for (Object child : getChildren())
			e.appendChild(((AutoMedObject) child).getXMLNode(doc));
		return e;
	}
}
