package uk.ac.ic.doc.automed.wrappers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.Cell;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Attribute;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.ComplexType;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Document;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Element;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.XSDOMObject;

/**
 * The wrapper of an XML Schema file, or of an XML document, at the access method's URL
 * (file:path). It reads the file into an XSDOM Document, from which XMLSchemaWrapperFactory
 * populates the source schema. Element and attribute names get the prefix xs, as do the built-in
 * types (xsd:string gives xsstring); the complex type of element xsbook is xsbook_t, of type
 * xsbook_t_type. Of an XML document, an element with attributes or child elements has a complex
 * type, the others and the attributes are xsstring. Queries over the source schema of an XML
 * document are evaluated over the document's data.
 */
public class XMLSchemaWrapper extends AutoMedWrapper {

	static final String XSD = "http://www.w3.org/2001/XMLSchema";

	private Document doc;
	private boolean xmlDoc;
	/** The top element of the file, and the elements of an XML document in document order */
	private org.w3c.dom.Element top;
	private final List<org.w3c.dom.Element> elements = new ArrayList<org.w3c.dom.Element>();
	/** The declarations of the named complex types of a schema file */
	private final Map<String, org.w3c.dom.Element> namedTypes = new HashMap<String, org.w3c.dom.Element>();
	/** The complex type of each element name */
	private final Map<String, ComplexType> types = new HashMap<String, ComplexType>();
	private final ArrayList<ComplexType> rootTypes = new ArrayList<ComplexType>();

	public XMLSchemaWrapper() {
	}

	public XMLSchemaWrapper(Schema s, AccessMethod accessMethod) throws DataSourceException {
		super(s, accessMethod);
		read();
	}

	/**
	 * A wrapper of the source schema that the access method of this run belongs to, with the file
	 * that the wrapper of that access method read
	 */
	public XMLSchemaWrapper(AccessMethod accessMethod, String s) throws DataSourceException {
		this((XMLSchemaWrapper) getWrapper(accessMethod));
	}

	private XMLSchemaWrapper(XMLSchemaWrapper read) {
		super(read.s, read.getAccessMethod());
		doc = read.doc;
		xmlDoc = read.xmlDoc;
		top = read.top;
	}

	public Document getDoc() {
		return doc;
	}

	/**
	 * True when the file is an XML document rather than an XML Schema
	 */
	public boolean isXMLDoc() {
		return xmlDoc;
	}

	/**
	 * Stores the XML schema that the factory this wrapper was selected with makes of the source
	 * schema
	 */
	public Schema newAutoMedSchema(String name) throws AutoMedException {
		return ((XMLSchemaWrapperFactory) factory).createAutoMedSchema(this, name);
	}

	/**
	 * Returns the root element of the file
	 */
	org.w3c.dom.Element readFile() throws DataSourceException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().parse(new File(url.replaceFirst("^file:", ""))).getDocumentElement();
		} catch (Exception e) {
			throw new DataSourceException("Cannot read " + url + ": " + e.getMessage(), e);
		}
	}

	private void read() throws DataSourceException {
		top = readFile();
		xmlDoc = !XSD.equals(top.getNamespaceURI());
		if (xmlDoc)
			doc = new Document(fromInstance(top, new Element("xs" + top.getLocalName(), null)), rootTypes);
		else {
			for (org.w3c.dom.Element t : children(top, "complexType"))
				namedTypes.put(t.getAttribute("name"), t);
			List<org.w3c.dom.Element> roots = children(top, "element");
			if (roots.isEmpty())
				throw new DataSourceException(url + " declares no element");
			doc = new Document(fromDeclaration(roots.get(0)), rootTypes);
			for (org.w3c.dom.Element key : descendants(top, "key"))
				keyObject(key).setPrimaryKey(field(key));
			for (org.w3c.dom.Element keyref : descendants(top, "keyref"))
				field(keyref).setKeyRef(keyObject(find(top, "key", keyref.getAttribute("refer"))).getType());
		}
		doc.addPI(XSD);
	}

	/**
	 * Returns the extent of an object of the source schema in the XML document, where each
	 * element with attributes or child elements is known by its number in document order: of an
	 * element, its values (its text or number); of an attribute or a complexTypeNest, the pairs
	 * of the number of an element of the type and the attribute's or nested element's value. Other
	 * objects, and the objects of an XML Schema file, have none.
	 */
	protected Cell extent(SchemaObject object) throws NotFoundException, DataSourceException {
		Object[] d = object.getSchemeDefinition();
		String construct = object.getConstruct().getName();
		String type = d[0] instanceof SchemaObject ? (String) ((SchemaObject) d[0]).getSchemeDefinition()[0] : null;
		ArrayList<Cell> rows = new ArrayList<Cell>();
		if (xmlDoc && elements.isEmpty())
			all(top);
		for (org.w3c.dom.Element e : xmlDoc ? elements : new ArrayList<org.w3c.dom.Element>()) {
			String name = "xs" + e.getLocalName();
			if (construct.equals("element") && name.equals(d[0]))
				rows.add(ASG.toASGTuple(new ArrayList<Cell>(List.of(value(e)))).root());
			else if (construct.equals("attribute") && (name + "_t_type").equals(type) && e.hasAttribute(((String) d[1]).substring(2)))
				rows.add(ASG.toASGTuple(new ArrayList<Cell>(List.of(value(e),
						new Cell(Cell.constant, "'" + e.getAttribute(((String) d[1]).substring(2)) + "'")))).root());
			else if (construct.equals("complexTypeNest") && (name + "_t_type").equals(((SchemaObject) d[1]).getSchemeDefinition()[0]))
				for (org.w3c.dom.Element c : children(e, null))
					if (("xs" + c.getLocalName()).equals(((SchemaObject) d[2]).getSchemeDefinition()[0]))
						rows.add(ASG.toASGTuple(new ArrayList<Cell>(List.of(value(e), value(c)))).root());
		}
		return ASG.toASGList(rows).root();
	}

	private void all(org.w3c.dom.Element e) {
		elements.add(e);
		for (org.w3c.dom.Element c : children(e, null))
			all(c);
	}

	/**
	 * Returns the text of an element with neither attributes nor child elements, or else its number
	 */
	private Cell value(org.w3c.dom.Element e) {
		if (e.getAttributes().getLength() == 0 && children(e, null).isEmpty())
			return new Cell(Cell.constant, "'" + e.getTextContent() + "'");
		return new Cell(Cell.constant, Double.valueOf(elements.indexOf(e) + 1));
	}

	/**
	 * Returns the element that an element declaration declares, with its complex type
	 */
	private Element fromDeclaration(org.w3c.dom.Element e) {
		String name = "xs" + e.getAttribute("name");
		String type = e.getAttribute("type").replaceFirst(".*:", "");
		org.w3c.dom.Element complex = namedTypes.get(type);
		if (complex == null && !children(e, "complexType").isEmpty())
			complex = children(e, "complexType").get(0);
		Element element = new Element(name, complex != null ? complexType(name).getType()
				: "xs" + (type.length() == 0 ? "string" : type));
		if (complex != null) {
			for (org.w3c.dom.Element child : descendants(complex, "element"))
				types.get(name).addChild(fromDeclaration(child));
			for (org.w3c.dom.Element a : descendants(complex, "attribute"))
				types.get(name).addChildAttribute(new Attribute("xs" + a.getAttribute("name"),
						"xs" + a.getAttribute("type").replaceFirst(".*:", "")));
		}
		if (e.hasAttribute("minOccurs"))
			element.setMinOccurs(Integer.parseInt(e.getAttribute("minOccurs")));
		element.setMaxOccurs("unbounded".equals(e.getAttribute("maxOccurs")));
		return element;
	}

	/**
	 * Gives the element of an XML document, and its children and attributes, their types
	 */
	private Element fromInstance(org.w3c.dom.Element e, Element element) {
		if (e.getAttributes().getLength() == 0 && children(e, null).isEmpty()) {
			element.setType("xsstring");
			return element;
		}
		boolean known = types.containsKey(element.getName());
		ComplexType type = complexType(element.getName());
		element.setType(type.getType());
		for (int i = 0; i < e.getAttributes().getLength(); i++) {
			String name = "xs" + e.getAttributes().item(i).getLocalName();
			if (!known && e.getAttributes().item(i).getNamespaceURI() == null)
				type.addChildAttribute(new Attribute(name, "xsstring"));
		}
		for (org.w3c.dom.Element c : children(e, null)) {
			Element child = (Element) named(type.getChildren(), "xs" + c.getLocalName());
			if (child == null) {
				child = new Element("xs" + c.getLocalName(), null);
				type.addChild(child);
			} else if (!known)
				child.setMaxOccurs(true);
			fromInstance(c, child);
		}
		return element;
	}

	/**
	 * Returns the complex type of the element name, made the first time
	 */
	private ComplexType complexType(String elementName) {
		if (!types.containsKey(elementName)) {
			types.put(elementName, new ComplexType(elementName + "_t"));
			rootTypes.add(types.get(elementName));
		}
		return types.get(elementName);
	}

	/**
	 * Returns the complex type of the elements that a key or keyref's selector selects
	 */
	private ComplexType keyObject(org.w3c.dom.Element key) {
		return types.get("xs" + children(key, "selector").get(0).getAttribute("xpath").replaceFirst(".*/", ""));
	}

	/**
	 * Returns the attribute (@name) or child element that a key or keyref's field names
	 */
	private XSDOMObject field(org.w3c.dom.Element key) {
		String xpath = children(key, "field").get(0).getAttribute("xpath");
		ComplexType type = keyObject(key);
		return xpath.startsWith("@") ? named(type.getChildAttributes(), "xs" + xpath.substring(1))
				: named(type.getChildren(), "xs" + xpath);
	}

	private static XSDOMObject named(List<?> objects, String name) {
		for (Object o : objects)
			if (((XSDOMObject) o).getName().equals(name))
				return (XSDOMObject) o;
		return null;
	}

	private static org.w3c.dom.Element find(org.w3c.dom.Element top, String kind, String name) {
		for (org.w3c.dom.Element e : descendants(top, kind))
			if (e.getAttribute("name").equals(name.replaceFirst(".*:", "")))
				return e;
		return null;
	}

	/**
	 * Returns the child elements of the given XML Schema kind, or all with kind null
	 */
	static List<org.w3c.dom.Element> children(org.w3c.dom.Element e, String kind) {
		List<org.w3c.dom.Element> found = new ArrayList<org.w3c.dom.Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof org.w3c.dom.Element && (kind == null || kind.equals(n.getLocalName())))
				found.add((org.w3c.dom.Element) n);
		return found;
	}

	/**
	 * Returns the elements of the given kind below e, not looking inside the elements found nor
	 * inside the declarations of nested elements
	 */
	private static List<org.w3c.dom.Element> descendants(org.w3c.dom.Element e, String kind) {
		List<org.w3c.dom.Element> found = new ArrayList<org.w3c.dom.Element>();
		for (org.w3c.dom.Element c : children(e, null))
			if (kind.equals(c.getLocalName()))
				found.add(c);
			else if (!c.getLocalName().equals("element") || kind.equals("key") || kind.equals("keyref"))
				found.addAll(descendants(c, kind));
		return found;
	}
}
