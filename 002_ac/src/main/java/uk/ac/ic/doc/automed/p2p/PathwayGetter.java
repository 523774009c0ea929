package uk.ac.ic.doc.automed.p2p;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.tree.Root;
import uk.ac.ic.doc.automed.p2p.tree.SchemaObjectBuilder;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * Gets a pathway from another peer and builds it in the local repository, from a schema that is
 * here already: each step leading forward is made again; a schema that an ident step, or a step
 * taken backwards, leads to is made from its tree (and linked by ident for an ident step).
 */
public class PathwayGetter {

	private final AutoMedPeer peer;

	public PathwayGetter(AutoMedPeer peer) {
		this.peer = peer;
	}

	/**
	 * Builds the pathway from the public schema to the data source schema of the peer
	 */
	public Schema getPathToSource(String peerName, String peerUrl, String schema) throws Exception {
		return build(peer.getMessageHandler().requestPathToSource(schema, peerName, schema));
	}

	public Schema getPathway(String peerName, String peerUrl, String fromSchema, String toSchema) throws Exception {
		return build(peer.getMessageHandler().requestPathway(fromSchema, peerName, toSchema, null));
	}

	/**
	 * Returns the last schema of the pathway
	 */
	private Schema build(PathwayDescription pathway) throws Exception {
		Schema current = null;
		for (Iterator iter = pathway.getSteps().iterator(); iter.hasNext();) {
			Map step = (Map) iter.next();
			if (current == null)
				current = Schema.getSchema((String) step.get("from"));
			String to = (String) step.get("to");
			if (Schema.exists(to)) {
				current = Schema.getSchema(to);
				continue;
			}
			Schema next = makeStep(current, step);
			if (!next.getName().equals(to))
				next.setName(to);
			current = next;
		}
		return current;
	}

	private Schema makeStep(Schema current, Map step) throws Exception {
		String kind = (String) step.get("kind");
		String query = nullIfEmpty(step.get("query"));
		String constraint = nullIfEmpty(step.get("constraint"));
		if (step.get("tree") != null) {
			Schema next = (Schema) new SchemaObjectBuilder((Root) step.get("tree")).createAutoMedObjectsFromTree(null).get(0);
			if (kind.equals(Transformation.IDENT))
				Transformation.createIdentTransformation(current, next, query, constraint);
			return next;
		}
		if (kind.equals(Transformation.DELETE))
			return current.applyDeleteTransformation(current.getSchemaObject((String) step.get("object")), query, constraint);
		if (kind.equals(Transformation.CONTRACT))
			return current.applyContractTransformation(current.getSchemaObject((String) step.get("object")), query, constraint);
		Construct construct = Model.getModel((String) step.get("model")).getConstruct((String) step.get("construct"));
		List values = (List) step.get("values");
		List refs = (List) step.get("refs");
		Object[] schemeValues = new Object[values.size()];
		for (int i = 0; i < schemeValues.length; i++)
			schemeValues[i] = refs.get(i).equals("true") ? current.getSchemaObject((String) values.get(i)) : values.get(i);
		if (kind.equals(Transformation.ADD))
			return current.applyAddTransformation(construct, schemeValues, query, constraint);
		if (kind.equals(Transformation.EXTEND))
			return current.applyExtendTransformation(construct, schemeValues, query, constraint);
		if (kind.equals(Transformation.RENAME))
			return current.applyRenameTransformation(current.getSchemaObject((String) step.get("object")), schemeValues);
		throw new AutoMedException("Unknown step " + kind);
	}

	private static String nullIfEmpty(Object s) {
		return s == null || s.equals("") ? null : (String) s;
	}
}
