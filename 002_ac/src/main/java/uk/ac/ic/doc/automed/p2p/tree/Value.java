package uk.ac.ic.doc.automed.p2p.tree;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A value of a field: its id is the value's text.
 */
public class Value extends TreeNode {

	public Value(String value) {
		super(value);
	}

	protected boolean isValidChild(TreeNode child) {
		return false;
	}

	protected Node getXMLNode(Document doc) {
		Element e = doc.createElement("value");
		e.appendChild(doc.createTextNode(getId().toString()));
		return e;
	}
}
