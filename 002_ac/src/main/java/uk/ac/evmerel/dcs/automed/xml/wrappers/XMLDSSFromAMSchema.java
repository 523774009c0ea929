/*
 * Rebuilds a DOM tree from a stored AutoMed schema of the xml model. The constructor makes one
 * element per xmlElement object, keyed by the UID cut from its scheme. It then links children to
 * parents along the xmlNestList objects, taken in ascending order of their first scheme component.
 * Finally it attaches each element that no nest list names as a child directly to the document.
 * The three fields are filled in that order within the constructor, and getSchemaDoc only reads
 * the finished document.
 */
package uk.ac.evmerel.dcs.automed.xml.wrappers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import uk.ac.evmerel.dcs.automed.xml.XMLException;
import uk.ac.evmerel.dcs.automed.xml.utilities.PrintUtility;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * Class <code>XMLDSSFromAMSchema</code> constructs an XMLDSS from
 * an AutoMed Schema.
 */
public class XMLDSSFromAMSchema
{
	/**
	 * The Schema converted into an XMLDSS Document
	 */
	private DocumentImpl xmldssDoc;
	
	/**
	 * The collection of Elements of the XMLDSS
	 */
	private HashMap elements;
	
	/**
	 * The collection of Elements that are not root elements.
	 */
	private HashSet notRootElements;

	/**
	 * The separator character AutoMed uses for generating unique IDs, and
	 * identifying unique AutoMed schema constructs.
	 */
	private String separator = "$";


	public XMLDSSFromAMSchema(Schema dss) throws XMLException, NotFoundException
	{
		xmldssDoc = new DocumentImpl();
		elements = new HashMap();
		notRootElements = new HashSet();

		Model m = Model.getModel("xml");
		Construct xmlElement = m.getConstruct("xmlElement");
		Construct xmlAttribute = m.getConstruct("xmlAttribute");
		Construct xmlNestList = m.getConstruct("xmlNestList");
		Construct text = m.getConstruct("text");

		dss.listSchema();
		SchemaObject[] elementsAndAttributes = dss.getSchemaObjects();
		
		// create XML elements for each XML element
		for (int i=0; i<elementsAndAttributes.length; i++)
		{
			SchemaObject so = elementsAndAttributes[i];

			if (so.getConstruct().equals(xmlElement))
			{
				String ioName = so.getSchemeNamesString();
				// The UID is the text between the last '<' and the first '>' of the scheme, and
				// the element name lies between the UID's first and last separator: a scheme
				// "<<p$name$q>>" gives UID "p$name$q" and name "name".
				String automedID = ioName.substring( ioName.lastIndexOf('<')+1,
										ioName.indexOf('>') );
				String elementName = automedID.substring( automedID.indexOf(separator)+1,
											automedID.lastIndexOf(separator) );
				Element element = xmldssDoc.createElement(elementName);
				element.setAttribute("AutoMedID",automedID);
				System.out.println("Yo: "+automedID);
				// Keyed by the full UID, so two elements with the same name stay separate entries;
				// the AutoMedID attribute keeps the UID on the node itself.
				elements.put(automedID,element);
			}
			else if (so.getConstruct().equals(xmlAttribute))
			{
			
			}
		}

		// create a sorted LinkedList for nest lists
		LinkedList nestLists = new LinkedList();
		
		for (int i=0; i<elementsAndAttributes.length; i++)
		{
			if (elementsAndAttributes[i].getConstruct().equals(xmlNestList))
				nestLists.add(elementsAndAttributes[i]);
		}

		// bubble sort on the first scheme component
		int x;
		int y;
		int listLength = nestLists.size();
		for (int i=0; i<listLength-1; i++)
		{
			for (int j=0; j<listLength-1; j++)
			{
				// Each first component must parse as an int, otherwise NumberFormatException ends
				// the constructor. Only strictly greater neighbours swap, so nest lists with equal
				// keys keep their schema order.
				x = Integer.parseInt(((SchemaObject) nestLists.get(j)).
										getSchemeDefinition()[0].toString());
				y = Integer.parseInt(((SchemaObject) nestLists.get(j+1)).
										getSchemeDefinition()[0].toString());

				if (x>y)
				{
					swap(nestLists,j);
				}
			}
		}

		System.out.println("\nArray");
		for (int i=0; i<elementsAndAttributes.length; i++)
		{
			if (elementsAndAttributes[i].getConstruct().equals(xmlNestList))
				System.out.println(elementsAndAttributes[i].getSchemeNamesString());
		}

		System.out.println("\nLinkedList");
		for (int i=0; i<nestLists.size(); i++)
			System.out.println(((SchemaObject)nestLists.get(i)).getSchemeNamesString());


		// create children of XML elements using nest lists
		for (int i=0; i<nestLists.size(); i++)
		{
			SchemaObject nestList = (SchemaObject) nestLists.get(i);
			
			// Referenced object 0 is taken as the parent and object 1 as the child; both UIDs are
			// cut from their schemes as in the first loop.
			SchemaObject so = nestList.getReferencedSchemaObjects()[0];
			String ioName = so.getSchemeNamesString();
			String parentUID = ioName.substring( ioName.lastIndexOf('<')+1,
										ioName.indexOf('>') );

			so = nestList.getReferencedSchemaObjects()[1];
			ioName = so.getSchemeNamesString();
			String childUID = ioName.substring( ioName.lastIndexOf('<')+1,
										ioName.indexOf('>') );

			notRootElements.add(childUID);

			String parentElementName = parentUID.substring( (parentUID.indexOf(separator)+1),
										parentUID.lastIndexOf(separator) );
			Element parentElement = (Element) elements.get(parentUID);

			String childElementName;
			Node childElement;

			// A child UID of "text" has no entry in the map, so a fresh text node is made for each
			// such nest list.
			if ( !childUID.equals("text") )
			{
				childElementName = childUID.substring( (childUID.indexOf(separator)+1),
										childUID.lastIndexOf(separator) );
				childElement = (Element) elements.get(childUID);
			}
			else
			{
				childElementName = "text";
				childElement = xmldssDoc.createTextNode("text");
			}

			try
			{
				// DOM moves a node that already has a parent, so an element named as child by
				// several nest lists ends under the parent of the last one in sorted order. A
				// DOMException, as when the child is an ancestor of the parent, becomes an
				// XMLException naming both UIDs.
				parentElement.appendChild(childElement);
			}
			catch (DOMException e)
			{
				throw new XMLException("Probably a UID problem:\nCannot append "+childUID+" as a child of "+parentUID+".",e);
			}
		}

		// Roots are the elements that no nest list named as a child; iteration follows HashMap
		// order, so their order in the document is not fixed.
		for ( Object o : elements.keySet() )
		{
			String id = o.toString();

			if ( !notRootElements.contains(id) )
			{
				Element element = (Element) elements.get(id);
				xmldssDoc.appendChild(element);
			}
		}
	}

	public Document getSchemaDoc()
	{
		return xmldssDoc;
	}

	/**
	 * Exchanges the entries at i and i+1; the bubble sort's inner loop keeps i+1 below the list
	 * size.
	 */
	private void swap(LinkedList l, int i)
	{
		SchemaObject temp = (SchemaObject) l.get(i);
		l.set(i,l.get(i+1));
		l.set(i+1,temp);
	}

	public static void main(String[] args)
	{
		try
		{
			// the name of the stored schema, BIOMAP_final when none is given
			Schema dss = Schema.getSchema(args.length > 0 ? args[0] : "BIOMAP_final");
			// Both failures below are only printed, so main then ends without printing the tree.
			Document xmldssDoc = new XMLDSSFromAMSchema(dss).getSchemaDoc();
			PrintUtility.prettyPrint(xmldssDoc);
		}
		catch (NotFoundException e)
		{
			e.printStackTrace();
		}
		catch (XMLException e)
		{
			e.printStackTrace();
		}
	}
}
