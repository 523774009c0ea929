package uk.ac.evmerel.dcs.automed.qproc.optimise;

import java.text.ParseException;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.Cell;

/**
 * A function defined by a fold over its last argument, a bag, together with its value on
 * the empty bag, e.g. <code>count</code> of arity 1 whose value on <code>[]</code> is 0.
 */
public class FoldFunction {

	private String name;
	private int arity;
	private ASG emptyValue;

	/**
	 * @param name          the function name
	 * @param arity         the number of arguments, the bag being the last
	 * @param emptyValueIQL the IQL of the result on the empty bag
	 * @throws ParseException if emptyValueIQL is not IQL
	 */
	public FoldFunction(String name, int arity, String emptyValueIQL) throws ParseException {
		this.name = name;
		this.arity = arity;
		this.emptyValue = new ASG(emptyValueIQL);
	}

	String getName() {
		return name;
	}

	int getArity() {
		return arity;
	}

	/**
	 * A new copy of the value on the empty bag.
	 */
	Cell emptyValue() {
		return emptyValue.root().copy();
	}
}
