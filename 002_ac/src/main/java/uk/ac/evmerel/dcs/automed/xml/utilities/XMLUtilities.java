package uk.ac.evmerel.dcs.automed.xml.utilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;
import org.xml.sax.SAXException;

import uk.ac.evmerel.dcs.automed.xml.XMLException;
import uk.ac.evmerel.dcs.automed.xml.wrappers.DOMWrapper;
import uk.ac.evmerel.dcs.automed.xml.wrappers.DOMWrapperFactory;
import uk.ac.evmerel.dcs.automed.xml.wrappers.XMLSchemaValidator;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * This class provides a number of utility functions that apply to XML
 * DOM (Document Object Model) nodes and trees.
 * 
 */
public class XMLUtilities {
	
	/**
	 * Returns a List containing any of the Element Children of
	 * this Element.
	 */
	public static LinkedList getElementChildren(Element element) {
		// The result keeps document order and is empty when no child is an element.
		NodeList nodeList = element.getChildNodes();
		LinkedList elementList = new LinkedList();
		
		for (int counter = 0; counter < nodeList.getLength(); counter++) {
			if (nodeList.item(counter).getNodeType() == Node.ELEMENT_NODE)
				elementList.add(nodeList.item(counter));
		}
		
		return elementList;
	}
	
	public static String getElementPathExpression(Element element) {
		
		Node node = element;
		String path = "";
		
		// The loop always ends with the Document node, whose DOM name is "#document", and
		// substring(10) drops that leading "/#document". For a root "a" with child "b" it builds
		// "/#document/a/b" and returns "/a/b". The element must therefore belong to a Document.
		do {
			path = '/' + node.getNodeName() + path;
			node = node.getParentNode();
		} while (node != null);
		
		// remove the Document node
		return path.substring(10);
		
	}
	
	/**
	 * This method finds the vertical path between nodeA and nodeB
	 * through the tree.
	 * </p>
	 * Nodes met on the way from nodeA up towards the common ancestor are
	 * added to the front of nodeListA, and nodes met on the way from nodeB
	 * up towards it are added to the end of nodeListB.
	 * </p>
	 * The return int indicates the routes:<br>
	 * 1: nodeB is nodeA or one of its ancestors; nodeListA holds the path
	 * from nodeB down to nodeA<br>
	 * 2: nodeA is an ancestor of nodeB; nodeListB holds the path from nodeB
	 * up to nodeA<br>
	 * 3: neither node is an ancestor of the other, and nodeB is closer to
	 * the root than nodeA<br>
	 * 4: neither node is an ancestor of the other, and nodeB is further
	 * from the root than nodeA<br>
	 * 5: neither node is an ancestor of the other, and both are of equal
	 * depth<br>
	 * For routes 3 to 5 nodeListA holds the path from the common ancestor
	 * down to nodeA, and nodeListB the path from nodeB up to, but not
	 * including, the common ancestor.
	 */
	@SuppressWarnings("unchecked")
	public static int findPath(Node nodeA, Node nodeB, LinkedList nodeListA,
							   LinkedList nodeListB) {
		
		int nodeBDepth = XMLUtilities.getNodeDepth(nodeB);
		int nodeADepth = XMLUtilities.getNodeDepth(nodeA);
		
		Node pointerA = nodeA;
		Node pointerB = nodeB;
		
		// The deeper pointer is raised until both sit at the same depth. From there, a match means
		// one node is an ancestor of the other. Otherwise climbing both in step stops first at the
		// lowest common ancestor. Both nodes must be in the same Document.
		if (nodeBDepth >= nodeADepth) {
			int difference = nodeBDepth - nodeADepth;
			for (int counter = 0; counter < difference; counter++) {
				pointerB = pointerB.getParentNode();
			}
		} else {
			int difference = nodeADepth - nodeBDepth;
			for (int counter = 0; counter < difference; counter++)
				pointerA = pointerA.getParentNode();
		}
		
		if (pointerA == pointerB) {
			// nodeB is an ancestor of (or the same node as) nodeA
			if (nodeBDepth <= nodeADepth) {
				// With nodeA == nodeB the loop adds nothing and nodeListA becomes [nodeA]. Entries
				// are added to whatever the caller's lists already hold.
				for (Node node = nodeA; node != nodeB; 
						node = node.getParentNode()) {
					nodeListA.addFirst(node);
				}
				nodeListA.addFirst(pointerA);
				
				return 1;
				
			} else {
				for (Node node = nodeB; node != nodeA; 
						node = node.getParentNode()) {
					nodeListB.addLast(node);
				}
				nodeListB.addLast(pointerB);
				
				return 2;
				
			}
		} else {
			
			// nodeA and nodeB have at least one parent in common
			while (true) {
				pointerA = pointerA.getParentNode();
				pointerB = pointerB.getParentNode();
				
				if (pointerA == pointerB) {
					break;
				}
			}
						
			Node nodeAncestor;
			
			for (Node node = nodeA; node != (nodeAncestor = pointerA); 
					node = node.getParentNode()) {
				nodeListA.addFirst(node);
			}
			nodeListA.addFirst(nodeAncestor);
			
			for (Node node = nodeB; node != nodeAncestor; 
					node = node.getParentNode()) {
				nodeListB.addLast(node);
			}
			
			// The route number is decided from the original depths. For nodeA at depth 3 and nodeB
			// at depth 1 with no shared line of descent, this returns 3.
			if (nodeBDepth < nodeADepth)
				return 3;
			else if (nodeBDepth > nodeADepth)
				return 4;
			else
				return 5;
		}
	}
	
	/**
	 * Returns a LinkedList of Node objects that are at a particular
	 * depth in the tree. If the parameter is the Document node, the
	 * search starts from its document element.
	 */
	@SuppressWarnings("unchecked")
	public static LinkedList getLevel(Node node, int level) {
		
		LinkedList list = new LinkedList();
		
		Node pointer = null;
		
		// A Document is replaced by its document element, so level 0 returns the root element.
		if (node.getNodeType() == Node.DOCUMENT_NODE)
			pointer = ((Document) node).getDocumentElement();
		else
			pointer = node;
			
		helpGetLevel(list, pointer, level);
		
		return list;
	}
	
	public static LinkedList getTextNodes(Element element) {
		// The result is null, not an empty list, when the element has no text or CDATA children.
		LinkedList list = null;
		
		if (hasTextNodes(element)) {
		
			list = new LinkedList();
			
			NodeList nodeList = element.getChildNodes();
			
			for (int counter = 0; counter < nodeList.getLength(); counter++) {
				if (isTextNode(nodeList.item(counter)))
					list.add(nodeList.item(counter));
			}
		}
		
		return list;
	}
	
	// recursive method to get nodes in a particular level
	@SuppressWarnings("unchecked")
	private static void helpGetLevel(LinkedList list, Node node, int level) {
		
		// if the depth has reached the level requested
		if (level == XMLUtilities.getNodeDepth(node))
			list.addLast(node);
		else {
			// otherwise, recurse through the children
			if (node.hasChildNodes()) {
				NodeList nodeList = node.getChildNodes();
				int childCount = getChildCount(node);
				
				for (int counter = 0; counter < childCount; counter++) {
					XMLUtilities.helpGetLevel(list, 
											  nodeList.item(counter), 
											  level);
				}
			}
		}
	}
	
	/**
	 * Returns a LinkedList of Element objects that are at a particular
	 * depth in the tree. If the parameter is the Document node, the
	 * search starts from its document element.
	 */
	@SuppressWarnings("unchecked")
	public static LinkedList getElementLevel(Node node, int level) {
		
		LinkedList list = new LinkedList();
		
		Node pointer = null;
		
		if (node.getNodeType() == Node.DOCUMENT_NODE)
			pointer = ((Document) node).getDocumentElement();
		else
			pointer = node;
			
		helpGetElementLevel(list, pointer, level);
		
		return list;
	}
	
	// recursive method to get elements in a particular level
	@SuppressWarnings("unchecked")
	private static void helpGetElementLevel(LinkedList list, Node node, 
									 		int level) {
		
		// if the depth has reached the level requested
		if (level == XMLUtilities.getNodeDepth(node)
				&& node.getNodeType() == Node.ELEMENT_NODE) {
			list.addLast(node);
		} else {
			// otherwise, recurse through the children
			if (node.hasChildNodes()) {
				NodeList nodeList = node.getChildNodes();
				int childCount = getChildCount(node);
				
				for (int counter = 0; counter < childCount; counter++) {
					XMLUtilities.helpGetElementLevel(list, 
											  nodeList.item(counter), 
											  level);
				}
			}
		}
	}
	
	/**
	 * Returns the depth of the DOM tree parsed by the Document passed
	 * as the parameter to this method.
	 */
	public static int getDepth(Document contextDocument) {
		
		DocumentTraversal traversalDoc = (DocumentTraversal) contextDocument;
		TreeWalker walker = traversalDoc.createTreeWalker(contextDocument, 
									NodeFilter.SHOW_ALL, 
									null, 
									false);
		
		Node node = walker.getRoot();
		Node nextNode = null;
		int depth = 0;
		int count = 0;
		
		// nextNode starts after the root, so the Document itself is not visited. Attributes are
		// not visited by a tree walker. A root whose only child is text gives depth 1.
		while ((nextNode = walker.nextNode()) != null) {
			if ((count = getNodeDepth(nextNode)) > depth)
				depth = count;
		}
		
		return depth;
	}
	
	/**
	 * Returns the depth of the Node passed as the single parameter.
	 * 
	 * The parameter may be any type of Node. The depth is determined by
	 * the getParentNode method calls, less one, so that the document
	 * element has depth 0, as does the Document node itself.
	 */
	public static int getNodeDepth(Node node) {
		int counter = 0;
		Node pointer = node;
		
		// The Document has no parent, so the general rule would give it -1. It is pinned to 0
		// instead.
		if (node.getNodeType() == Node.DOCUMENT_NODE)
			return 0;
		
		while ((pointer = pointer.getParentNode()) != null)
			counter++;
		
		// The root element has one parent, the Document, so it gets 1 - 1 = 0, and its children
		// get 1. A node with no parent, such as an Attr, gets -1.
		return counter-1;
	}
	
	/**
	 * Returns the number of child Nodes belonging to the Node
	 * passed as the parameter to this method. This method also
	 * counts mark-up/non-Element nodes such as PCData that contains,
	 * for example, whitespace.
	 */
	public static int getChildCount(Node node) {
		
		if (node.hasChildNodes()) {
			int count = 0;
			Node pointer = null;
			
			pointer = node.getFirstChild();
			count++;
			
			while ((pointer = pointer.getNextSibling()) != null)
				count++;
			
			return count;
		} else return 0;
	}
	
	/**
	 * Returns the number of child ELEMENT nodes belonging to the Node
	 * passed as the parameter to this method. 
	 * 
	 * Other, non-Element Nodes such as PCData that contain white space
	 * are not counted.
	 */
	public static int getElementChildCount(Node node) {
		
		if (node.hasChildNodes()) {
			int count = 0;
			Node pointer = null;
			
			pointer = node.getFirstChild();
			// do-while is safe here because hasChildNodes guarantees a first child.
			do {
				if (pointer.getNodeType() == Node.ELEMENT_NODE )
					count++;
			} while ((pointer = pointer.getNextSibling()) != null);
			
			return count;
		} else return 0;
	}
	
	public static int getTextChildCount(Node node) {
		
		if (node.hasChildNodes()) {
			int count = 0;
			Node pointer = null;
			
			pointer = node.getFirstChild();
			do {
				if (isTextNode(pointer)) {
					count++;
				}
			} while ((pointer = pointer.getNextSibling()) != null);
			
			return count;
		} else return 0;
	}
	
	/**
	 * Returns the "order" in which the Node occurs within the
	 * list of siblings to which its parent refers. The first node has
	 * number 1.
	 */
	public static int getNodeOrder(Node node) {
		// find the children and count until this child is found
		
		int count = 0;
		Node pointer = null;
		
		// The node must have a parent and be one of its children. Counting is 1-based over all
		// node types.
		pointer = node.getParentNode().getFirstChild();
		count++;
		
		while (pointer != node) {
			pointer = pointer.getNextSibling();
			count++;
		}
		
		return count;
	}
	
	public static int getTextNodeOrder(Node node) throws XMLException {
		// find the children and count until this child is found
		
		int count = 0;
		Node pointer = null;
		
		if (!isTextNode(node))
			throw new XMLException("Was expecting a text node!");
		
		// Only text and CDATA siblings are counted. For children [text, element, cdata] the CDATA
		// node gets order 2.
		pointer = node.getParentNode().getFirstChild();
		if (isTextNode(pointer))
			count++;
		
		while (pointer != node) {
			pointer = pointer.getNextSibling();
			if (isTextNode(pointer))
				count++;
		}
		
		return count;
	}
	
	public static int getElementNodeOrder(Element element) throws XMLException {
		// find the children and count until this child is found
		
		int count = 0;
		Node pointer = null;
		
		// Only element siblings are counted, 1-based. The element must have a parent.
		pointer = element.getParentNode().getFirstChild();
		if (pointer.getNodeType() == Node.ELEMENT_NODE)
			count++;
		
		while (pointer != element) {
			pointer = pointer.getNextSibling();
			if (pointer.getNodeType() == Node.ELEMENT_NODE)
				count++;
		}
		
		return count;
	}
	
	public static boolean isTextNode(Node node) {
		
		// CDATA sections count as text. Comments and processing instructions do not.
		if (XMLUtilities.isPCDataNode(node) || 
			XMLUtilities.isCDataNode(node))
			
			return true;
		else return false;
	}
	
	public static boolean isPCDataNode(Node node) {
		
		if (node.getNodeType() == Node.TEXT_NODE)
			return true;
		else return false;
	}
	
	public static boolean isCDataNode(Node node) {
		if (node.getNodeType() == Node.CDATA_SECTION_NODE)
			return true;
		else return false;
	}
	
	public static boolean isElementNode(Node node) {
		if (node.getNodeType() == Node.ELEMENT_NODE)
			return true;
		else return false;
	}
	
	public static boolean hasTextNodes(Element element) {
		if (element.hasChildNodes()) {
			NodeList nodeList = element.getChildNodes();
			
			for (int counter = 0; counter < nodeList.getLength(); counter++) {
				if (isTextNode(nodeList.item(counter)))
					return true;
			}
			
			return false;
			
		} else return false;
	}
	
	public static Document parseFile(String fileName, boolean validateXML) {
		
		try {
			// parse the target file and return a handle to the DOM tree
			DocumentBuilder builder = getDBFactory().newDocumentBuilder();
			
			// Validation runs on the file before it is parsed. A failing schema check reaches the
			// caller.
			if (validateXML) {
				XMLSchemaValidator validator = new XMLSchemaValidator();
				try {
					validator.validateSchema(fileName);
				} catch (XMLException xmle) {
					throw new IllegalArgumentException(xmle.getMessage(), xmle);
				}
			}
			
			return builder.parse(fileName);
			
		} catch (UTFDataFormatException UTFD) {
			System.err.println("Problem while parsing XML document: check that "+
					           "it escapes all special characters.");
			UTFD.printStackTrace();
		} catch (ParserConfigurationException PCE) {
			PCE.printStackTrace();
		} catch (SAXException SAXE) {
			throw new IllegalArgumentException(SAXE.getMessage(), SAXE);
		} catch (IOException IOE) {
			IOE.printStackTrace();
		}
		
		return null;
	}
	
	public static void writeDOM(Document node, String fileName) {
	// writes out a DOM node back to the file system
	
		try {
			Transformer transformer = TransformerFactory.newInstance().
									  	  	  	   newTransformer();
			// The output starts directly with the root element and has no XML declaration.
			// Failures are printed, not thrown.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, 
									"yes");
			try (FileWriter out = new FileWriter(fileName)) {
				transformer.transform(new DOMSource(node), new StreamResult(out));
			}
			
		} catch (Exception e) {
			System.out.println("Unable to serialize file!");
			e.printStackTrace();
		}
	}	
	public static void writeDOM(Document node, String path, String fileName) {
		// writes out a DOM node back to the file system
			writeDOM(node,path+fileName);
	}
		
	/**
	 * The XMLUtilities method fileCreate is a clean way of creating a DOM file of the 
	 * specified name and path. Note, path should end in the / character.
	 */
	
    public static org.w3c.dom.Document fileCreate(org.w3c.dom.Element root,String path, String filename) {
    
        Document document = null;
        try {

            // The file holds just an empty root with the root's own prefix declaration. It is
            // parsed back and then deleted. Attributes and children of root are not carried, and
            // any existing file of that name is overwritten. Returns null on failure.
            File file = new File(path+filename);
                   
            FileWriter fileWrite = new FileWriter(file);
            if (root.getPrefix() == null) {
                fileWrite.write("<"+ root.getNodeName()+ "/>");
            } else {
                fileWrite.write("<"+root.getNodeName()+" xmlns:"+root.getPrefix()+"=\""+root.getNamespaceURI()+"\"/>");
            }                                                          

            fileWrite.flush();
            fileWrite.close();
            document = getDBFactory().newDocumentBuilder().parse(file);
            file.delete();

        } catch (Exception e) {
            System.out.println("Unable to create file!");
            e.printStackTrace();
        }
        return document;
    }
    
	public static Document duplicateDOM(Document inputTree) {
	/**
	 * This method takes the input DOM and duplicates all of its
	 * nodes.
	 */
		
		Document outputTree = fileCreate(inputTree.getDocumentElement(),"","NodeUtilityTempFile.xml");
		// fileCreate writes its file into the current working directory, and a null result from it
		// makes this line fail.
		Element outputRoot 	= outputTree.getDocumentElement(); // retrieve the instantiated root
		
		Node inputRoot		= inputTree.getDocumentElement();
		NamedNodeMap inputAttributes = inputRoot.getAttributes();
		
		for (int counter = 0; counter < inputAttributes.getLength(); counter++) {
			
			Attr attribute = (Attr) inputRoot.getAttributes().item(counter);
			
			// attributes with a prefix are imported, except the root's own namespace declaration
			if (attribute.getPrefix() == null) {
			    outputRoot.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
			} else if (!(attribute.getLocalName().equals(inputRoot.getPrefix()))) {
			    outputRoot.setAttributeNode((Attr) outputTree.importNode(attribute, false));
			}
			
		}
				   
		// Each child is imported deeply, so the result shares no nodes with inputTree.
		NodeList rootChildren = inputRoot.getChildNodes();
		for (int counter = 0; counter < rootChildren.getLength(); counter++) {
			outputRoot.appendChild(outputTree.importNode(rootChildren.item(counter),true));
		}
		
		return outputTree;
		
	}
	
	public static Document duplicateDOM(String fileName, boolean validate) {
	// parse the appropriate file and duplicate its DOM
		
		return duplicateDOM(parseFile(fileName, validate));
	}	
	public static Document addGenericRoot(Document inputTree, String rootName) {
	    // creates a new generic Document with an appended root element
            // containing inputTree as a child.  
        try {
            // The file is created in the current working directory and removed once parsed.
            // inputTree itself is not changed, since its root is imported as a deep copy.
            File root = new File("AutoMedXMLTempFile");
            FileWriter fileWrite = new FileWriter(root);
            root.isHidden();
            fileWrite.write("<"+rootName+"/>");
            fileWrite.flush();
            fileWrite.close();
            Document outputTree = getDBFactory().newDocumentBuilder().parse(root);
            root.delete();
            Element inputRoot = inputTree.getDocumentElement();
            Element outputRoot = outputTree.getDocumentElement();
            outputRoot.appendChild(outputTree.importNode(inputRoot,true));
            return outputTree;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } 
    }
    
	/**
	 * Returns a nameSpace aware DocumentBuilderFactory
	 */
	private static DocumentBuilderFactory getDBFactory() {
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed in duplicateDOM, where getPrefix and getLocalName on
		// attributes depend on a namespace-aware parse.
		factory.setNamespaceAware(true);
		
		// do not resolve external entities while parsing
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException PCE) {
			// the parser does not support these features; keep its defaults
		}
		
		return factory;
	}
	
	public static void listTransformationPathway(String startingSchema, String targetSchema) {
		Schema schema = null;	
		try {
			System.out.println();
			PrintUtility.title("Transformation pathway from "+startingSchema+" to "+targetSchema);	
			schema = Schema.getSchema(startingSchema);
			
			Transformation[] transformations;		
			// list all schemas in the transformation pathway
			ArrayList pathwayNodes = new ArrayList();		
			// Each step follows the first transformation that leads on from the current schema. The
			// walk ends at the target, or at a schema already visited. Every schema on the way must
			// have a transformation that leads on, or transformations[next] throws.
			do {
				transformations = schema.getTransformations();			
				int next = 0;
				while (!transformations[next].getFromSchema().equals(schema))
					next++;
				System.out.println(transformations[next].toString());
				pathwayNodes.add(schema);
				schema = transformations[next].getOtherSchema(schema);
			} while (!pathwayNodes.contains(schema) && !schema.getName().equals(targetSchema));
			
				
			System.out.println();
		}catch (NotFoundException NFE) {
			NFE.printStackTrace();
		}		
	}  
        public static void main(String[] args) {
            try {
                String biomapFile = documentURL("biomapFile");
                String globalFile = documentURL("globalFile");
                String globalName = "global";
                String biomapName = "biomap";
                // An existing schema with the same name is retracted first, so each run starts
                // from a fresh one.
                if (Schema.exists(globalName))
                    Schema.getSchema(globalName).retract();
                DOMWrapper globalWrapper = (DOMWrapper) DOMWrapper.selectNewAutoMedWrapper("","",null,"org.w3c.dom",globalFile,globalName,new DOMWrapperFactory());
                globalWrapper.getInputDoc();
                globalWrapper.getSchemaUIDDoc();
                globalWrapper.getSchema().listSchema();
                
                if (Schema.exists(biomapName))
                    Schema.getSchema(biomapName).retract();
                DOMWrapper biomapWrapper = (DOMWrapper) DOMWrapper.selectNewAutoMedWrapper("","",null,"org.w3c.dom",biomapFile,biomapName,new DOMWrapperFactory());
                biomapWrapper.getInputDoc();
                biomapWrapper.getSchemaUIDDoc();
                biomapWrapper.getSchema().listSchema();
                
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            
        }

	/**
	 * Returns the URL of a document that main wraps, as the setting of that name in xml.properties
	 * (beside this class) gives it: a file:// or http:// URL, or the name of a document shipped
	 * beside the settings, copied to a temporary file when it is packed in a jar
	 */
	private static String documentURL(String setting) throws IOException {
		Properties settings = new Properties();
		try (InputStream in = XMLUtilities.class.getResourceAsStream("xml.properties")) {
			settings.load(in);
		}
		String value = settings.getProperty(setting);
		if (value.indexOf("://") >= 0)
			return value;
		URL shipped = XMLUtilities.class.getResource(value);
		File file;
		if (shipped.getProtocol().equals("file"))
			file = new File(URI.create(shipped.toString()));
		else {
			file = File.createTempFile(setting, ".xml");
			file.deleteOnExit();
			try (InputStream in = shipped.openStream()) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return "file://" + file.getAbsolutePath();
	}
}
