/*
 * Rewrites one comprehension qualifier into plain cells without evaluating anything: a generator
 * becomes a flatmap over a lambda, and any other qualifier becomes an if guard.
 */
package uk.ac.evmerel.dcs.automed.qproc.functions;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.Cell;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;

public class Comprehension implements BuiltInFunction {

	public int getArity() {
		return 2;
	}

	public Cell perform(Cell[] args, Evaluator eval) {
		Cell rhs;

		// A body that is not already a comprehension is wrapped as a singleton list, so both
		// branches produce a list.
		if (args[1].representsComprehension())
			rhs = args[1];
		else
			rhs = args[1].singleton();

		if (args[0].representsGenerator()) {
			// The binder sits at l().r() of the generator cell and its input list at r(); the
			// binder becomes the lambda's parameter.
			Cell binder= args[0].l().r();
			Cell input= args[0].r();
			Cell lambda= new Cell(Cell.lambda, binder, rhs);

			return new Cell( new Cell( new Cell(Cell.function, "flatmap"), lambda), input);
		}
		else {
			Cell ifCell= new Cell(new Cell(Cell.function, "if"), args[0]);
			// When the guard is false, the empty query is returned.
			return new Cell(new Cell(ifCell, rhs), ASG.emptyQuery().root());
		}
		
	}
}
