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
		String temp = args[0].data().toString().substring(0, args[0].data().toString().length());
		String first;
		String tail;
		
		// An unquoted second argument is numeric text such as 3.0, whose digits before '.' give
		// the index; a quoted one is searched for and starts tail.
		if (args[1].data().toString().indexOf('\'') == -1) {
			String indexOfSplit = args[1].data().toString().substring(0, args[1].data().toString().indexOf('.'));
			int indexOf = new Integer(Integer.parseInt(indexOfSplit)).intValue();		
			
			first = temp.substring(0, indexOf);
			tail = temp.substring(indexOf);
		} else {
			String argument = args[1].data().toString().substring(1, args[1].data().toString().length() - 1);
			first = temp.substring(0, temp.indexOf(argument));
			tail = temp.substring(temp.indexOf(argument));
		}
	
		// temp keeps its own quotes, so the index counts the leading quote: 'abcd' split at 3
		// gives 'ab' and 'cd'.
		first = first + '\'';
		tail = '\'' + tail;
		ArrayList tupleList1 = new ArrayList();
		ArrayList array = new ArrayList();
		array.add(new Cell(Cell.constant, first));
		array.add(new Cell(Cell.constant, tail));	
		Cell result = ASG.toASGTuple(array).root();
		
		return result;
	}
}
