package uk.ac.ic.doc.automed.p2p.tree;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A field of an object: its id is the field name, its one child the value.
 */
public class Field extends TreeNode {

	public Field(String name) {
		super(name);
	}

	public Value getValue() {
		return getChildren().isEmpty() ? null : (Value) getChildren().get(0);
	}

	protected boolean isValidChild(TreeNode child) {
		return child instanceof Value && getChildren().isEmpty();
	}

	protected Node getXMLNode(Document doc) {
		Element e = doc.createElement("field");
		e.setAttribute("name", getId().toString());
		e.appendChild(getValue().getXMLNode(doc));
		return e;
	}
}
