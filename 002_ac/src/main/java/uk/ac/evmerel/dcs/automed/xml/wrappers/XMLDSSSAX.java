package uk.ac.evmerel.dcs.automed.xml.wrappers;

import java.util.HashMap;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.SAXParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import uk.ac.evmerel.dcs.automed.xml.XMLNotFoundException;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;

/**
 * The <code>XMLDSSSAX</code> class constructs an
 * XML schema represented as a <code>Document</code>
 * object using SAX constructs.
 *
 */
public class XMLDSSSAX
	extends DefaultHandler
{
	/**
	 * Separator string.
	 */
	String separator = "$";
	/**
	 * The XML schema document under construction.
	 */
	Document schemaDoc;

	/**
	 * The XML schema document under construction
	 * with AutoMed UIDs assigned to the elements.
	 */
	Document schemaUIDDoc;

	/**
	 * Element children in an instance document.
	 */
	NodeList children;

	/**
	 * The name of the schema.
	 */
	String schemaName;

	/**
	 * The handler implementation.
	 */
	XMLDSSSAX handler;

	/**
	 * The depth in the schema tree hierarchy.
	 */
	Integer depth;

	/**
	 * The rightmost leaf in the schema tree hierarchy
	 * at any particular depth.
	 */
	HashMap rightMostElements;

	/**
	 * Default constructor.
	 */
	private XMLDSSSAX()
	{
		// Used only by the protected constructor, which creates a separate instance of this class
		// to act as the SAX handler.
		rightMostElements = new HashMap();
		schemaDoc = new DocumentImpl();
	}

	/**
	 * Constructor for a SAX parser to be called from a SAX wrapper.
	 * @param wrapper the SAX wrapper.
	 * @param saxWrapperFactory the SAX wrapper factory.
	 */
	protected XMLDSSSAX(SAXWrapper wrapper, SAXWrapperFactory saxWrapperFactory) throws Exception
	{
		// Parses the document at the wrapper's URI into a schema tree. The wrapper then receives
		// that tree and a copy of it carrying AutoMed UIDs.
		try
		{
			rightMostElements = new HashMap();
			handler = new XMLDSSSAX();
			XMLReader xr = new SAXParser();

			handler.schemaName = wrapper.getSchemaName();

			// do not resolve external entities
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xr.setContentHandler(handler);
			xr.setErrorHandler(handler);
			xr.parse(new InputSource( wrapper.getURI() ));
			// characters() adds a "text" node only where the element has none last, so normalize
			// has no adjacent text nodes to merge.
			handler.schemaDoc.normalize();

			wrapper.schemaDoc = handler.schemaDoc;
			// UIDs are added to a copy, so schemaDoc itself carries no AutoMedID attributes.
			wrapper.schemaUIDDoc = XMLUtilities.duplicateDOM(wrapper.schemaDoc);
			wrapper.assignSchemaUIDs();
		}
		catch (XMLNotFoundException e)
		{
			// SAXWrapper has not been initialised: it has no schema name or URI.
			throw e;
		}
		catch (Exception e)
		{			
			// Other failures, as a document that cannot be read, reach the caller too.
			throw e;
		}
	}

	/**
	 * Returns the handler implementation.
	 * @return the handler implementation
	 */
	XMLDSSSAX getHandler() { return handler; }

	/**
	 * Receive notification of the start of a document.
	 */
	public void startDocument()
	{
		// -1 is the level above the root, so the root element opens at depth 0.
		depth = -1;
	}

	/**
	 * Receive notification of the end of a document.
	 */
	public void endDocument()
	{

	}

	/**
	 * Receive notification of the start of an element.
	 * @param uri the Namespace URI.
	 * @param localName the local name (without prefix),
	 *		or the empty string if Namespace processing is not being performed.
	 * @param qName the qualified name (with prefix),
	 *		or the empty string if qualified names are not available.
	 * @param attributes the attributes attached to the element.
	 */
	public void startElement(String uri, String localName, String qName,
		Attributes attributes)
	{
		// rightMostElements maps a depth to the element last opened at it. The entry at the
		// current depth is the parent of the new element.
		Element insertion = (Element) rightMostElements.get(depth);
		Element e = null;

		if ( insertion != null )
		{
			children = insertion.getChildNodes();
			// Reusing a same-named child merges repeated siblings: <a><b/><b/></a> yields a single
			// b under a.
			e = elementExistsInNodeList(qName,children);
		}

		if ( e==null )
		{  
			e = schemaDoc.createElement(qName);

			if ( depth != -1 )
			{
				insertion.appendChild(e);
			}
			else		
			{
				schemaDoc.appendChild(e);
			}
		}

		// Deeper entries are never cleared. Each one is overwritten by the next startElement at
		// that depth before any child reads it.
		depth = depth+1;
		rightMostElements.put(depth,e);

		for (int i=0; i<attributes.getLength(); i++)
		{
			// Attributes of all occurrences collect on the one merged element; a later value for
			// the same name replaces an earlier one.
			e.setAttribute(attributes.getQName(i),attributes.getValue(i));
		}
	}

	/**
	 * Receive notification of the end of an element.
	 * @param uri the Namespace URI.
	 * @param localName the local name (without prefix),
	 *		or the empty string if Namespace processing is not being performed.
	 * @param qName the qualified name (with prefix),
	 *		or the empty string if qualified names are not available.
	 */
	public void endElement(String uri, String localName, String qName)
	{
		depth = depth-1;
	}

	/**
	 * Receive notification of character data.
	 * @param chars The characters from the XML document.
	 * @param start The start position in the array.
	 * @param length The number of characters to read from the array.
	 */
	public void characters(char[] chars, int start, int length)
	{
		// White space alone, as between the elements of an indented document, is no text. Text
		// in several calls, or in repeated elements, gives one marker.
		Element e = (Element) rightMostElements.get(depth);
		if (new String(chars, start, length).trim().length() > 0
				&& (e.getLastChild() == null || !XMLUtilities.isTextNode(e.getLastChild())))
			e.appendChild(schemaDoc.createTextNode("text"));
	}

	/**
	 * Searches for an element in the list of children of an element.
	 * @param name the name of the element to search for.
	 * @param nl the list of nodes to search.
	 * @return the found element, or <code>null</code> if an element could not be found.
	 */
	static Element elementExistsInNodeList(String name, NodeList nl)
	{
		// Compares node names, so text nodes, named "#text", never match an element name.
		for (int i=0; i<nl.getLength(); i++)
		{
			if ( nl.item(i).getNodeName().equals(name) )
			{
				return (Element) nl.item(i);
			}
		}

		return null;
	}

	/**
	 * Returns the XML schema with AutoMed UIDs assigned.
	 * @return the schemaUIDDoc.
	 */
	public Document getSchemaUIDDoc() {
		return schemaUIDDoc;
	}
}
