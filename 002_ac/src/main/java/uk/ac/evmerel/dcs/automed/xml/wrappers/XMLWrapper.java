package uk.ac.evmerel.dcs.automed.xml.wrappers;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.apache.xpath.domapi.XPathEvaluatorImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.w3c.dom.traversal.TreeWalker;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.Cell;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;
import uk.ac.evmerel.dcs.automed.qproc.StandardFunctionTable;
import uk.ac.evmerel.dcs.automed.xml.XMLException;
import uk.ac.evmerel.dcs.automed.xml.XMLNotFoundException;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Protocol;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.AutoMedQuery;
import uk.ac.ic.doc.automed.wrappers.AutoMedResult;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

/**
 * The class <code>XMLWrapper</code> as an abstract class
 * which needs to be extended by all XMLWrappers. It implements
 * the functionality for creating the various types of XMLDSS,
 * and negotiating with local StoreRs for retrieving XML
 * instance data.
 *
 */
public abstract class XMLWrapper
    extends AutoMedWrapper
{
  /**
   * The schema for the representation of the XML document.
   */
  protected Document schemaDoc;

  /**
   * The schema for the representation of the XML document
   * represented using AutoMed UIDs.
   */
  protected Document schemaUIDDoc;

  protected ArrayList queryList = new ArrayList();

  /**
   * Static, so every wrapper instance shares one result list, and each executeXMLQuery call
   * replaces it.
   */
  protected static ArrayList resultList = new ArrayList();

  Protocol protocol = null;

  /**
   * The name of the schema - used only for the
   * schema wrapper.
   */
  String sName;

  /**
   * The id of the schema - used only for the
   * schema wrapper.
   */
  int sid;

  /**
   * A string representation of the separator used to construct
   * AutoMed unique IDs in XML schemas.
   */
  static char separator = '$';

  /**
   * Returns the schema that describes the structure
   * of the XML document.
   * @return the schema that describes the structure
   * of the XML document.
   */
  public final Schema getXMLDSS() {
    return s;
  }


  /**
   * Returns the schema for the representation of the XML document
   * represented using DOM.
   * @return the schema for the representation of the XML document
   * represented using DOM.
   * @throws XMLNotFoundException
   */
  public final Document getSchemaDoc() throws XMLNotFoundException {
    if (schemaDoc != null)
      return schemaDoc;
    else if (schemaUIDDoc != null) {
      // The IDs are stripped from a copy, so schemaUIDDoc keeps them; the result is cached in
      // schemaDoc.
      schemaDoc = XMLUtilities.duplicateDOM(schemaUIDDoc);

      TreeWalker tw = ( (DocumentTraversal) schemaDoc).createTreeWalker(schemaDoc,
          NodeFilter.SHOW_ELEMENT, null, false);
      Node node = tw.getRoot();
      // The walker's root is the Document node itself, which has no attributes, so the first
      // nextNode gives the document element. A document with no elements leaves node null here.
      node = tw.nextNode();

      do {
        // removeNamedItem throws DOMException if an element has no AutoMedID, so every element of
        // schemaUIDDoc must carry one.
        node.getAttributes().removeNamedItem("AutoMedID");
      }
      while ( (node = tw.nextNode()) != null);

      return schemaDoc;
    }
    else
      throw new XMLNotFoundException("DOM schema not present!");
  }

  /**
   * Returns a schema document where the elements have
   * UIDs of the form
   * <element-name>$<current-number-of-occurrences>
   * @return a schema document where the elements have
   * UIDs of the form
   * <element-name>$<current-number-of-occurrences>
   * @throws XMLNotFoundException
   */
  public final Document getSchemaUIDDoc() throws XMLNotFoundException {
    if (schemaUIDDoc != null)
      return schemaUIDDoc;
    else
      throw new XMLNotFoundException("Schema with UIDs not present!");
  }

  protected void connect() throws DataSourceException {
    if (this.url.startsWith("http://")) {
      try {
        URL xmlURL = new URL(this.url);
        DataInputStream dis = new DataInputStream(xmlURL.openStream());
        // Reading one byte confirms the resource can be opened; its content is not kept.
        dis.read();
        dis.close();
      }
      catch (MalformedURLException e) {
        throw new DataSourceException("URL " + this.url +
            " is malformed. Wrapper was not created.");
      }
      catch (IOException ioe) {
        throw new DataSourceException(
            "I/O Exception, wrapper was not created.");
      }
    }
    else if (this.url.startsWith("file://")) {
      try {
        // Only the URI syntax is checked here, not whether the file exists.
        URI xmlURI = new URI(this.url);
      }
      catch (URISyntaxException e) {
        throw new DataSourceException("URI syntax error!");
      }
    }
    else {
      throw new DataSourceException(
          "URI should be of the form http://... or file://...!\n" + this.url +
          " given instead!");
    }

  }

  /**
   * Local queries are not supported by XML wrappers.
   * @param aq the query.
   * @return always <code>null</code>.
   */
  public AutoMedResult executeLocalQuery(AutoMedQuery aq) {
    return null;
  }

  /**
   * Returns the schema name.
   * @return the schema name.
   * @throws XMLNotFoundException
   */
  public final String getSchemaName() throws XMLNotFoundException {
    if (sName != null)
      return sName;
    else if (s != null)
      return s.getName();
    else
      throw new XMLNotFoundException("Null schema name!");
  }

  /**
   * Returns the URI.
   * @return the URI.
   * @throws XMLNotFoundException
   */
  public final String getURI() throws XMLNotFoundException {
    if (this.url != null)
      return this.url;
    else
      throw new XMLNotFoundException("URL is null!");
  }

  /**
   * Method used by SAX to set the XML schema with AutoMed UIDs assigned.
   * @param schemaUIDDoc the XML schema with AutoMed UIDs.
   */
  final void setSchemaUIDDoc(Document schemaUIDDoc) {
    this.schemaUIDDoc = schemaUIDDoc;
  }

  /**
   * Method used by SAX to set the XML schema.
   * @param schemaDoc the XML schema.
   */
  final void setSchemaDoc(Document schemaDoc) {
    this.schemaDoc = schemaDoc;
  }

  /**
   * Method to interface with the query processor.
   * @param asg
   * @throws DataSourceException
   * @return result an ASG
   * @see #executeXMLQuery
   */
  public ASG executeIQL(ASG asg) throws DataSourceException {
    // XML query errors are printed and turned into a null result rather than a
    // DataSourceException.
    try {
      // The document answers the query's one scheme; the rest of the query, as a comprehension
      // over it, is evaluated on that extent.
      ArrayList<Cell> schemes = asg.listOfSchemes();
      if (schemes.size() == 1 && schemes.get(0) != asg.root()) {
        ASG result = new ASG(asg.root().copy());
        result.listOfSchemes().get(0).overwrite(executeXMLQuery(new ASG(schemes.get(0).copy())).root());
        new Evaluator(new StandardFunctionTable()).evaluate(result);
        return result;
      }
      return executeXMLQuery(asg);
    }
    catch (XMLNotFoundException e) {
      e.printStackTrace();
      return null;
    }
    catch (XMLException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Executes an XML query.
   * An XML query is a simplified version of IQL queries.
   * @param asg an ASG simulated as an NList simulated
   * as a paren.
   * @throws XMLException
   * @return result an ASG.
   */
  public ASG executeXMLQuery(ASG asg) throws XMLException,
      XMLNotFoundException {
    sid = s.getSID();

    queryList = new ArrayList();
    resultList = new ArrayList();

    String query = asg.toString();
    // Only a single-scheme query is handled; any other count is rejected at the end.
    queryList = asg.listOfSchemes();

    if (queryList.size() == 1) {
      // Keeps everything from the first '<' to the last '>', e.g. "<<book$1>>".
      query = query.substring(query.indexOf("<"), query.lastIndexOf(">") + 1);

      // A scheme without '$' is valid only as exactly <<text>>.
      if ( (query.indexOf(separator) == -1) && (!query.equals("<<text>>"))) {
        // Invalid query...Do something
        throw new XMLException("Invalid query!");
      }

      // Strips the double angle brackets, so "<<book$1>>" becomes "book$1".
      query = query.substring(2, query.length() - 2);

      // Extract elements according to query type
      if (query.indexOf(',') == -1) {
        // With no comma, "text" asks for all text nodes and a UID with one '$', such as "book$1",
        // asks for elements. More '$' signs are rejected.
        if (query.equals("text"))
          return textQuery();
        // Special type of query.
        // This will simply return a list of text nodes.

        else if (query.substring(query.indexOf(separator) + 1).indexOf(
            separator) == -1)
          return elementQuery(query);
        // This will return a list of all the elements with a particular name.

        else
          throw new XMLException(
              "Attribute queries not allowed without the owner element being specified!");
      }
      else if (query.substring(query.indexOf(',') + 1).indexOf(',') == -1) {
        // With one comma the scheme is owner,second. A second part of "text" asks for the owner's
        // text, and a second part with no '$' is an attribute name, as in "book$1,isbn". Otherwise
        // it is a child element UID, as in "book$1,title$2".
        String owner = query.substring(0, query.indexOf(','));
        String second = query.substring(query.indexOf(',') + 1, query.length());

        if (second.equals("text")) {
          if (isAttribute(owner))
            throw new XMLException("Attribute-text queries not allowed!");
          return elementPCDataQuery(owner);
        }
        else if (second.indexOf(separator) == -1) {
          return elementAttributeQuery(owner, second);
        }
        else
          return elementElementQuery(owner, second);
      }
      else {
        // With two or more commas the first part is an integer index. For "3,book$1,title$2",
        // index is 3, owner is "book$1", ownerAndChild is "book$1,title$2" and child is
        // "title$2". A non-numeric index throws NumberFormatException.
        String owner = query.substring(query.indexOf(',') + 1,
            query.lastIndexOf(','));

        String ownerAndChild = query.substring(query.indexOf(',') + 1,
            query.length());

        int index = Integer.parseInt(query.substring(0, query.indexOf(',')));

        String child = ownerAndChild.substring(ownerAndChild.indexOf(',') + 1,
            ownerAndChild.length());

        if (child.equals("text")) {
          return elementPCDataQuery(owner, index);
        }
        else if (child.indexOf(separator) == -1)
          throw new XMLException(
              "Element-attribute query cannot have ordering!");
        else
          return elementElementQuery(owner, child, index);
      }
    }
    else {
      throw new XMLException("Cannot handle composite queries yet.");
    }
  }

  /**
   * Any name without '$' is treated as an attribute name.
   */
  private boolean isAttribute(String s) {
    if (s.indexOf(separator) == -1)
      return true;
    else
      return false;
  }

  // Import queries to query an XMLWrapper for data.
  // A concrete class must implement these but better to have them
  // here as abstract so that it doesn't confuse the programmer.

  protected abstract ASG textQuery();

  /**
   * Argument forms follow executeXMLQuery: element UIDs such as "book$1" or an attribute name. The
   * indexed forms also take the leading integer of the scheme.
   */
  protected abstract ASG elementQuery(String element);

  protected abstract ASG elementPCDataQuery(String query);

  protected abstract ASG elementPCDataQuery(String query, int index);

  protected abstract ASG elementAttributeQuery(String query1, String query2);

  protected abstract ASG elementElementQuery(String query1, String query2);

  protected abstract ASG elementElementQuery(String query1, String query2,
                                             int index);

  /**
   * Returns the name of the element in an AutoMed UID of an element.
   * @param UID the AutoMed UID.
   * @return The name of the element in the UID of an element.
   */
  protected String UIDGetElementName(String UID) {
    // Returns the text before the first '$', so "book$2" gives "book". A UID without '$', as for
    // an element lacking AutoMedID, makes substring throw StringIndexOutOfBoundsException.
    return UID.substring(0, UID.indexOf(separator));
  }

  /**
   * Returns the name of the element in an AutoMed UID of an element.
   * @param n an element
   * @return The name of the element in the UID of an element.
   */
  protected String UIDGetElementName(Node n) {
    return UIDGetElementName( ( (Element) n).getAttribute("AutoMedID"));
  }

  /**
   * Gets the element name from an AutoMed UID of an attribute of the form
   * <element-name>$<attribute-name>
   * @param UID an AutoMed UID of the form
   * <element-name>$<attribute-name>
   * and an AutoMed UID of the form
   * <element-name>$
   * @return the element name associated with the attribute.
   */
  protected String UIDGetElementNameFromAttUID(String UID) {
    return UID.substring(0, UID.indexOf(separator));
  }

  /**
   * Gets the attribute name from an AutoMed UID of an attribute of the form
   * <element-name>$<attribute-name>
   * @param UID an AutoMed UID of the form
   * <element-name>$<attribute-name>
   * and an AutoMed UID of the form
   * <element-name>$
   * @return the attribute belonging to the element.
   */
  protected String UIDGetAttNameFromAttUID(String UID) {
    // Returns the text after the last '$', so "book$isbn" gives "isbn". A UID without '$' is
    // returned whole.
    return UID.substring(UID.lastIndexOf(separator) + 1);
  }

  /**
   * Gets from the UID of an element or attribute in an XML instance
   * document the UID of the element or attribute it belongs to
   * in the XMLDSS/Schema of the XML instance document.
   * @param UID
   *  an AutoMed UID in the instance document of an element or
   *  attribute of the following forms:
   *  Element: <element-name>$<schema-id>$<element-count>
   *  Attribute: <element-name>$<attribute-name>
   * @return the UID of an element or attribute in the
   * schema/XMLDSS of an XML document and an AutoMed UID
   * of the form
   * <element-name>$
   */
  protected String UIDGetSchemaUIDFromInstanceUID(String UID) {
    // Drops the last two parts, the schema id and the count, so "book$12$7$3" gives "book$12".
    return UID.substring(0, UID.lastIndexOf(separator, UID.lastIndexOf(separator) - 1));
  }

  /**
   * Gets from the UID of an element or attribute in an XML instance
   * document the UID of the element or attribute it belongs to
   * in the XMLDSS/Schema of the XML instance document.
   * @param n
   * an element with an AutoMed UID in the instance document of an element or
   *  attribute of the following forms:
   *  Element: <element-name>$<schema-id>$<element-count>
   *  Attribute: <element-name>$<attribute-name>
   * @return the UID of an element or attribute in the
   * schema/XMLDSS of an XML document and an AutoMed UID
   * of the form
   * <element-name>$
   */
  protected String UIDGetSchemaUIDFromInstanceUID(Node n) {
    return UIDGetSchemaUIDFromInstanceUID( ( (Element) n).getAttribute("AutoMedID"));
  }

  /**
   * Used to assign unique IDs to each node of the XML document.
   * The IDs will not be inserted into the data-base.
   * The UIDs will be of the form: element_name$global_count
   */
  void assignSchemaUIDs() throws NotFoundException {
    // Counts per element name in document order, so the first two title elements get "title$1" and
    // "title$2".
    HashMap uidTable = new HashMap();

    TreeWalker tw = ( (DocumentTraversal) schemaUIDDoc).createTreeWalker(
        schemaUIDDoc, NodeFilter.SHOW_ELEMENT, null, false);

    Node root = tw.getRoot();
    // Starts at the document element, so the tree must contain at least one element.
    Node n = tw.nextNode();
    String name;

    do {
      name = n.getNodeName();
      Integer current = (Integer) uidTable.get(name);

      if (current == null)
        current = 1;
      else
        current = current + 1;

      uidTable.put(name, current);
      ( (Element) n).setAttribute("AutoMedID",
                                  name + separator + current.toString());
    }
    while ( (n = tw.nextNode()) != null);
  }

  /**
   * Used to assign unique IDs to each node of the XML document.
   * The IDs will not be inserted into the data-base.
   * The UIDs will be of the form: element_name$schema_id$global_count
   */
  void assignInstanceUIDs(Schema m, Document instance) {
    // Walks the schema tree, not the instance. For each schema element, every instance node
    // selected by its path expression is numbered from 1 in document order.
    sid = m.getSID();
    TreeWalker tw = ( (DocumentTraversal) schemaUIDDoc).createTreeWalker(
        schemaUIDDoc, NodeFilter.SHOW_ELEMENT, null, false);

    Node root = tw.getRoot();
    Node n = tw.nextNode();
    String nodeUID;

    new XPathEvaluatorImpl();

    do {
      nodeUID = ( (Element) n).getAttribute("AutoMedID");
      String UID;
      int instanceCount = 0;
      // The path expression is built from the schema element and evaluated with the instance's
      // document element as the context node.
      String query = XMLUtilities.getElementPathExpression( (Element) n);

      Node t;

      try {
        NodeIterator selectedNodes = XPathAPI.eval(instance.
            getDocumentElement(), query).nodeset();
        while ( (t = selectedNodes.nextNode()) != null) {
          instanceCount++;
          // For example, schema UID "title$2" with sid 5 gives "title$2$5$1", then "title$2$5$2".
          UID = nodeUID + separator + sid + separator + instanceCount;
          ( (Element) t).setAttribute("AutoMedID", UID);
        }
      }
      catch (TransformerException ex) {
        // A failed expression is only printed; its instance nodes stay unnumbered and the walk
        // goes on.
        ex.printStackTrace();
      }
    }
    while ( (n = tw.nextNode()) != null);

  }

  /**
   * A wrapper of the document that the access method's URL names, for its source schema.
   */
  protected XMLWrapper(Schema s, AccessMethod accessMethod) {
    super(s, accessMethod);
  }

}
