package uk.ac.ic.doc.automed.p2p.tree;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import uk.ac.ic.doc.automed.reps.PersistentKey;
import uk.ac.ic.doc.automed.reps.PersistentObject;

/**
 * A value that refers to another object of the tree by its key.
 */
public class Reference extends Value {

	private final PersistentKey key;
	private final PersistentObject realObject;

	/**
	 * @param realObject	the object referred to, or null when it is not in this repository
	 */
	public Reference(PersistentKey key, PersistentObject realObject) {
		super(key.getKeyId());
		this.key = key;
		this.realObject = realObject;
	}

	public Reference(PersistentObject realObject) {
		this(realObject.getKey(), realObject);
	}

	public Class getObjectClass() {
		return key.getObjectClass();
	}

	public PersistentKey getKey() {
		return key;
	}

	public PersistentObject getRealObject() {
		return realObject;
	}

	protected Node getXMLNode(Document doc) {
		Element e = doc.createElement("reference");
		e.setAttribute("class", getObjectClass().getName());
		e.setAttribute("id", key.getKeyId());
		return e;
	}
}
