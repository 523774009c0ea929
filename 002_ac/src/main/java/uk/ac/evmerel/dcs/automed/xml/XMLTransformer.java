package uk.ac.evmerel.dcs.automed.xml;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

import uk.ac.evmerel.dcs.automed.xml.utilities.PrintUtility;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * Builds a transformation pathway from one XMLDSS schema to another. Elements are matched by
 * their element names (the UID part between the first and the last '$'), each element of the
 * first schema, in document order, with the first element of that name in the second not
 * matched yet. The matched elements are renamed to the second schema's UIDs; then the objects
 * that only the second schema has are extended, those that only the first has contracted, and an
 * ident step ends the pathway at the second schema.
 */
public class XMLTransformer {

	private static final String noData = "range(Void,Any)";

	private final Schema source;
	private final Document sourceDoc;
	private final Schema target;
	private final Document targetDoc;
	private final List<Transformation> pathway = new ArrayList<Transformation>();

	/**
	 * @param sourceDoc	the XMLDSS tree of the first schema, its elements carrying their UIDs
	 * (XMLDSSFromAMSchema)
	 * @param targetDoc	that of the second schema
	 */
	public XMLTransformer(Schema source, Document sourceDoc, Schema target, Document targetDoc) {
		this.source = source;
		this.sourceDoc = sourceDoc;
		this.target = target;
		this.targetDoc = targetDoc;
	}

	/**
	 * Builds the pathway, one step an object
	 * @param printSteps	print each step as it is made
	 * @param subTransformations	kept for the callers; every object has a step of its own
	 * @param unused	kept for the callers
	 */
	public void transform(boolean printSteps, boolean subTransformations, boolean unused) throws Exception {
		pathway.clear();
		Schema current = source;
		LinkedList<Element> targets = elements(targetDoc);
		for (Element e : elements(sourceDoc))
			for (Element t : targets)
				if (t.getNodeName().equals(e.getNodeName())) {
					targets.remove(t);
					if (!t.getAttribute(XMLConstants.AutoMedID).equals(e.getAttribute(XMLConstants.AutoMedID)))
						current = step(current, current.applyRenameTransformation(
								current.getSchemaObject("<<" + e.getAttribute(XMLConstants.AutoMedID) + ">>"),
								new Object[] {t.getAttribute(XMLConstants.AutoMedID)}), printSteps);
					break;
				}
		// the extends add only objects of the target's, so the names of current are read once
		Set<String> currentNames = names(current);
		for (SchemaObject o : target.getSchemaObjects())
			if (!currentNames.contains(o.getSchemeNamesString())) {
				Object[] values = o.getSchemeDefinition();
				for (int i = 0; i < values.length; i++)
					if (values[i] instanceof SchemaObject)
						values[i] = current.getSchemaObject(((SchemaObject) values[i]).getSchemeNamesString());
				current = step(current, current.applyExtendTransformation(o.getConstruct(), values, noData, null), printSteps);
			}
		Set<String> targetNames = names(target);
		SchemaObject[] objects = current.getSchemaObjects();
		for (int i = objects.length - 1; i >= 0; i--)
			if (!targetNames.contains(objects[i].getSchemeNamesString()))
				current = step(current, current.applyContractTransformation(objects[i], noData, null), printSteps);
		pathway.add(Transformation.createIdentTransformation(current, target, null, null));
	}

	/**
	 * Prints the steps of the pathway, one a line
	 */
	public void listTransformationPathway() {
		PrintUtility.title("Transformation pathway from " + source.getName() + " to " + target.getName());
		for (Transformation t : pathway)
			System.out.println(t);
	}

	private Schema step(Schema from, Schema to, boolean print) {
		pathway.add(Transformation.getTransformation(from, to));
		if (print)
			System.out.println(pathway.get(pathway.size() - 1));
		return to;
	}

	/**
	 * Returns the names of the schema's objects, read from the repository once
	 */
	private static Set<String> names(Schema schema) {
		Set<String> names = new HashSet<String>();
		for (SchemaObject o : schema.getSchemaObjects())
			names.add(o.getSchemeNamesString());
		return names;
	}

	private static LinkedList<Element> elements(Document doc) {
		LinkedList<Element> elements = new LinkedList<Element>();
		TreeWalker tw = ((DocumentTraversal) doc).createTreeWalker(doc, NodeFilter.SHOW_ELEMENT, null, false);
		for (Element e = (Element) tw.nextNode(); e != null; e = (Element) tw.nextNode())
			elements.add(e);
		return elements;
	}
}
