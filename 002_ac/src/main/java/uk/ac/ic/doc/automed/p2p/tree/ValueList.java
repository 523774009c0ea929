package uk.ac.ic.doc.automed.p2p.tree;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A value made of a list of values, in order; the same value may come more than once.
 */
public class ValueList extends Value {

	public ValueList() {
		super("valuelist");
	}

	protected boolean isValidChild(TreeNode child) {
		return child instanceof Value;
	}

	protected void placeChild(TreeNode child) {
		getChildren().add(child);
	}

	/**
	 * Returns the references among the values, those of inner lists too
	 */
	public List getAllReferences() {
		List refs = new ArrayList();
		for (Object value : getChildren())
			if (value instanceof Reference)
				refs.add(value);
			else if (value instanceof ValueList)
				refs.addAll(((ValueList) value).getAllReferences());
		return refs;
	}

	protected Node getXMLNode(Document doc) {
		Element e = doc.createElement("valuelist");
		for (Object value : getChildren())
			e.appendChild(((Value) value).getXMLNode(doc));
		return e;
	}
}
