package uk.ac.ic.doc.automed.xmlschema.tree;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Attribute;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.ComplexType;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Document;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Element;

/**
 * Builds a Swing tree of DefaultMutableTreeNodes from the document, starting at its root element.
 */
public class BuildJTree {

	private Document doc;
	// The types being expanded, from the root down to the current one
	private ArrayList open = new ArrayList();
	public BuildJTree(Document d) {
		doc = d;
	}

	/**
	 * Attributes are added before child elements. A child whose type resolves through
	 * doc.getRootType is expanded recursively, unless that type is already being expanded above it;
	 * any other child becomes a leaf.
	 */
	private DefaultMutableTreeNode processComplexType(ComplexType ct) {
		ArrayList children = ct.getChildren();
		ArrayList attributes = ct.getChildAttributes();

		Element e = null;
		DefaultMutableTreeNode complexNode = new DefaultMutableTreeNode(ct);
		open.add(ct);

		for (int i = 0; i < attributes.size(); i++) {

			Attribute a = (Attribute) attributes.get(i);
			ct.getPrimaryKey();
			complexNode.add(new DefaultMutableTreeNode(a));
		}

		// A null children list means no child elements; the attributes list is used without a null
		// check.
		if (children != null) {
			for (int j = 0; j < children.size(); j++) {

				e = (Element) children.get(j);

				String childTypeName = e.getType();
				ComplexType childType = doc.getRootType(childTypeName);

				if (childType != null && !open.contains(childType)) {
					complexNode.add(processComplexType(childType));
				} else
					complexNode.add(new DefaultMutableTreeNode(e));
			}
		}
		open.remove(ct);
		return complexNode;

	}

	private DefaultMutableTreeNode processRoot() {

		Element e = doc.getRoot();

		// If the root element's type has no root type, the whole tree is that one leaf.
		ComplexType ct = doc.getRootType(e.getType());

		DefaultMutableTreeNode root;
		if (ct != null)
			root = processComplexType(ct);
		else
			root = new DefaultMutableTreeNode(e);
		return root;
	}

	/**
	 * This is the only method to use to initialise a JTree
	 * @return RootNode (i.e. The first node in which all other nodes are added to)
	 */
	public DefaultMutableTreeNode createJTree() {
		return processRoot();
	}

}
