package uk.ac.evmerel.dcs.automed.qproc.functions.string;

import uk.ac.evmerel.dcs.automed.qproc.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.Cell;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;

public class Substring2 implements BuiltInFunction {

	public int getArity() {
		return 2;
	}

	public Cell perform(Cell[] args, Evaluator eval) {
		String temp = args[0].data().toString();
		String temp2;
		
		Cell result;

		// A three-character quoted argument like 'x' is one search character and the result starts
		// at its first occurrence; anything else is a numeric start index.
		if (args[1].data().toString().length() == 3 &&  args[1].data().toString().startsWith("'") && args[1].data().toString().endsWith("'")) {
			String argument = args[1].data().toString().substring(1, 2);
			temp2 = temp.substring(temp.indexOf(argument));

			temp2 = '\'' + temp2;
			result = new Cell(Cell.constant, temp2);
		} else {
			int lowerBound = new Double(args[1].data().toString()).intValue();

			temp2 = temp.substring(lowerBound);

			temp2 = '\'' + temp2;
			result = new Cell(Cell.constant, temp2);
		}

		return result;
	}
}
