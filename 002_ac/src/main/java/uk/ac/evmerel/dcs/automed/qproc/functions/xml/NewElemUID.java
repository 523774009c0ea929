/*
 * Generates new single-element identifier tuples that continue the numbering of an existing list
 * of pairs, as many as the first argument asks for. The base and the middle number come from the
 * right side of the last pair, and the running number starts one past the pair count. Any
 * exception, including one from an empty pair list, is printed and null is returned.
 */
package uk.ac.evmerel.dcs.automed.qproc.functions.xml;

import java.util.ArrayList;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.Cell;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;

//newElemUID :: Int -> [(Embedded,Embedded)] -> [Embedded] 

public class NewElemUID implements BuiltInFunction {
	private char separator = '$';
	
	public int getArity() {
		return 2;
	}

	public Cell perform(Cell[] args, Evaluator eval) {
		int i;
		
		try {
			eval.evaluate(args[1]);
			ArrayList pairs = ASG.fromASGList(args[1]);
			ArrayList components = null;	
			
			// The count may arrive as a decimal such as 2.0 and is truncated.
			int size = (int) Double.parseDouble(args[0].data().toString());
			int startIndex = pairs.size() + 1;
			
			String tailString = ((Cell)pairs.get(pairs.size() - 1)).r().data().toString();	
			tailString = tailString.substring(0, tailString.lastIndexOf(separator));
			String k1 = tailString.substring(0, tailString.lastIndexOf(separator));
					
			String tailString2 = ((Cell)pairs.get(pairs.size() - 1)).r().data().toString();
			tailString2 = tailString2.substring(tailString2.indexOf(separator) + 1);
			tailString2 = tailString2.substring(tailString2.indexOf(separator) + 1, tailString2.lastIndexOf(separator));
			
			int k3 = Integer.parseInt(tailString2);
							
			ArrayList tuples = new ArrayList();
				
			for (i = 0; i < size; i++) {
				components = new ArrayList();
				
				// Example: with two pairs whose last right side is a$b$5$3 and a count of 2.0, k1
				// is a$b and k3 is 5, giving a$b$5$3 and a$b$5$4.
				components.add(new Cell(Cell.constant, k1 + separator + k3 + separator + (startIndex + i)));
				tuples.add(ASG.toASGTuple(components).root());
			}
			return ASG.toASGList(tuples).root();
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
