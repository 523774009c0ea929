/*
 * buildMessage takes the root element's tag and its request id, sender, receiver and context
 * children as the message header. It decodes the content child recursively through getValue, which
 * hands tree elements to getTree and so to TreeBuilder. A missing header or content child raises
 * MalformedMessageException.
 */
package uk.ac.ic.doc.automed.p2p.messages.abstractlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.ic.doc.automed.p2p.protocol.P2PConstants;
import uk.ac.ic.doc.automed.p2p.tree.Root;
import uk.ac.ic.doc.automed.p2p.tree.TreeBuilder;
import uk.ac.ic.doc.automed.p2p.util.XmlHandler;

/**
 * Builds an AbstractMessage from the XML document that AbstractMessage.getXMLDocument writes: a
 * list element becomes a List, a schema or model tree a Root, other elements with child elements a
 * Map, and text a String.
 */
public class MessageFactory {

	public static MessageFactory newInstance() {
		return new MessageFactory();
	}

	public AbstractMessage buildMessage(Document d) throws MalformedMessageException {
		Element root = d.getDocumentElement();
		// Content is decoded before any header child is read, so a missing content element is the
		// first fault reported.
		Object content = getValue(getChild(root, P2PConstants.CONTENT));
		// Content that decodes to text, a list or a tree instead of a map is dropped and replaced
		// by an empty map.
		return new AbstractMessage(root.getTagName(), getText(root, P2PConstants.REQUEST_ID),
				getText(root, P2PConstants.SENDER), getText(root, P2PConstants.RECEIVER),
				getText(root, P2PConstants.CONTEXT), content instanceof Map ? (Map) content : new HashMap());
	}

	private Element getChild(Element e, String tag) throws MalformedMessageException {
		// Only the first matching child is returned; later children with the same tag are ignored.
		for (Element child : getChildren(e))
			if (child.getTagName().equals(tag))
				return child;
		throw new MalformedMessageException("The message has no " + tag);
	}

	private String getText(Element e, String tag) throws MalformedMessageException {
		// getTextContent joins all descendant text, so a header element with nested elements
		// yields their text run together.
		return getChild(e, tag).getTextContent();
	}

	private List<Element> getChildren(Element e) {
		return XMLUtilities.getElementChildren(e);
	}

	private Object getValue(Element e) throws MalformedMessageException {
		List<Element> children = getChildren(e);
		// An element with no child elements is a leaf and yields its text.
		if (children.isEmpty())
			return e.getTextContent();
		Element first = children.get(0);
		// A list must be the only child; beside siblings, the list element becomes one map entry
		// keyed by its tag.
		if (children.size() == 1 && first.getTagName().equals(P2PConstants.LIST)) {
			List list = new ArrayList();
			for (Element value : getChildren(first))
				list.add(getValue(value));
			return list;
		}
		if (children.size() == 1 && first.getTagName().equals(Root.TAG))
			return getTree(first);
		// Siblings with the same tag overwrite each other, so only the last one's value is kept.
		Map map = new HashMap();
		for (Element child : children)
			map.put(child.getTagName(), getValue(child));
		return map;
	}

	private Root getTree(Element e) throws MalformedMessageException {
		// TreeBuilder reads from the document element, so the tree element is deep-copied into a
		// fresh document of its own.
		Document d = XmlHandler.newDocument();
		d.appendChild(d.importNode(e, true));
		try {
			return new TreeBuilder(d).buildTree();
		} catch (Exception ex) {
			// Any failure, including an unknown class name, is wrapped with its cause.
			throw new MalformedMessageException("Cannot read the tree of the message", ex);
		}
	}
}
