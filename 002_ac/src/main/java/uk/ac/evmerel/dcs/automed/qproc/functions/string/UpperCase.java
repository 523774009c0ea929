/*
 * Upper-cases the text of its single argument and returns it as a new constant cell; quotes pass
 * through unchanged, so a quoted string stays quoted.
 */
package uk.ac.evmerel.dcs.automed.qproc.functions.string;

import uk.ac.evmerel.dcs.automed.qproc.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.Cell;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;

public class UpperCase implements BuiltInFunction {

	public int getArity() {
		return 1;
	}

	public Cell perform(Cell[] args, Evaluator eval) {
	    String upperCase = args[0].data().toString().toUpperCase();
	    
		return new Cell(Cell.constant, upperCase);
	}
}
