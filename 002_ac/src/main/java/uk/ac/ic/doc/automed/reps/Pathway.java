/*
 * Finds the shortest chain of transformations between two schemas with a breadth-first search that
 * treats each transformation as a link usable in either direction. It then walks the recorded
 * links back from the target to build the ordered steps.
 */
package uk.ac.ic.doc.automed.reps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.NotFoundException;

/**
 * A sequence of transformations that leads from one schema to another.
 */
public class Pathway {

	private final Transformation[] transformations;

	private Pathway(Transformation[] transformations) {
		this.transformations = transformations;
	}

	/**
	 * Finds the pathway with the fewest steps from one schema to another, following steps in
	 * either direction
	 */
	public static Pathway findShortestPathway(Schema from, Schema to) throws NotFoundException {
		// Maps each reached schema to the step that first reached it; the start maps to null, and
		// the map also serves as the visited set.
		Map<Schema, Transformation> reachedBy = new HashMap<Schema, Transformation>();
		LinkedList<Schema> queue = new LinkedList<Schema>();
		reachedBy.put(from, null);
		queue.add(from);
		// Breadth-first order means the first time the target is reached uses the fewest steps, so
		// the search can stop there.
		while (!queue.isEmpty() && !reachedBy.containsKey(to)) {
			Schema schema = queue.removeFirst();
			for (Transformation t : schema.getTransformations()) {
				Schema next = t.getOtherSchema(schema);
				if (!reachedBy.containsKey(next)) {
					reachedBy.put(next, t);
					queue.add(next);
				}
			}
		}
		if (!reachedBy.containsKey(to))
			throw new NotFoundException("No pathway from " + from + " to " + to);
		List<Transformation> steps = new ArrayList<Transformation>();
		// Inserting at the front puts the steps in order from the start schema to the target; when
		// both are the same schema, the pathway is empty.
		for (Schema s = to; !s.equals(from); s = reachedBy.get(s).getOtherSchema(s))
			steps.add(0, reachedBy.get(s));
		return new Pathway(steps.toArray(new Transformation[0]));
	}

	public Transformation[] getTransformations() {
		return transformations;
	}
}
