/*
 * Holds the header fields and content map of a message and turns them into an XML DOM document.
 * The root element is named after the performative, with child elements for request id, sender,
 * receiver, content and context. The constructor stores the fields and then validate rejects any
 * null, so every instance has all six set. getXMLDocument builds the tree through
 * getSimpleElement, which recurses through getListNode and appendMapElements for nested lists and
 * maps. serialise writes the document to a stream, and main checks a write, parse and rebuild
 * round trip.
 */
package uk.ac.ic.doc.automed.p2p.messages.abstractlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.STR;
import uk.ac.ic.doc.automed.p2p.protocol.P2PConstants;
import uk.ac.ic.doc.automed.p2p.tree.AutoMedTreeException;
import uk.ac.ic.doc.automed.p2p.tree.Root;
import uk.ac.ic.doc.automed.p2p.tree.TreeNode;
import uk.ac.ic.doc.automed.p2p.util.Logger;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.p2p.util.XmlHandler;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * Wrapper for accessing the elements of an EIF message and creating EIF
 * messages.
 */
public class AbstractMessage {

	/**
	 * Header values. Each is set once in the constructor and checked non-null before the object is
	 * returned; the performative also becomes the root tag name.
	 */
	String performative, requestId, sender, receiver, context;

	/**
	 * Keys become element names through toString. Values may be a Root tree, a List, a nested Map
	 * or any object whose toString gives the element text.
	 */
	Map content;

	public String toString() {
		return new StringBuffer().append("AbstractMessage{").append(performative).append(",").append(requestId).append(",").append(sender)
				.append(",").append(receiver).append(",").append(context).append("}").toString();
	}

	public AbstractMessage(String performative, String requestId, String sender, String receiver, String context, Map content)
			throws MalformedMessageException {
		this.performative = performative;
		this.sender = sender;
		this.receiver = receiver;
		this.context = context;
		this.content = content;
		this.requestId = requestId;

		// Validation runs after every field is assigned, so a message with a missing field is
		// never handed back; the caller gets MalformedMessageException instead.
		validate();
	}

	/**
	 * Check that the object is properly initialised, so it can be serialised as
	 * a well-formed EIF message.
	 * 
	 * @throws MalformedMessageException
	 */
	private void validate() throws MalformedMessageException {

		if (performative == null || requestId == null || sender == null || receiver == null || context == null || content == null) {
			throw new MalformedMessageException("Some of the required fields are not set");
		}

	}

	public String getPerformative() {
	
		return performative;
	}

	public String getRequestId() {
	
		return requestId;
	}

	public String getContext() {
	
		return context;
	}

	public Map getContent() {
		return content;
	}

	public String getSender() {
		return sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public Document getXMLDocument() {

		Document d = XmlHandler.newDocument();
		// The performative must be a legal XML name, because the standard DOM createElement throws
		// DOMException for invalid characters.
		Element root = d.createElement(getPerformative());

		root.appendChild(getSimpleElement(d, P2PConstants.REQUEST_ID, getRequestId()));
		root.appendChild(getSimpleElement(d, P2PConstants.SENDER, getSender()));
		root.appendChild(getSimpleElement(d, P2PConstants.RECEIVER, getReceiver()));
		// Content is a Map, so it takes the map branch of getSimpleElement and gives one child
		// element per key under the content element.
		root.appendChild(getSimpleElement(d, P2PConstants.CONTENT, getContent()));
		root.appendChild(getSimpleElement(d, P2PConstants.CONTEXT, getContext()));

		d.appendChild(root);

		return d;
	}

	/**
	 * Dispatches on the value's type: a Root contributes its own XML node and a List becomes a
	 * list element. A Map adds one child per entry, and anything else becomes a text node. A null
	 * value reaches value.toString() and throws NullPointerException.
	 */
	private Element getSimpleElement(Document d, String tagName, Object value) {

		Element element = d.createElement(tagName);

		if (value instanceof Root) {
			Node treeNode = ((Root) value).getXMLNode(d);
			element.appendChild(treeNode);
		} else if (value instanceof List) {
			List list = (List) value;
			Element listNode = getListNode(d, list);
			element.appendChild(listNode);
		} else if (value instanceof Map) {
			Map map = (Map) value;
			appendMapElements(d, element, map);
		} else {
			element.appendChild(d.createTextNode(value.toString()));
		}
		return element;
	}

	/**
	 * Child order follows the map's key iteration, which for a HashMap is unspecified. For
	 * example, {quality="5"} under constraints gives
	 * <constraints><quality>5</quality></constraints>.
	 */
	private void appendMapElements(Document d, Element root, Map map) {
		Set keys = map.keySet();
		for (Iterator iter = keys.iterator(); iter.hasNext();) {
			Object elementName = iter.next();
			Object value = map.get(elementName);

			Element element = getSimpleElement(d, elementName.toString(), value);
			root.appendChild(element);
		}

	}

	/**
	 * Each item is wrapped in a value element, so ["item1","item2"] becomes
	 * <list><value>item1</value><value>item2</value></list>. Items may themselves be lists, maps
	 * or trees.
	 */
	private Element getListNode(Document d, List list) {

		Element listNode = d.createElement(P2PConstants.LIST);

		for (Iterator iter = list.iterator(); iter.hasNext();) {
			Object value = iter.next();
			listNode.appendChild(getValueElement(d, value));
		}

		return listNode;
	}

	private Element getValueElement(Document d, Object value) {
		return getSimpleElement(d, P2PConstants.VALUE, value);
	}

	public void serialise(OutputStream os) throws IOException {

		Document d = getXMLDocument();

		// The document is rendered to a string only when STR.atDebugLevel(3) holds, so the extra
		// pass is skipped at lower debug levels.
		if (STR.atDebugLevel(3)) {
			String s = Util.getXMLDocumentString(d);
			Logger.debug(getClass(), "serialise()", "XML document to send \n\n<<<<<\n" + s + "\n>>>>>\n\n");
		}
		XmlHandler.serialize(d, os);

	}

	/**
	 * Round trip check: it builds a message holding a schema tree, a list and a nested map, and
	 * writes it to XML_OUT.xml. It then parses that file, rebuilds the message and writes the
	 * result to XML_IN.xml.
	 */
	public static void main(String[] args) {

		try {

			Root schema = TreeNode.createTree(Schema.getSchema("uni_s2"));

			// test list
			List items = Arrays.asList(new String[] { "item1", "item2", "item3" });

			// tests the map
			Map constraints = new HashMap();

			constraints.put(P2PConstants.QUALITY, "5");
			constraints.put("exires", "some time soon");

			Map content = new HashMap();
			content.put(P2PConstants.SCHEMA_NAME, "er_s1");
			content.put("object_definition", schema);
			content.put("my_items", items);
			content.put(P2PConstants.CONSTRAINTS, constraints);

			AbstractMessage m = new AbstractMessage("some_performative", "some_request_id", "alice", "bob", "public_schema",
					content);

			File f = new File("XML_OUT.xml");

			try (FileOutputStream out = new FileOutputStream(f)) {
				m.serialise(out);
			}

			Document doc = XmlHandler.parseFile(f);

			Logger.debug("Created document");

			// MessageFactory turns the parsed document back into an AbstractMessage, the reverse
			// of getXMLDocument.
			m = MessageFactory.newInstance().buildMessage(doc);

			Logger.debug("Created MESSAGE!!");

			f = new File("XML_IN.xml");

			try (FileOutputStream out = new FileOutputStream(f)) {
				m.serialise(out);
			}

		} catch (NotFoundException e) {
			e.printStackTrace();
		} catch (AutoMedTreeException e) {
			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

}
