/*
 * Returns the tail of a quoted string constant from a chosen start, as a constant with a leading
 * quote added; the text's own closing quote is kept.
 */
package uk.ac.evmerel.dcs.automed.qproc.functions.string;

import uk.ac.evmerel.dcs.automed.qproc.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.Cell;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;

public class Substring2 implements BuiltInFunction {

	public int getArity() {
		return 2;
	}

	public Cell perform(Cell[] args, Evaluator eval) {
		String text = args[0].data().toString();
		String substring;
		
		Cell result;

		// A quoted single character such as 'c' starts the tail at its first occurrence, so 'abcd'
		// gives 'cd'; any other argument is a numeric index that counts the leading quote.
		if (args[1].data().toString().length() == 3 &&  args[1].data().toString().startsWith("'") && args[1].data().toString().endsWith("'")) {
			String argument = args[1].data().toString().substring(1, 2);
			substring = text.substring(text.indexOf(argument));

			substring = '\'' + substring;
			result = new Cell(Cell.constant, substring);
		} else {
			int lowerBound = (int) Double.parseDouble(args[1].data().toString());

			substring = text.substring(lowerBound);

			substring = '\'' + substring;
			result = new Cell(Cell.constant, substring);
		}

		return result;
	}
}
