/*
 * Builds an XSDOM Document from the schema objects of one AutoMed schema. XMLSchemaToXSDOM walks
 * the objects once per construct kind, recording in a map the XSDOM object made for each schema
 * object so that later kinds can look up the ones they refer to. The Document is kept in the field
 * that getDoc returns, so getDoc gives null until XMLSchemaToXSDOM has run.
 */
package uk.ac.ic.doc.automed.xmlschema;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Attribute;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.ComplexType;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Document;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Element;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.XSDOMObject;

/**
 * Makes an XSDOM Document of a schema of the xmlschema model, as XMLSchemaWrapperFactory stores
 * it: a ComplexType for each type, an Element for each element, nested by the complexTypeNests,
 * an Attribute for each attribute, and the keys and keyrefs. The root is the element that no
 * type nests.
 */
public class AutoMedToXSDOM {

	private final Schema schema;
	private Document doc;

	public AutoMedToXSDOM(Schema schema) {
		this.schema = schema;
	}

	public Document getDoc() {
		return doc;
	}

	public Document XMLSchemaToXSDOM() throws NotFoundException {
		Map<SchemaObject, XSDOMObject> made = new HashMap<SchemaObject, XSDOMObject>();
		Set<XSDOMObject> nested = new HashSet<XSDOMObject>();
		doc = new Document(null);
		doc.addPI("http://www.w3.org/2001/XMLSchema");
		SchemaObject[] objects = schema.getSchemaObjects();
		// Construct kinds go in this order because each kind looks up objects made by earlier
		// kinds: elements need their types, attributes and nests need types and elements, and
		// keyrefs need keys.
		for (String construct : new String[] {"type", "element", "attribute", "complexTypeNest", "key", "keyref"})
			for (SchemaObject o : objects) {
				if (!o.getConstruct().getName().equals(construct))
					continue;
				Object[] d = o.getSchemeDefinition();
				if (construct.equals("type")) {
					String name = (String) d[0];
					// A type named xsbook_t_type gives the ComplexType xsbook_t; a name without
					// the _type ending is kept whole.
					ComplexType t = new ComplexType(name.endsWith("_type") ? name.substring(0, name.length() - 5) : name);
					doc.addRootType(t);
					made.put(o, t);
				} else if (construct.equals("element")) {
					// With a type object at position 2, the element takes that ComplexType's type;
					// otherwise it takes the first scheme value of the object at position 1.
					Element e = new Element((String) d[0], d.length > 2 && d[2] instanceof SchemaObject
							? made.get(d[2]).getType() : (String) ((SchemaObject) d[1]).getSchemeDefinition()[0]);
					e.setMaxOccurs(d[d.length - 1].equals("unbounded"));
					made.put(o, e);
				} else if (construct.equals("attribute")) {
					Attribute a = new Attribute((String) d[1], (String) ((SchemaObject) d[2]).getSchemeDefinition()[0]);
					((ComplexType) made.get(d[0])).addChildAttribute(a);
					made.put(o, a);
				} else if (construct.equals("complexTypeNest")) {
					((ComplexType) made.get(d[1])).addChild((Element) made.get(d[2]));
					nested.add(made.get(d[2]));
				} else if (construct.equals("key")) {
					((ComplexType) made.get(d[1])).setPrimaryKey(made.get(d[2]));
					// The key is mapped to its ComplexType, so a keyref that names this key takes
					// that type as its keyref.
					made.put(o, made.get(d[1]));
				} else
					made.get(d[1]).setKeyRef(made.get(d[2]).getType());
			}
		// setRoot is called for every element that no nest added, so when several qualify the last
		// one in schema order becomes the root.
		for (SchemaObject o : objects)
			if (made.get(o) instanceof Element && !nested.contains(made.get(o)))
				doc.setRoot((Element) made.get(o));
		return doc;
	}
}
