/*
 * Unfolds flatmap by one step: once both arguments are in weak head normal form, a list h : t
 * becomes (f h) ++ flatmap f t.
 */
package uk.ac.evmerel.dcs.automed.qproc.functions;

import uk.ac.evmerel.dcs.automed.qproc.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.Cell;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;

public class Flatmap implements BuiltInFunction {

	public int getArity() {
		return 2;
	}

	public Cell perform(final Cell[] args, final Evaluator eval) {
		eval.weakHeadNF(args[0]);
		eval.weakHeadNF(args[1]);
		// A second argument that is not an application ends the unfolding and is returned
		// unchanged.
		if (!args[1].isApply()) return args[1];
		
		Cell flatMapApplication = new Cell(new Cell(new Cell(Cell.function, "flatmap"), args[0]), args[1].r());
		Cell concatArgs = new Cell(args[0], args[1].l().r());
	
		return new Cell(new Cell(new Cell(Cell.special, "(++)"), concatArgs), flatMapApplication);
	}
}
