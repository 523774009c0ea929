package uk.ac.ic.doc.automed.xmlschema.output;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Attribute;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.ComplexType;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Document;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Element;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.XSDOMObject;

/**
 * Writes an XSDOM Document as an XML Schema: the root element, one named complexType for each
 * root type, with its child elements and attributes, and a key and keyref for each primary key
 * and key reference. The xs prefix of names is dropped, and xsstring becomes xsd:string.
 */
public class XMLSchemaOutputter {

	private final String path;

	public XMLSchemaOutputter(String path) {
		this.path = path;
	}

	/**
	 * Returns the file name that an XML document gives as its schema location
	 */
	public String getSchemaLocation() {
		return new File(path).getName();
	}

	public String output(Document doc) {
		StringBuffer b = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		b.append(doc.getPI() != null ? doc.getPI() : "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n");
		Element root = doc.getRoot();
		b.append("  <xsd:element name=\"").append(name(root)).append("\" type=\"").append(type(doc, root.getType())).append("\">\n");
		for (Object o : doc.getRootTypes()) {
			ComplexType t = (ComplexType) o;
			if (t.getPrimaryKey() != null)
				b.append("    <xsd:key name=\"").append(name(t)).append("_pk\">").append(path(doc, t, t.getPrimaryKey())).append("</xsd:key>\n");
			for (XSDOMObject x : members(t))
				if (x.getKeyRef() != null && doc.getRootType(x.getKeyRef()) != null)
					b.append("    <xsd:keyref name=\"").append(name(x)).append("_fk\" refer=\"").append(name(doc.getRootType(x.getKeyRef())))
							.append("_pk\">").append(path(doc, t, x)).append("</xsd:keyref>\n");
		}
		b.append("  </xsd:element>\n");
		for (Object o : doc.getRootTypes()) {
			ComplexType t = (ComplexType) o;
			b.append("  <xsd:complexType name=\"").append(name(t)).append("\">\n    <xsd:sequence>\n");
			for (Object c : t.getChildren()) {
				Element e = (Element) c;
				b.append("      <xsd:element name=\"").append(name(e)).append("\" type=\"").append(type(doc, e.getType())).append('"');
				if (e.getMinOccurs() != 1)
					b.append(" minOccurs=\"").append(e.getMinOccurs()).append('"');
				b.append(e.getMaxOccurs() ? " maxOccurs=\"unbounded\"/>\n" : "/>\n");
			}
			b.append("    </xsd:sequence>\n");
			for (Object a : t.getChildAttributes())
				b.append("    <xsd:attribute name=\"").append(name((Attribute) a)).append("\" type=\"")
						.append(type(doc, ((Attribute) a).getType())).append("\"/>\n");
			b.append("  </xsd:complexType>\n");
		}
		return b.append("</xsd:schema>\n").toString();
	}

	/**
	 * Writes the XML Schema of the document to the file
	 */
	public void output(String path, Document doc) throws IOException {
		try (FileWriter w = new FileWriter(path)) {
			w.write(output(doc));
		}
	}

	private static String name(XSDOMObject x) {
		return x.getName().startsWith("xs") ? x.getName().substring(2) : x.getName();
	}

	/**
	 * Returns the name of the complex type of that type, or the xsd type of a simple type
	 */
	private static String type(Document doc, String type) {
		ComplexType t = type == null ? null : doc.getRootType(type);
		if (t != null)
			return name(t);
		return "xsd:" + (type == null || !type.startsWith("xs") || type.equals("xsoid") ? "string" : type.substring(2));
	}

	private static ArrayList<XSDOMObject> members(ComplexType t) {
		ArrayList<XSDOMObject> members = new ArrayList<XSDOMObject>();
		for (Object o : t.getChildAttributes())
			members.add((XSDOMObject) o);
		for (Object o : t.getChildren())
			members.add((XSDOMObject) o);
		return members;
	}

	/**
	 * Returns the selector of the elements of the type and the field of the member
	 */
	private static String path(Document doc, ComplexType t, XSDOMObject member) {
		String element = null;
		for (Object o : doc.getRootTypes())
			for (Object c : ((ComplexType) o).getChildren())
				if (t.getType().equals(((Element) c).getType()))
					element = name((Element) c);
		return "<xsd:selector xpath=\".//" + (element == null ? name(doc.getRoot()) : element) + "\"/><xsd:field xpath=\""
				+ (member instanceof Attribute ? "@" : "") + name(member) + "\"/>";
	}
}
