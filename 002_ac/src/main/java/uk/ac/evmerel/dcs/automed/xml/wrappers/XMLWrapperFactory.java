package uk.ac.evmerel.dcs.automed.xml.wrappers;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

import uk.ac.evmerel.dcs.automed.xml.XMLConstants;
import uk.ac.evmerel.dcs.automed.xml.XMLModel;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Protocol;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

/**
 * What the factories of the XML wrappers share. They wrap the XML document at a file:// or
 * http:// URL as an XMLDSS schema of the xml model (XMLModel), which is defined the first time it
 * is asked for. Each element of the wrapper's XMLDSS tree becomes an xmlElement named by its UID
 * (&lt;&lt;book$1&gt;&gt;), each attribute an xmlAttribute (&lt;&lt;book$1,isbn&gt;&gt;), the
 * text the one text object (&lt;&lt;text&gt;&gt;), and each child an xmlNestList with its place
 * among the children of its parent (&lt;&lt;2,book$1,title$1&gt;&gt;).
 */
public abstract class XMLWrapperFactory extends AutoMedWrapperFactory {

	protected XMLWrapperFactory() {
		setModelBaseName(XMLConstants.model);
	}

	/**
	 * Returns the xml model, defining it first if it is not stored yet
	 */
	public Model getAutoMedModel() {
		new XMLModel();
		try {
			return Model.getModel(XMLConstants.model);
		} catch (NotFoundException e) {
			throw new InconsistentException("Cannot read the model " + XMLConstants.model, e);
		}
	}

	/**
	 * Makes the wrapper of the document at the access method's URL, which reads the document
	 */
	protected abstract XMLWrapper newXMLWrapper(Schema s, AccessMethod accessMethod) throws Exception;

	/**
	 * Wraps the document at the URL as the new source schema; when that fails the schema is not
	 * kept
	 */
	protected AutoMedWrapper newAutoMedWrapper(String user, String password, Protocol protocol, String driver,
			String url, String sourceSchemaName) throws AutoMedException {
		Model model = getAutoMedModel();
		Schema s = Schema.createSchema(sourceSchemaName, true);
		try {
			XMLWrapper wrapper = newXMLWrapper(s,
					AccessMethod.createAccessMethod(s, url, protocol, driver, user, password, getFeatures()));
			populateSchema(s, wrapper.getSchemaUIDDoc(), model);
			return wrapper;
		} catch (Exception e) {
			s.retract();
			if (e instanceof DataSourceException)
				throw (DataSourceException) e;
			throw new DataSourceException("Cannot wrap the XML document " + url, e);
		}
	}

	private static void populateSchema(Schema s, Document schemaUIDDoc, Model model) throws Exception {
		Map<Node, SchemaObject> elements = new HashMap<Node, SchemaObject>();
		SchemaObject text = null;
		TreeWalker tw = ((DocumentTraversal) schemaUIDDoc).createTreeWalker(schemaUIDDoc,
				NodeFilter.SHOW_ELEMENT | NodeFilter.SHOW_TEXT, null, false);
		for (Node n = tw.nextNode(); n != null; n = tw.nextNode()) {
			SchemaObject object;
			if (XMLUtilities.isElementNode(n)) {
				NamedNodeMap attributes = n.getAttributes();
				object = s.createSchemaObject(model.getConstruct(XMLConstants.element),
						new Object[] {attributes.getNamedItem(XMLConstants.AutoMedID).getNodeValue()});
				elements.put(n, object);
				for (int i = 0; i < attributes.getLength(); i++)
					if (!attributes.item(i).getNodeName().equals(XMLConstants.AutoMedID))
						s.createSchemaObject(model.getConstruct(XMLConstants.attribute),
								new Object[] {object, attributes.item(i).getNodeName(), "optional"});
			} else {
				if (text == null)
					text = s.createSchemaObject(model.getConstruct(XMLConstants.text), new Object[] {XMLConstants.text});
				object = text;
			}
			if (elements.containsKey(n.getParentNode()))
				s.createSchemaObject(model.getConstruct(XMLConstants.nestList),
						new Object[] {String.valueOf(XMLUtilities.getNodeOrder(n)), elements.get(n.getParentNode()), object});
		}
	}
}
