/*
 * Builds one single-element tuple of a new identifier string for each element of the first
 * argument's list, and returns them as a list. Each identifier is assembled from pieces of the
 * element's text around the '$' separator, plus the part of the second argument before its first
 * '$'.
 */
package uk.ac.evmerel.dcs.automed.qproc.functions.xml;

import java.util.ArrayList;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.Cell;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;

//generateElemUID :: [(a,[b])] -> $ -> [(a,c)] 

public class GenerateElemUID implements BuiltInFunction {
	private char separator = '$';
	
	public int getArity() {
		return 2;
	}

	public Cell perform(Cell[] args, Evaluator eval) {
		int i;
		
		ArrayList elements = ASG.fromASGList(new ASG(args[0]));
		ArrayList tuples = new ArrayList();
	
		String elemString = args[1].data().toString();
		String elemAbbreviation = elemString.substring(0, elemString.indexOf(separator)); 
	
		for (i = 0; i < elements.size(); i++) {
			ArrayList components = new ArrayList();
			String outerTupleFirstValue = ((Cell)elements.get(i)).l().r().data().toString();
			String outerTupleSecondValue = ((Cell)elements.get(i)).l().r().data().toString();
						
			String k1 = outerTupleFirstValue.substring(0, outerTupleFirstValue.indexOf(separator) + 1);
			String k2 = outerTupleSecondValue.substring(outerTupleSecondValue.lastIndexOf(separator));
							
			// The 1 is appended as text rather than added to the char. Example: element text A$x$9
			// with second argument E$y gives A$ + E + $1 + $9, that is A$E$1$9.
			String value = k1 + elemAbbreviation + separator + 1 + k2;
			
			components.add(new Cell(Cell.constant, value));
			tuples.add(ASG.toASGTuple(components).root());
		}

		return ASG.toASGList(tuples).root();
	}
}
