/*
 * Joins the text of every element of a list argument into one quoted string constant, first
 * stripping each element's own surrounding single quotes.
 */
package uk.ac.evmerel.dcs.automed.qproc.functions.string;

import java.util.ArrayList;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.Cell;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;

public class Concat implements BuiltInFunction {

	public int getArity() {
		return 1;
	}

	public Cell perform(Cell[] args, Evaluator eval) {
		ArrayList list = ASG.fromASGList(new ASG(args[0]));
		
		String data = "";
		
		for (int i = 0; i < list.size(); i++) {
			String element = ((Cell)list.get(i)).data().toString();
			
			// Example: elements 'ab', x and 'c' join to 'abxc'; an unquoted element is appended as
			// its toString text.
			if (element.startsWith("'") && element.endsWith("'"))
				data += element.substring(1, element.length() - 1);
			else
				data += element;
		}	
		
		data = '\'' + data + '\'';
		return new Cell(Cell.constant, data);
	}
}
