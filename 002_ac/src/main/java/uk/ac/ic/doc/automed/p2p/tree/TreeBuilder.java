/*
 * Rebuilds a Root from XML in the layout that Root.getXMLNode writes: the first child element of
 * the document element lists the main class names, and the second holds one collection per class,
 * each object with its id and fields. References come back with a null real object, known only by
 * class and id. Class names are loaded with Class.forName, so each must be on the classpath.
 */
package uk.ac.ic.doc.automed.p2p.tree;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.ic.doc.automed.reps.PersistentKey;

/**
 * Builds a tree back from the XML document that its getXMLDocument wrote.
 */
public class TreeBuilder {

	private final Document doc;

	public TreeBuilder(Document doc) {
		this.doc = doc;
	}

	public Root buildTree() throws AutoMedTreeException, ClassNotFoundException {
		Root root = new Root();
		// At least two child elements are expected; with fewer, parts.get throws
		// IndexOutOfBoundsException instead of AutoMedTreeException.
		List<Element> parts = getChildren(doc.getDocumentElement());
		for (Element value : getChildren(parts.get(0)))
			root.addMainClass(new Value(value.getTextContent()));
		for (Element collection : getChildren(parts.get(1))) {
			Class objectClass = Class.forName(collection.getAttribute("class"));
			for (Element object : getChildren(collection)) {
				AutoMedObject node = new AutoMedObject(new PersistentKey(objectClass, object.getAttribute("id")));
				for (Element field : getChildren(object)) {
					Field f = new Field(field.getAttribute("name"));
					// Only the first child element of a field is read, matching Field's single
					// value; an empty field element throws IndexOutOfBoundsException.
					f.addChild(getValue(getChildren(field).get(0)));
					node.addChild(f);
				}
				root.addObject(node);
			}
		}
		return root;
	}

	private Value getValue(Element e) throws AutoMedTreeException, ClassNotFoundException {
		if (e.getTagName().equals("reference"))
			return new Reference(new PersistentKey(Class.forName(e.getAttribute("class")), e.getAttribute("id")), null);
		// Any tag other than reference and valuelist is read as a plain value from its text.
		if (!e.getTagName().equals("valuelist"))
			return new Value(e.getTextContent());
		ValueList list = new ValueList();
		// Nested value lists are rebuilt recursively, keeping element order.
		for (Element value : getChildren(e))
			list.addChild(getValue(value));
		return list;
	}

	private static List<Element> getChildren(Element e) {
		return XMLUtilities.getElementChildren(e);
	}
}
