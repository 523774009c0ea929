package uk.ac.evmerel.dcs.automed.qproc.functions.string;

import uk.ac.evmerel.dcs.automed.qproc.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.Cell;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;

public class Substring implements BuiltInFunction {

	public int getArity() {
		return 3;
	}

	public Cell perform(Cell[] args, Evaluator eval) {
		String temp = args[0].data().toString();
		
		// Bounds arrive as decimal text such as 2.0 and are truncated; they index the raw string,
		// including any leading quote.
		int lowerBound = new Double(args[1].data().toString()).intValue();
		int upperBound = new Double(args[2].data().toString()).intValue();
	
	    String temp2 = temp.substring(lowerBound, upperBound);
		temp2 = '\'' + temp2 + '\'';
	    Cell result = new Cell(Cell.constant, temp2);
		return result;
	}
}
