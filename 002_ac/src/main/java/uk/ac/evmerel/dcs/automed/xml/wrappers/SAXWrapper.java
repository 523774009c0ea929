/*
 * Wraps an XML document that a SAX parser reads; the constructor connects, runs XMLDSSSAX, and
 * then checks that schemaUIDDoc has been set. Each call to instances() maps every element-name
 * path in that tree to its AutoMedID, then parses the document again. The handler turns each
 * element into an Instance in document order, using a stack of open elements and text buffers to
 * find each one's parent and its own text.
 */
package uk.ac.evmerel.dcs.automed.xml.wrappers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.xerces.parsers.SAXParser;
import org.w3c.dom.Element;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

/**
 * The wrapper of an XML document read by a SAX parser: XMLDSSSAX builds its XMLDSS tree, and
 * each query reads the document again, numbering the elements as they come.
 */
public class SAXWrapper extends XMLInstanceWrapper {

	SAXWrapper(Schema s, AccessMethod accessMethod, SAXWrapperFactory factory) throws Exception {
		super(s, accessMethod);
		connect();
		new XMLDSSSAX(this, factory);
		// If schemaUIDDoc is still null after XMLDSSSAX, no schema tree exists, so the wrapper is
		// not made.
		if (schemaUIDDoc == null)
			throw new DataSourceException("Cannot read the XML document " + url);
	}

	List<Instance> instances() {
		// the schema UID of each path of element names, as /a/b
		Map<String, String> schemaUIDs = new HashMap<String, String>();
		TreeWalker tw = ((DocumentTraversal) schemaUIDDoc).createTreeWalker(schemaUIDDoc, NodeFilter.SHOW_ELEMENT, null, false);
		for (Element e = (Element) tw.nextNode(); e != null; e = (Element) tw.nextNode())
			schemaUIDs.put(XMLUtilities.getElementPathExpression(e), e.getAttribute("AutoMedID"));
		InstanceHandler handler = new InstanceHandler(schemaUIDs);
		try {
			XMLReader xr = new SAXParser();
			// External general and parameter entities are not loaded, so the parse reads only the
			// document itself.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xr.setContentHandler(handler);
			xr.parse(new InputSource(url));
		} catch (Exception e) {
			throw new RuntimeException("Cannot read the XML document " + url, e);
		}
		return handler.instances;
	}

	/**
	 * Makes the instances of the elements as the parser reads them
	 */
	private class InstanceHandler extends DefaultHandler {
		private final Map<String, String> schemaUIDs;
		private final Map<String, Integer> counts = new HashMap<String, Integer>();
		private final LinkedList<Instance> open = new LinkedList<Instance>();
		private final LinkedList<StringBuilder> texts = new LinkedList<StringBuilder>();
		private final List<Instance> instances = new ArrayList<Instance>();
		private String path = "";

		InstanceHandler(Map<String, String> schemaUIDs) {
			this.schemaUIDs = schemaUIDs;
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			path = path + "/" + qName;
			Instance i = new Instance();
			i.schemaUID = schemaUIDs.get(path);
			// Counts are kept per schema UID, so the third element whose schema UID is book$1 gets
			// count 3.
			int count = counts.getOrDefault(i.schemaUID, 0) + 1;
			counts.put(i.schemaUID, count);
			i.uid = i.schemaUID + separator + s.getSID() + separator + count;
			// The document element has no open ancestor, so its parent fields stay null.
			if (!open.isEmpty()) {
				i.parentUID = open.getLast().uid;
				i.parentSchemaUID = open.getLast().schemaUID;
			}
			for (int a = 0; a < attributes.getLength(); a++)
				i.attributes.put(attributes.getQName(a), attributes.getValue(a));
			instances.add(i);
			open.add(i);
			// Each element gets its own buffer, and characters() appends only to the innermost
			// one, so a child's text never joins its parent's.
			texts.add(new StringBuilder());
		}

		public void characters(char[] chars, int start, int length) {
			texts.getLast().append(chars, start, length);
		}

		public void endElement(String uri, String localName, String qName) {
			// Whitespace-only text leaves text null; text split around child elements is joined in
			// one buffer.
			String text = texts.removeLast().toString().trim();
			if (text.length() > 0)
				open.getLast().text = text;
			open.removeLast();
			// Dropping the last segment restores the parent's path, so /a/b becomes /a.
			path = path.substring(0, path.lastIndexOf('/'));
		}
	}
}
