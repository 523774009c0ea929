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
			String temp = ((Cell)list.get(i)).data().toString();
			
			// Each element's own quotes are dropped before joining and the result is quoted once,
			// e.g. 'ab' and 'c' give 'abc'.
			if (temp.startsWith("'") && temp.endsWith("'"))
				data += temp.substring(1, temp.length() - 1);
			else
				data += temp;
		}	
		
		data = '\'' + data + '\'';
		Cell result = new Cell(Cell.constant, data);
		return result;
	}
}
