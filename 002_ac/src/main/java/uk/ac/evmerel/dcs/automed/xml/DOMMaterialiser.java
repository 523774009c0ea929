package uk.ac.evmerel.dcs.automed.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.Cell;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;
import uk.ac.evmerel.dcs.automed.qproc.FragmentProcessor;
import uk.ac.evmerel.dcs.automed.qproc.FunctionTable;
import uk.ac.evmerel.dcs.automed.qproc.QueryReformulator;
import uk.ac.evmerel.dcs.automed.qproc.StandardFunctionTable;
import uk.ac.evmerel.dcs.automed.xml.utilities.PrintUtility;
import uk.ac.evmerel.dcs.automed.xml.utilities.UIDUtility;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.evmerel.dcs.automed.xml.wrappers.DOMWrapper;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * AutoMed toolkit - The Automed XML datasource materialization component.
 */
public class DOMMaterialiser {
	
	private File file;
	/**
	 * Splits UIDs into parts: the text before the first separator is the tag or schema name, and
	 * the text after the last is the instance number, e.g. "S$AutoMedGenericRoot$1$1".
	 */
	private char separator = '$';
	
	private String filePath;
	private String fileName;
	private String globalSchemaName;
	
	private Schema globalSchema;	
	private DOMWrapper wrapper;
	
	private DocumentImpl instanceUIDDoc;
	
	private QueryReformulator reformulator;
	private FragmentProcessor fragmentProcessor;
	private FunctionTable functionTable;
	private Evaluator evaluator;
	
	
	/**
	 * Only the full constructor below can create instances from outside this class.
	 */
	private DOMMaterialiser() {}
		
	/**
	 * Constructor taking a path/filename pair for the XML file to write the extent(s)
	 * to, and the names of the schemas to query. 
	 * @param wrapper the DOM wrapper containing the Document to materialise
	 * @param filePath the path of the XML file to write to
	 * @param fileName the name of the file to write, excluding extension .xml
	 * @param schemaNames the names of the AutoMed Schemas that exist between materialised Database
	 *		  and the target schemas of the user's queries, and all pathways in between.
	 */
	public DOMMaterialiser(DOMWrapper wrapper, String filePath, String fileName, String[] schemaNames) {
		// A failure, such as an unknown schema name, reaches the caller.
		try {
			this.fileName = fileName;
			this.filePath = filePath;		
					
			// Adds ".xml" only when it is missing, e.g. "out" becomes "out.xml".
			if (!this.fileName.endsWith(XMLConstants.xmlExtension))
				this.fileName = this.fileName + XMLConstants.xmlExtension;
					
			this.wrapper = wrapper;
			// Path and name are joined with nothing between them, so filePath must end with a
			// directory separator.
			this.file = new File(this.filePath+this.fileName);
			// Does nothing if the file already exists.
			this.file.createNewFile();
			this.globalSchema = wrapper.getSchema();
			this.globalSchemaName = globalSchema.getName();
			
			Schema[] schemas = new Schema[schemaNames.length];
			
			for (int i = 0; i < schemas.length; i++)
				schemas[i] = Schema.getSchema(schemaNames[i]);
				
			System.out.print("\nSetting up the query engine...");
			this.reformulator = new QueryReformulator(globalSchema, schemas);
			this.fragmentProcessor = new FragmentProcessor();
			this.functionTable = new StandardFunctionTable();
			this.evaluator = new Evaluator(functionTable);				
			System.out.println("done.\n");
			
		} catch (Exception Ex) {
			throw new IllegalArgumentException(Ex.getMessage(), Ex);
		}		
	}
			
	/**
	 * Materialises the AutoMed query(RETURN) ASG schema into an XML file
	 *  - the xml file is returned as well as written to disk in the directory and file specified
	 *    by the constructor of this class.
	 * @param doc - the AutoMed data namespace document (translated into AutoMed from a specific XML)
	 * @return Document - the XML file materialised
	 */
	public Document materialiseSchema(Document doc) {
		try {		
			// build a new instance document carrying AutoMed UIDs
			instanceUIDDoc = new DocumentImpl();

			// A single root wraps every top-level instance, since the extent of the first schema
			// element may hold many.
			Element instanceRootElement = instanceUIDDoc.createElement("AutoMedGenericRoot");
			instanceUIDDoc.appendChild(instanceRootElement);			
			instanceRootElement.setAttribute(XMLConstants.AutoMedID, ""+globalSchemaName+separator+"AutoMedGenericRoot"+separator+1+separator+1);
					
			TreeWalker walker = ((DocumentTraversal) wrapper.getSchemaUIDDoc()).createTreeWalker(wrapper.getSchemaUIDDoc(), NodeFilter.SHOW_ELEMENT, null, false);
			walker.getRoot();
			// The walker starts at the document, so the first nextNode is the schema document
			// element.
			Element current = (Element) walker.nextNode(); // first schema element

			//pick up extent of first schema node
			String constructName = current.getAttribute(XMLConstants.AutoMedID);
			// performQuery gives an empty list for an empty or void result.
			ArrayList extent = fetchElementExtent(constructName);		
					
			for(int i = 0; i < extent.size(); i++) {
				String firstCellUID = ((Cell) extent.get(i)).r().data().toString();
				// The tag is the UID text before the first separator, e.g. "book$S$1" gives
				// "book"; a UID without a separator makes substring throw.
				String atomicTag = firstCellUID.substring(0, firstCellUID.indexOf(separator));
				Element elementTag = (Element) instanceRootElement.appendChild(instanceUIDDoc.createElement(atomicTag));
				
				// treatAttributes replaces this AutoMedID with the cell UID straight away.
				elementTag.setAttribute(XMLConstants.AutoMedID, ""+globalSchemaName+separator+atomicTag+separator+1+separator+(i+1));
				treatAttributes(current, elementTag, firstCellUID);				
			}
										
			Element schemaElement;
			// Remaining schema elements come in document order, so a parent's instances exist
			// before its children are grafted.
			while ((schemaElement = (Element) walker.nextNode()) != null) {
									
				Element schemaParent = (Element) schemaElement.getParentNode();
				materialiseElement(schemaElement, schemaParent);
			}
			// Runs after all grafting, because the lookups above match UIDs exactly as the queries
			// return them.
			updateSchemaNameInUIDs();
						
			// write the XML with UIDs stripped
			PrintUtility.printDocument(UIDUtility.stripUIDs(instanceUIDDoc), file);
			
			// last thing to do is update the schema type to 3 (materialised)			
			if (globalSchema.getType() != 3) globalSchema.setType(3);
						
			// The file on disk has the UIDs stripped; this returned document keeps them.
			return instanceUIDDoc; // note the returning doc has AutoMed UIDs
		} catch (Exception Ex) {Ex.printStackTrace();}		
		
		return null;
	}

	/**
	 * Grafts the instances of a schema element onto the matching instance parents, using the
	 * extent of the nest list between the parent and the element.
	 * @param schemaElement the schema element whose instances are created
	 * @param schemaParent the parent schema element whose instances receive the new elements
	 */	  
	private void materialiseElement(Element schemaElement, Element schemaParent) throws XMLNotFoundException {
		try {
			String parentCond = schemaParent.getAttribute(XMLConstants.AutoMedID);					
			String itCond = schemaElement.getAttribute(XMLConstants.AutoMedID);
									
			// Each cell pairs a parent instance UID (l().r()) with a child instance UID (r()).
			ArrayList nestExtent = fetchNestListExtent(parentCond, itCond);
			for (int i = 0; i < nestExtent.size(); i++) {
				String firstCellUID = ((Cell) nestExtent.get(i)).l().r().text();
				String secondCellUID = ((Cell) nestExtent.get(i)).r().text();
				String atomicTag = secondCellUID.substring(0, secondCellUID.indexOf(separator));
				
				// Every instance carrying the parent UID gets its own copy of the child.
				LinkedList parentInstances = getInstanceElementsByUID( instanceUIDDoc, firstCellUID );

				for(int j = 0; j < parentInstances.size(); j++) {
					Element parentInstance = (Element) parentInstances.get(j);
					Element grafted = (Element) parentInstance.appendChild(instanceUIDDoc.createElement(atomicTag));
					treatAttributes(schemaElement, grafted, secondCellUID);
					treatText(schemaElement, grafted, secondCellUID);
				}
			}
						
		} catch (XMLNotFoundException XNFE) {
			// A missing parent instance ends the materialisation, which returns null.
			throw XNFE;
		}
	}



	/**
	 * Pulls out the instance elements with an UID matching the args String and returns them within
	 * a LinkedList 
	 * @param instanceUIDDoc the Document in which to search
	 * @param uid the UID to search for
	 * @return LinkedList the instance elements whose UID matches the args String
	 * @throws XMLNotFoundException if no element has the given UID
	 */
	private static LinkedList getInstanceElementsByUID(Document instanceUIDDoc, String uid) throws XMLNotFoundException { 
		LinkedList hits = new LinkedList();
		TreeWalker walker = ((DocumentTraversal) instanceUIDDoc).createTreeWalker(instanceUIDDoc, NodeFilter.SHOW_ELEMENT, null, false);
		walker.getRoot();
		
		Node outerNN;
		while( (outerNN = walker.nextNode()) != null) { 			
			NamedNodeMap nnm = outerNN.getAttributes();
			if (nnm != null) {
				Node innerNN = nnm.getNamedItem(XMLConstants.AutoMedID);				
				if (innerNN != null) {					
					String nodeUID = innerNN.getNodeValue();
					if (nodeUID.equals(uid)) 
						hits.add(outerNN);
				}
			}
		}
		
		// Never returns an empty list; no match prints the document and throws.
		if (hits.size() != 0) return hits;
		else {
			String warning = "Element with UID " + uid + " not found!";
			PrintUtility.prettyPrint(instanceUIDDoc, warning);
			throw new XMLNotFoundException(warning);
		}
	}
	
	private void treatText(Element automedElement, Element xmlInstanceElement, String occurrenceUID) throws XMLNotFoundException {
		// Only schema elements with text nodes have a text extent to copy.
		if (XMLUtilities.hasTextNodes(automedElement)) {
			ArrayList extent = fetchTextExtent(automedElement.getAttribute(XMLConstants.AutoMedID));	
			String xmlInstanceElementUID = xmlInstanceElement.getAttribute(XMLConstants.AutoMedID);
			String whichInstance = xmlInstanceElementUID.substring(xmlInstanceElementUID.lastIndexOf(separator)+1);
							
			// Several grafted copies can share one UID, so all of them are matched.
			LinkedList uidMatch = getInstanceElementsByUID( instanceUIDDoc, xmlInstanceElement.getAttribute(XMLConstants.AutoMedID));
			
			
			for (int i = 0; i < uidMatch.size(); i++) {
				Element match = (Element) uidMatch.get(i);
				for(int j = 0; j < extent.size(); j++) {
					if (match.getAttribute(XMLConstants.AutoMedID).equals(((Cell) extent.get(j)).l().r().text())) {				
						String value = ((Cell) extent.get(j)).r().text();
						// Drops the first and last character, e.g. 'abc' becomes abc; a value
						// shorter than two characters makes substring throw.
						value = value.substring(1, value.length()-1);
						if (!match.hasChildNodes())
							match.appendChild(instanceUIDDoc.createTextNode(value));					
						else {						
							// With several copies sharing a UID, this call runs once per copy, so
							// a value equal to the last text child is not added again.
							if (uidMatch.size() <= 1 || !value.equals(match.getLastChild().getNodeValue()))
								match.appendChild(instanceUIDDoc.createTextNode(value));
						}
					}
				}
			}
		}	
	}

	private void treatAttributes(Element nestListParent, Element elementTag, String inheritedUID) throws XMLNotFoundException {
						
		// The element takes the cell UID first, since the instance number read below comes from
		// it.
		elementTag.setAttribute(XMLConstants.AutoMedID, inheritedUID);
		
		NamedNodeMap nnm = nestListParent.getAttributes();
		for(int i = 0; i < nnm.getLength(); i++) {
			String attName = nnm.item(i).getNodeName(); // returns the name of the attribute
		
			if (!attName.equals(XMLConstants.AutoMedID)) {
				ArrayList attExt  = fetchAttributeExtent(nestListParent.getAttribute(XMLConstants.AutoMedID), attName);
				
				Element element = (Element) UIDUtility.getElementByUID(instanceUIDDoc, elementTag.getAttribute(XMLConstants.AutoMedID));
				String uid = elementTag.getAttribute(XMLConstants.AutoMedID);
				
				// The value is that of the row of this element's UID; an element that lacks the
				// attribute has no row.
				for (int j = 0; j < attExt.size(); j++) {
					if (((Cell) attExt.get(j)).l().r().text().equals(uid)) {
						String attVal = ((Cell) attExt.get(j)).r().text();
						// a quoted string constant, as text values are: 'P1' gives P1
						attVal = attVal.substring(1, attVal.length()-1);
						elementTag.setAttribute(attName, attVal);
					}
				}
			}			
		}
	}
	
	private void updateSchemaNameInUIDs() {
		TreeWalker walker = ((DocumentTraversal) instanceUIDDoc).createTreeWalker(instanceUIDDoc, NodeFilter.SHOW_ELEMENT, null, false);
		walker.getRoot();
		
		// The root element always exists here, so the do-while starts on a non-null node.
		Node node = walker.nextNode();
		
		do {
			NamedNodeMap nnm = node.getAttributes();
			Node uidNode = nnm.getNamedItem(XMLConstants.AutoMedID);
			String uid = uidNode.getNodeValue();
			// Keeps the first separator and everything after it, replacing only the text before
			// it, e.g. "X$a$1$2" becomes the global name followed by "$a$1$2".
			uidNode.setNodeValue(globalSchemaName+uid.substring(uid.indexOf(separator)));
		} while ((node  = walker.nextNode()) != null);
	}
				
	/**
	 * Fetches a text extent of an xmlElement or xmlAttribute or Text (indicated in args String)
	 * @param targetObject the text object to get text for (xmlElement, xmlAttribute or text)
	 * @return ArrayList contains the text extent for the above targetObject
	 */
	private ArrayList fetchTextExtent(String targetObject) {
		String queryString = "<<";
		// Builds a query such as <<e,text>>.
		queryString += targetObject + "," + "text" + ">>";
		return performQuery(queryString);			
	}

	/**
	 * Fetches the extent of an xmlElement
	 * @param localXMLElement the xmlElement navigate to in simple path scheme form
	 * @return ArrayList contains the extent for the above localXMLElement
	 */
	private ArrayList fetchElementExtent(String localXMLElement) {
		String queryString = "<<";
		queryString += localXMLElement + ">>";
		return performQuery(queryString);
	}

	/**
	 * Fetches the extent of an xmlNestList
	 * @param parentXMLElement the parent xmlNestList element defining the left part of the xmlNestList edge
	 * @param childXMLElement the child xmlNestList element defining the right part of the xmlNestList edge
	 * @return ArrayList contains the extent for the above xmlNestList
	 */
	private ArrayList fetchNestListExtent(String parentXMLElement, String childXMLElement) {
		String queryString = "<<";
		// Builds an edge query such as <<p,c>> from the two UIDs.
		queryString += parentXMLElement + "," + childXMLElement + ">>";
		return performQuery(queryString);
	}

	/**
	 * Fetches the extent of an xmlAttribute
	 * @param parentXMLElement the element owning the attribute
	 * @param childXMLAttribute the name of the attribute
	 * @return ArrayList contains the extent for the above xmlAttribute
	 */
	private ArrayList fetchAttributeExtent(String parentXMLElement, String childXMLAttribute) {
		String queryString = "<<";
		queryString += parentXMLElement + "," + childXMLAttribute + ">>";
 		return performQuery(queryString);
	}

	/**
	 * Reformulates, processes and evaluates a query and returns the result as an ArrayList,
	 * empty if the result is the empty or the void query
	 * @param query - the query to run
	 * @return ArrayList - the result of the query
	 */
	private ArrayList performQuery(String query) {
		ASG asg = null;
		try {			
			asg = new ASG(query);
			reformulator.reformulate(asg);	
			fragmentProcessor.process(asg);
			evaluator.evaluate(asg);
		} catch (Exception Ex) { throw new RuntimeException("Cannot answer the query " + query, Ex); }

		// check for an empty or void query
		if (asg.toString().trim().equals(ASG.emptyQuery().toString().trim())) 
			return new ArrayList();
		else if (asg.toString().trim().equals(ASG.voidQuery().toString().trim())) 
			return new ArrayList();
				
		// Reached only when the result is neither the empty nor the void query; those are compared
		// by trimmed printed form and give an empty list.
		return ASG.fromASGList(asg);
	}	
}
