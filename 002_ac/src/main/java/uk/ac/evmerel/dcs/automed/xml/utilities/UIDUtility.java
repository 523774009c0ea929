package uk.ac.evmerel.dcs.automed.xml.utilities;

import java.util.LinkedList;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

import uk.ac.evmerel.dcs.automed.xml.Debugger;
import uk.ac.evmerel.dcs.automed.xml.XMLException;
import uk.ac.evmerel.dcs.automed.xml.XMLNotFoundException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * Utility class to implement low-level manipulations of AutoMed UIDs in an XML Schema representation.
 * <p><b>automedID</b>:
 * <blockquote>
 * Each XML element has the _AutoMedID_ attribute, which holds
 * the AutoMed unique identifier for the data structure in the data sources which the element models.
 * Elements which are part of the DTD but which do not model any underlying data structure (e.g. a grouping mechanism)
 * will have an empty string for their _AutoMedID_ attribute.
 * </blockquote>
 * 
 */
public class UIDUtility {

	/**
	 * Default separator between name and other elements. 
	 */
	static String separator = "$";

      /**
       * Replaces existing system generated UIDs with a given
       * id. Assumes that UIDs are in the format 'id$rest', where
       * id is the part to be replaced.
       * 
       * !!!WARNING!!!
       * 
       * This method will fail if suitable UIDs are not already in the
       * Schema object (passed in), or if the id given is not unique!
       * 
       * @param  schema Schema object which has AutoMed UIDS to be changed.
       * @param  newid New value for the id string in the AutoMed UIDs.  
       * @return a new schema identical to the input schema, except
       * that all AutoMed UIDs in the input schema have had the id
       * replaced by the string given in the parameter.
       *
       */
	public static Schema changeSchemaUIDs(Schema schema, String newid) throws XMLException {
		try {
			Construct xmlelements = 
				Model.getModel("xml").getConstruct("xmlElement");
			SchemaObject[] items = schema.getSchemaObjects();
			for (int i = 0; i < items.length; i++) {
				if (items[i].getConstruct().equals(xmlelements)) {
					String oldst = items[i].getSchemeNamesString();
					// Takes the text between the last '<' and the first '>'. For "<<old$3>>" this
					// gives "old$3".
					String olduid = oldst.substring((oldst.lastIndexOf('<') + 1), oldst.indexOf('>'));
					// Keeps everything from the first separator onward. With newid "new", "old$3"
					// becomes "new$3". A UID without '$' makes substring throw, which is reported
					// as XMLException.
					String newUID = newid + olduid.substring(olduid.indexOf(separator));
					// applyRenameTransformation returns a new schema, so schema is reassigned and
					// each later rename builds on the latest result.
					schema = schema.applyRenameTransformation(items[i], new Object [] {newUID});
					System.out.println("Renamed " + olduid + " to " + newUID);
				}
			}
			schema.setName(newid);
			return schema;
		} catch (Exception e) {
			throw new XMLException("Could not change schema UIDs!",e);
		}
	}

	// AUTOMEDID utilities

      /** Returns a list of all the XML elements with the specified
       *  UID.
       * @param  item Document in which to search for UIDs.  
       * @param  uid UID to search for.
       * @return list of nodes with the given UID.
       */
	public static LinkedList getElementsByUID(Document item, String uid) {
		LinkedList nodelist = new LinkedList();
		Node p = null;
		TreeWalker walker = 
			((DocumentTraversal)item).createTreeWalker(item,
				NodeFilter.SHOW_ELEMENT,
				null,
				false);
		p = walker.getRoot();
		// nextNode never returns the root, so only elements are visited and getAttributes is never
		// null.
		while ( (p = walker.nextNode()) != null) {
			// if current node has an AUTOMEDID attribute, 
			// process it
			Node iid = p.getAttributes().getNamedItem("AutoMedID");
			// A value without '$', as the empty one of a grouping element, matches no uid.
			if (iid != null && iid.getNodeValue().indexOf(separator) >= 0) {
				// strip the part after the last separator
				String siid = iid.getNodeValue();
				// Compares only the part before the last separator, so "s1$e$2" matches uid
				// "s1$e".
				siid = siid.substring(0, siid.lastIndexOf(separator));
				if (siid.equals(uid)) {
					nodelist.add(p);
				}
			}
		}
		return nodelist;
	}


      /** Returns a  match of the document using the UID
       *  provided.  Uses XPath to do the search.
       * @param  item Document in which to search for UIDs.  
       * @param  uid UID to search for.
       * @return Node with the given UID.
       */
	public static Node getElementByUID(Document item, String uid) throws XMLNotFoundException {
		NodeList nl = null;
		try {
			nl = 
				XPathAPI.eval(item,
					"//*[@AutoMedID=" + xpathLiteral(uid) + "]")
					.nodelist();
		} catch (TransformerException te) {
			te.printStackTrace();
		}
		if (nl.getLength() == 1) {
			return nl.item(0);
		} else if (nl.getLength() == 0) {
			if(Debugger.atDebugLevel(10)) { 	
				System.out.println(
						"Not found: //*[@AutoMedID='" 
						+ uid
						+ "']. Snapshot items: " 
						+ nl.getLength());
				PrintUtility.prettyPrint(
					item,
					"Not found: " + uid);
			}
			return null;
		} else {
			PrintUtility.prettyPrint(
				item,
				"Found more than expected: " + uid 
				+ ". Snapshot items: " + nl.getLength());
			// More than one match is reported to the caller.
			throw new XMLNotFoundException("Found more than expected: " + uid);
		}
	}

	/**
	 * Quotes a value as an XPath string literal, so that quotes in it
	 * cannot change the expression.
	 */
	private static String xpathLiteral(String s) {
		// A null uid becomes the text "null".
		String value = String.valueOf(s);
		if (value.indexOf('\'') < 0)
			return "'" + value + "'";
		if (value.indexOf('"') < 0)
			return "\"" + value + "\"";
		// XPath 1.0 string literals have no escape, so a value with both quote kinds is split. For
		// a'b"c this gives concat('a',"'",'b"c').
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}



      /** Returns a  match of the document using the UID
       *  provided.  Uses a tree walker to do the search.  Ignores
       *  schema id.
       * @param  item Document in which to search for UIDs.  
       * @param  uid UID to search for.
       * @return Node with the given UID.
       */
	public static Node getElementByUIDNoSchema(Document item, 
		String uid) throws XMLNotFoundException {

		Node p = null;
		TreeWalker walker = 
			((DocumentTraversal)item).createTreeWalker(item,
				NodeFilter.SHOW_ELEMENT,
				null,
				false);
		p = walker.getRoot();
		while ( (p = walker.nextNode()) != null) {
			// if current node has an AUTOMEDID attribute, 
			// process it
			Node iid = p.getAttributes().getNamedItem("AutoMedID");
			if (iid != null) {
				// strip the schema id
				String siid = iid.getNodeValue();
				// Drops everything up to the first separator. "s1$e$2" becomes "e$2", and a value
				// without '$' is compared whole.
				siid = siid.substring((siid.indexOf(separator) + 1), 
					siid.length());
				if (siid.equals(uid)) {
					// The first match in document order wins, and any later duplicates are
					// ignored.
					return p;
				}
			}
		}
		PrintUtility.prettyPrint(
			item,
			"Element with UID " + uid + " not found!");
		throw new XMLNotFoundException ("Element with UID " + uid + " not found!");
	}



      
      /**
       * Removes UIDs from a given XML document.
       * @param  doc Document to strip UIDs from.
       * @return Copy of given document with UIDs removed.
       */
	public static Document stripUIDs(Document doc) {
		Document editing = XMLUtilities.duplicateDOM(doc);
		Node p = null;
		TreeWalker walker =
			((DocumentTraversal) editing).createTreeWalker(editing, 
				NodeFilter.SHOW_ELEMENT,
				null,
				false);
		p = walker.getRoot();
		// Removing an attribute leaves the element tree unchanged, so the walk can go on.
		while ((p = walker.nextNode()) != null) {
			Node iid = p.getAttributes().getNamedItem("AutoMedID");
			if (iid != null)
				p.getAttributes().removeNamedItem("AutoMedID");
		}
		return editing;
	}

      /**
       * Returns UID of given node.
       * @param  n Node whose UID is required.
       * @return UID of given element.
       */
	public static String UIDGetUID(Node n) {
		// Throws ClassCastException for non-element nodes. An element without the attribute gives
		// an empty string.
		return ((Element)n).getAttribute("AutoMedID");
	}

}
