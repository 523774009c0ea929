package uk.ac.evmerel.dcs.automed.xml.wrappers;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * The wrapper of an XML document read whole into a DOM tree. Its XMLDSS tree has one element
 * for all same-named children of an element, with their attributes, and a "text" node where the
 * element has text; the document's elements carry their instance UIDs (AutoMedID).
 */
public class DOMWrapper extends XMLInstanceWrapper {

	/** The document, its elements carrying their instance UIDs */
	private Document inputDoc;

	public DOMWrapper(Schema s, AccessMethod accessMethod) throws Exception {
		super(s, accessMethod);
		connect();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		inputDoc = factory.newDocumentBuilder().parse(url);
		schemaDoc = new DocumentImpl();
		addToSchema(inputDoc.getDocumentElement(), schemaDoc);
		schemaUIDDoc = XMLUtilities.duplicateDOM(schemaDoc);
		assignSchemaUIDs();
		assignInstanceUIDs(s, inputDoc);
	}

	/**
	 * Returns the document, its elements carrying their instance UIDs
	 */
	public Document getInputDoc() {
		return inputDoc;
	}

	/**
	 * Adds an element of the document to the XMLDSS tree under the given node, merged with a
	 * child of the same name there
	 */
	private void addToSchema(Element element, Node schemaParent) {
		Element e = XMLDSSSAX.elementExistsInNodeList(element.getNodeName(), schemaParent.getChildNodes());
		if (e == null)
			e = (Element) schemaParent.appendChild(schemaDoc.createElement(element.getNodeName()));
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			e.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling())
			if (XMLUtilities.isElementNode(c))
				addToSchema((Element) c, e);
			else if (XMLUtilities.isTextNode(c) && c.getNodeValue().trim().length() > 0
					&& (e.getLastChild() == null || !XMLUtilities.isTextNode(e.getLastChild())))
				e.appendChild(schemaDoc.createTextNode("text"));
	}

	List<Instance> instances() {
		List<Instance> instances = new ArrayList<Instance>();
		addInstances(inputDoc.getDocumentElement(), null, instances);
		return instances;
	}

	private void addInstances(Element element, Instance parent, List<Instance> instances) {
		Instance i = new Instance();
		i.uid = element.getAttribute("AutoMedID");
		i.schemaUID = UIDGetSchemaUIDFromInstanceUID(i.uid);
		if (parent != null) {
			i.parentUID = parent.uid;
			i.parentSchemaUID = parent.schemaUID;
		}
		NamedNodeMap attributes = element.getAttributes();
		for (int a = 0; a < attributes.getLength(); a++)
			if (!attributes.item(a).getNodeName().equals("AutoMedID"))
				i.attributes.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
		instances.add(i);
		StringBuilder text = new StringBuilder();
		for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling())
			if (XMLUtilities.isElementNode(c))
				addInstances((Element) c, i, instances);
			else if (XMLUtilities.isTextNode(c))
				text.append(c.getNodeValue());
		if (text.toString().trim().length() > 0)
			i.text = text.toString().trim();
	}
}
