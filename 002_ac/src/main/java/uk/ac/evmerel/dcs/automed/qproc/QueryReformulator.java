package uk.ac.evmerel.dcs.automed.qproc;

import java.util.ArrayList;

import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * Reformulates a query on a global schema into a query on the source schemas: each scheme of
 * the query is replaced by its definition over each source, found by following the pathway
 * from the global schema to that source, and the definitions over the sources are appended.
 * A scheme of a source schema S is written &lt;&lt;S:name&gt;&gt;, so that the fragment
 * processor can tell which source answers it.
 */
public class QueryReformulator {

	private final Schema global;
	private final Schema[] sources;
	/** The steps of the shortest pathway from the global schema to each source, found once */
	private Transformation[][] pathways;

	public QueryReformulator(Schema global, Schema[] sources) {
		this.global = global;
		this.sources = sources;
	}

	/**
	 * Replaces each scheme of the query, in place, by its definition over the sources
	 */
	public void reformulate(ASG asg) throws Exception {
		if (pathways == null) {
			Transformation[][] found = new Transformation[sources.length][];
			for (int i = 0; i < sources.length; i++)
				found[i] = Pathway.findShortestPathway(global, sources[i]).getTransformations();
			pathways = found;
		}
		for (Cell scheme : asg.listOfSchemes()) {
			ArrayList<String> definitions = new ArrayList<String>();
			for (int i = 0; i < sources.length; i++) {
				Schema source = sources[i];
				ASG definition = new ASG(new Cell(Cell.scheme, scheme.data()));
				Schema schema = global;
				for (Transformation t : pathways[i]) {
					Schema next = t.getOtherSchema(schema);
					for (Cell s : definition.listOfSchemes())
						translate(s, schema, next, t);
					schema = next;
				}
				for (Cell s : definition.listOfSchemes())
					s.overwrite(new Cell(Cell.scheme, "<<" + source.getName() + ":" + ((String) s.data()).substring(2)));
				if (!definition.root().isEmptyList())
					definitions.add("(" + definition + ")");
			}
			scheme.overwrite(definitions.isEmpty() ? ASG.emptyQuery().root() : new ASG(String.join(" ++ ", definitions)).root());
		}
	}

	/**
	 * Replaces a scheme of one schema by its definition over the next schema of a pathway: the
	 * same object under its name there, or the query of the step that adds or deletes it; a
	 * step that extends or contracts it gives no data
	 */
	private static void translate(Cell scheme, Schema schema, Schema next, Transformation t) throws Exception {
		if (t.getKind().equals(Transformation.IDENT))
			return;
		SchemaObject object = next.getSchemaObject(schema.getSchemaObject((String) scheme.data()));
		if (object != null)
			scheme.overwrite(new Cell(Cell.scheme, object.toString()));
		else if (t.getQuery() == null || t.getQuery().replaceAll("\\s", "").equals("range(Void,Any)"))
			scheme.overwrite(ASG.emptyQuery().root());
		else
			scheme.overwrite(new ASG(t.getQuery()).root());
	}
}
