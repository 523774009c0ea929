package uk.ac.evmerel.dcs.automed.xml.utilities;

import java.io.File;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * General Utility service for printing XML documents, plus general utility.
 */
public class PrintUtility {
	
	/**
	 * Default banner width for banner, title and pretty print.
	 */
	private static int bannerWidth = 90;
	
      /**
       * Writes a DOM document to a specified location.
       * @param 	document	Document to be printed.
       * @param	location	Location to which the document should be printed.
       */
      public static void printDocument(Document document, File location) {
		try {
			// question: is the transformer factory  actually singleton?
			Transformer transformer =
				TransformerFactory.newInstance().newTransformer();
			// Dropping the XML declaration means the output starts directly with the root element.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(location));
		} catch (TransformerException e) {
			// Failures are only printed here, so the caller gets no signal and the target may be
			// left partial or empty.
			e.printStackTrace();
		}
	}
	
      /**
       * Writes a DOM document to standard output.
       * @param 	document	Document to be printed.
       */
      public static void printDocument(Document document) {
		try {
			// question: is the transformer factory  actually singleton?
			Transformer transformer =
				TransformerFactory.newInstance().newTransformer();
			// Same output settings as the file variant, but written to standard output.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(System.out));
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}
	
	// General utility.
	/**
	 * Draws a banner on console output.
	 * @param	width	Width of drawn banner.
	 */
	public static void banner(int width) {
		for (int i= 0; i < width ; i++) {
			System.out.print("*");
		}
		System.out.println();
	}
	
	/**
	 * Draws a title on console output, with default margins.
	 * @param	title	Title which will be drawn.
	 */
	public static void title(String title) {
		int len = title.length();
		banner(bannerWidth);
		// Left run is half the free space minus the three-space gap. Titles over 84 characters
		// print no stars and overrun the banner. A null title fails at length().
		for (int i=0; i< ((bannerWidth - len) / 2) -3 ; i++) {
			System.out.print("*");
		}
		System.out.print("   ");
		System.out.print(title);
		System.out.print("   ");
		// Right run fills the rest so the middle line is bannerWidth wide. For a 10-character
		// title, 37 + 3 + 10 + 3 + 37 = 90. For 11 characters it is 36 and 37, with the odd star
		// on the right.
		for (int i=0; i< bannerWidth - ((bannerWidth - len) / 2) -3 - len; i++) {
			System.out.print("*");
		}
		System.out.println();
		banner(bannerWidth);
	}
	
	/**
	 * Draws a banner on console output, with default banner width.
	 */
	public static void banner() {
		for (int i= 0; i < bannerWidth; i++) {
			System.out.print("*");
		}
		System.out.println();
	}

      /**
       * Prints an indented textual representation of the DOM
       * below a title, followed by a closing banner.
       * @param 	root_node	Node of document to print.
       * @param 	title		Title/instructions to print with the document.
       */
	public static void prettyPrint(Node root_node, String title) {
		String lead = ""; // leading string
		Node root = root_node;
			
		// For a whole document, printing starts at its document element, so the prolog is left
		// out.
		if (root_node.getNodeName() == "#document")
			root = ((Document)root_node).getDocumentElement();
		String toPrint = lead + treatNodes(root, lead);
		title(title);
		System.out.print(toPrint);
		banner(bannerWidth);
	}

      /**
       * Same as prettyPrint(Node root_node, String title) but
       * without a title.
       * @param 	root_node	Node of document to print.
       */
    public static void prettyPrint(Node root_node) {
        String lead = "";
        Node root = root_node;
        if (root_node.getNodeName() == "#document")
            root = ((Document)root_node).getDocumentElement();
        String toPrint = lead + treatNodes(root, lead);
        banner();
        System.out.print('\n' + toPrint);
        banner();
        System.out.println();
    }
    
    

	/**
	 * Returns string representation of part of document.
	 * @param 	n	Node from which tree will be drawn.
	 * @param 	lead		Lead to go before text.
	 */
    private static String treatNodes(Node n, String lead) {
        String item;
        String indentUnit = "    ";

        // we expect that root node will be element node
        if (n.getNodeType() == Node.ELEMENT_NODE) {
            // Indentation comes from the node's depth in the tree, not from the lead passed in, so
            // each call works out its own indent.
            for (int i = 0; i < XMLUtilities.getNodeDepth(n); i++)
                lead = lead + indentUnit;
            // generate a string of node tagname plus attributes and values
            item = lead + '<' + n.getNodeName();
            // add attributes and their values
            if (n.hasAttributes()) {
                for (int i = 0; i < n.getAttributes().getLength(); i++) {
                    item = item +
                    " " + // space to separate attributes
                    n.getAttributes().item(i).getNodeName() +
                    "=\""  + 
                    n.getAttributes().item(i).getNodeValue() +
                    "\"";
                }
            }

            // if the node has childnodes, generate a close tag and
	    // add on the childnodes.  Otherwise, just use a '/>'
	    // (similar to XML docs).
            if (n.hasChildNodes()) {
                item = item + ">\n";
                for (int i = 0; i < XMLUtilities.getChildCount(n); i++) {
                    // Children get an empty lead because their indent is computed again from their
                    // own depth.
                    item = item + treatNodes(n.getChildNodes().item(i), "");
                }
                for (int i = 0; i < XMLUtilities.getNodeDepth(n); i++)
                    item = item + indentUnit;
                item = item + "</" + n.getNodeName() + ">\n";
                // The lead variable is reused as the return value for every branch.
                lead = item;
            } else {
                lead = item + "/>\n";
            }
        } else if (XMLUtilities.isPCDataNode(n)) {
            // Whitespace-only text, such as the line breaks between tags, is dropped. Other text
            // is printed trimmed.
            if 	(!(n.getNodeValue().trim().equals(""))) {
                for (int i = 0; i < XMLUtilities.getNodeDepth(n); i++)
                    lead = lead + indentUnit;
                lead = lead + n.getNodeValue().trim() + '\n';
            }
        } else if (XMLUtilities.isCDataNode(n)) {
            for (int i = 0; i < XMLUtilities.getNodeDepth(n); i++)
                lead = lead + indentUnit;
            // CDATA is printed even when empty, unlike plain text.
            lead = lead + n.getNodeValue().trim() + '\n';
        } else if (n.getNodeType() == Node.COMMENT_NODE) {
            // comment node
            for (int i = 0; i < XMLUtilities.getNodeDepth(n); i++)
                lead = lead + indentUnit;
            item = lead + "<!--";
            item =  item + n.getNodeValue();
            lead = item + "-->\n";
        } else if (n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
            for (int i = 0; i < XMLUtilities.getNodeDepth(n); i++)
                lead = lead + indentUnit;
            item = lead + "<?";
            item =  item + n.getNodeName() + ' ' + n.getNodeValue();
            lead = item + "?>\n";
        }
        // Node types not handled above give back the incoming lead unchanged, which is empty for
        // children.
        return lead;       
    }

	
}
