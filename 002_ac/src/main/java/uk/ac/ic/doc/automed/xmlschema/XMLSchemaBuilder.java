package uk.ac.ic.doc.automed.xmlschema;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.ComplexType;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Document;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Element;

/**
 * Makes an XSDOM Document of an HDM schema: each node that an edge leaves becomes an element with
 * a complex type, whose children are the nodes its edges reach, and the other nodes string
 * elements. The root element, named after the schema, holds the nodes that no edge reaches. Names
 * drop the 3-character prefix of HDM node names and get the prefix xs.
 */
public class XMLSchemaBuilder {

	private final Schema hdm;

	public XMLSchemaBuilder(Schema hdmSchema) {
		this.hdm = hdmSchema;
	}

	public Document createXSDOM() throws NotFoundException {
		String name = "xs" + hdm.getName().replaceFirst("#.*", "");
		ComplexType rootType = new ComplexType(name + "_t");
		Document doc = new Document(new Element(name, rootType.getType()));
		doc.addRootType(rootType);
		doc.addPI("http://www.w3.org/2001/XMLSchema");
		Map<SchemaObject, Element> elements = new LinkedHashMap<SchemaObject, Element>();
		SchemaObject[] objects = hdm.getSchemaObjects();
		for (SchemaObject o : objects)
			if (o.getConstruct().getName().equals("node"))
				elements.put(o, new Element("xs" + ((String) o.getSchemeDefinition()[0]).substring(3), "xsstring"));
		Set<SchemaObject> reached = new HashSet<SchemaObject>();
		for (SchemaObject o : objects)
			if (o.getConstruct().getName().equals("edge")) {
				SchemaObject[] nodes = o.getReferencedSchemaObjects();
				Element parent = elements.get(nodes[0]);
				if (doc.getRootType(parent.getName() + "_t_type") == null) {
					doc.addRootType(new ComplexType(parent.getName() + "_t"));
					parent.setType(parent.getName() + "_t_type");
				}
				doc.getRootType(parent.getType()).addChild(elements.get(nodes[1]));
				reached.add(nodes[1]);
			}
		for (SchemaObject node : elements.keySet())
			if (!reached.contains(node))
				rootType.addChild(elements.get(node));
		return doc;
	}
}
