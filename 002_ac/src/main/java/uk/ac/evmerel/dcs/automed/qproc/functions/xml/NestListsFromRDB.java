/*
 * Pairs generated identifiers for an outer and an inner name, one pair per row of the third
 * argument's list, and returns them as a list of two-element tuples. The third argument is fully
 * evaluated first. Its rows only set the count, unless the inner name contains text, in which case
 * each row also supplies the pair's second value.
 */
package uk.ac.evmerel.dcs.automed.qproc.functions.xml;

import java.util.ArrayList;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.Cell;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;

//nestListsFromRDB :: [[alpha]] -> [[beta]] -> [(Cons,alpha)] -> [((alpha,alpha),[beta])]

public class NestListsFromRDB implements BuiltInFunction {

	public int getArity() {
		return 3;
	}

	public Cell perform(Cell[] args, Evaluator eval) {
		int i;

		String outerExtent = args[0].data().toString();
		String innerExtent = args[1].data().toString();
		
		eval.evaluate(args[2]);
		ArrayList rows = ASG.fromASGList(args[2]);
		ArrayList components = null;
		
		ArrayList tuples = new ArrayList();
					
		// An inner name without text numbers both sides by row position. If the outer name also
		// contains GenericRoot, the first side is instead pinned to outer$1 for every row.
		// Otherwise, when the inner name does contain text, the second side is the text of each
		// row's right part.
		if (args[1].data().toString().indexOf("text") == -1) {
			if (outerExtent.indexOf("GenericRoot") == -1) {
				for (i = 0; i < rows.size(); i++) {
					components = new ArrayList();
					// Numbering starts at 1: with outer O and inner I, the second row gives (O$2,
					// I$2).
					String outerTupleSideFirst = outerExtent + '$' + (i + 1);
					String outerTupleSideSecond = innerExtent + '$' + (i + 1);
	
					Cell elem11 = new Cell(Cell.constant, outerTupleSideFirst);
					Cell elem12= new Cell(Cell.constant, outerTupleSideSecond);
	
					components.add(elem11);
					components.add(elem12);
					
					tuples.add(ASG.toASGTuple(components).root());
				}		
			} else {
				String outerTupleSideFirst = outerExtent + '$' + 1;
				
				for (i = 0; i < rows.size(); i++) {
					components = new ArrayList();
					String outerTupleSideSecond = innerExtent + '$' + (i + 1);
	
					Cell elem11 = new Cell(Cell.constant, outerTupleSideFirst);
					Cell elem12= new Cell(Cell.constant, outerTupleSideSecond);
	
					components.add(elem11);
					components.add(elem12);
					
					tuples.add(ASG.toASGTuple(components).root());
				}	
			}	
		} else {
			
			for (i = 0; i < rows.size(); i++) {
				components = new ArrayList();
				String outerTupleSideFirst = outerExtent + '$' + (i + 1);
				String outerTupleSideSecond = ((Cell)rows.get(i)).r().text();

				Cell elem11 = new Cell(Cell.constant, outerTupleSideFirst);
				Cell elem12= new Cell(Cell.constant, outerTupleSideSecond);

				components.add(elem11);
				components.add(elem12);
				
				tuples.add(ASG.toASGTuple(components).root());
			}	
			
			
		}
		return ASG.toASGList(tuples).root();		
	}
}
