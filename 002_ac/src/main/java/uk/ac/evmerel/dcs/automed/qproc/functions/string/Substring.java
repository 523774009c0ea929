/*
 * Returns the slice of the first argument's text between two numeric positions as a new quoted
 * constant.
 */
package uk.ac.evmerel.dcs.automed.qproc.functions.string;

import uk.ac.evmerel.dcs.automed.qproc.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.Cell;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;

public class Substring implements BuiltInFunction {

	public int getArity() {
		return 3;
	}

	public Cell perform(Cell[] args, Evaluator eval) {
		String text = args[0].data().toString();
		
		// Bounds such as 1.0 are truncated to int and count the leading quote, so 'abcd' with 1
		// and 3 gives 'ab'.
		int lowerBound = (int) Double.parseDouble(args[1].data().toString());
		int upperBound = (int) Double.parseDouble(args[2].data().toString());
	
	    String substring = text.substring(lowerBound, upperBound);
		substring = '\'' + substring + '\'';
	    return new Cell(Cell.constant, substring);
	}
}
