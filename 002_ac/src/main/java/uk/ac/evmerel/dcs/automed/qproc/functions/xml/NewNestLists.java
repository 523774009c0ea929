/*
 * Pairs identifiers from the first two arguments' lists, dropping any already present in the third
 * list, and returns the pairs as a list of two-element tuples. Every list is evaluated, and its
 * cells are replaced by their right-part text before comparison. The mode is fixed from the first
 * argument before evaluation. Any exception is printed and null is returned.
 */
package uk.ac.evmerel.dcs.automed.qproc.functions.xml;

import java.util.ArrayList;
import java.util.LinkedList;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.Cell;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;

//Signature:	newNestLists :: [(a,[b])] -> [alpha] -> [b] -> [(alpha,alpha)])

public class NewNestLists implements BuiltInFunction {
	private char separator = '$';
	
	public int getArity() {
		return 3;
	}

	public Cell perform(Cell[] args, Evaluator eval) {
		try {
			ArrayList components = null;
			boolean relTable;
			// relTable is false only when the first argument's right part has data whose text
			// lacks new; null data selects the true branch.
			if (args[0].r().data() != null && args[0].r().data().toString().indexOf("new") == -1)
				relTable = false;
			else
				relTable = true;

			ArrayList tuples = new ArrayList();

			eval.evaluate(args[0]);
			eval.evaluate(args[1]);
			eval.evaluate(args[2]);

			ArrayList array1 = ASG.fromASGList(args[0]);
			ArrayList array2 = ASG.fromASGList(args[1]);
			ArrayList array3 = ASG.fromASGList(args[2]);

			ArrayList array3Copy = new ArrayList(array3);

			LinkedList diff1;
			LinkedList diff2;

			for (int i = 0; i < array1.size(); i++) {
				array1.set(i, ((Cell)array1.get(i)).r().data().toString());
			}

			for (int i = 0; i < array2.size(); i++) {
				array2.set(i, ((Cell)array2.get(i)).r().data().toString());
			}

			if (!relTable) {
				for (int i = 0; i < array3.size(); i++) {
					array3.set(i, ((Cell)array3.get(i)).r().data().toString());
				}

				diff1 = new LinkedList(array1);
				diff2 = listDifference(array2, array3);

				// The first entry of the first list is paired with each remaining second-list
				// entry: [P], [C1, C2, C3] and [C2] give (P, C1) and (P, C3).
				for (int i = 0; i < diff2.size(); i++) {
					components = new ArrayList();
					String outerTupleFirstValue = diff1.get(0).toString();
					String outerTupleSecondValue = diff2.get(i).toString();
					
					components.add(new Cell(Cell.constant, outerTupleFirstValue));
					components.add(new Cell(Cell.constant, outerTupleSecondValue));
					tuples.add(ASG.toASGTuple(components).root());
				}
			} else {			
				for (int i = 0; i < array3.size(); i++) {
					// Each third-list cell supplies two keys: its l().r() text is removed from the
					// first list and its r() text from the second.
					array3.set(i, ((Cell)array3.get(i)).l().r().data().toString());
				}
				
				for (int i = 0; i < array3Copy.size(); i++) {
					array3Copy.set(i, ((Cell)array3Copy.get(i)).r().data().toString());
				}
				
				diff1 = listDifference(array1, array3);
						
				diff2 = listDifference(array2, array3Copy);
				
				// Pairs are made by position up to the length of diff2, so diff1 must be at least
				// that long.
				for (int i = 0; i < diff2.size(); i++) {
					components = new ArrayList();
					String outerTupleFirstValue = diff1.get(i).toString();
					String outerTupleSecondValue = diff2.get(i).toString();		
					
					components.add(new Cell(Cell.constant, outerTupleFirstValue));
					components.add(new Cell(Cell.constant, outerTupleSecondValue));
					tuples.add(ASG.toASGTuple(components).root());
				}
			}
						
			return ASG.toASGList(tuples).root();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns a copy of the first list with, for each entry of the second, one equal-text entry
	 * removed; a repeated entry removes one more copy each time, and an entry with no match has no
	 * effect.
	 */
	private LinkedList listDifference(ArrayList array1, ArrayList array2) {
		// List difference operation for ArrayList structures
		LinkedList linkedList1 = new LinkedList(array1);
		
		for (int i2 = 0; i2 < array2.size(); i2++) {
			String compare = (array2.get(i2)).toString();
			for (int i = 0; i < array1.size(); i++) {
				if (compare.equals(array1.get(i).toString())) {
					linkedList1.remove(array1.get(i));
					break;
				}
			}
		}
		return linkedList1;
	}	
}
