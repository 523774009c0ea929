/*
 * Splits a quoted string constant in two and returns both halves as a two-element tuple of quoted
 * constants. The second argument sets the cut: an unquoted number is a character index, and a
 * quoted string cuts at its first occurrence.
 */
package uk.ac.evmerel.dcs.automed.qproc.functions.string;

import java.util.ArrayList;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.Cell;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;

public class Split implements BuiltInFunction {

	public int getArity() {
		return 2;
	}

	public Cell perform(Cell[] args, Evaluator eval) {
		String text = args[0].data().toString();
		String first;
		String tail;
		
		// The numeric form must contain a '.', as in 3.0; only the digits before it are parsed as
		// the index.
		if (args[1].data().toString().indexOf('\'') == -1) {
			String indexOfSplit = args[1].data().toString().substring(0, args[1].data().toString().indexOf('.'));
			int splitIndex = Integer.parseInt(indexOfSplit);		
			
			first = text.substring(0, splitIndex);
			tail = text.substring(splitIndex);
		} else {
			// The delimiter's quotes are stripped and the delimiter stays with the tail, so 'a-b'
			// split at '-' gives 'a' and '-b'.
			String argument = args[1].data().toString().substring(1, args[1].data().toString().length() - 1);
			first = text.substring(0, text.indexOf(argument));
			tail = text.substring(text.indexOf(argument));
		}
	
		// text keeps its own quotes, so the index counts the leading quote: 'abcd' split at 3
		// gives 'ab' and 'cd'.
		first = first + '\'';
		tail = '\'' + tail;
		ArrayList components = new ArrayList();
		components.add(new Cell(Cell.constant, first));
		components.add(new Cell(Cell.constant, tail));	
		return ASG.toASGTuple(components).root();
	}
}
