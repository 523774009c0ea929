package uk.ac.evmerel.dcs.automed.qproc.optimise;

import java.util.ArrayList;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.Cell;

/**
 * Removes empty bags, [] and Void, from a query: <code>[] ++ e</code> and <code>e ++ []</code>
 * become e, <code>[] -- e</code> becomes [] and <code>e -- []</code> becomes e; a comprehension
 * with a generator over an empty bag becomes []; a fold function applied to an empty bag
 * becomes its empty value, e.g. <code>count []</code> becomes 0.
 */
public class NilOptimiser {

	private FoldFunctionTable foldFunctions = new StandardFoldFunctionTable();

	private Rule[] rules = { new Rule() {
		public boolean apply(Cell c) {
			boolean append = Rewriting.isOp(c, "(++)");
			if (!append && !Rewriting.isOp(c, "(--)"))
				return false;
			Cell a = c.l().r(), b = c.r();
			if (a.isEmptyList() && append)
				c.overwrite(b.isEmptyList() ? ASG.emptyQuery().root() : b);
			else if (a.isEmptyList())
				c.overwrite(ASG.emptyQuery().root());
			else if (b.isEmptyList())
				c.overwrite(a);
			else
				return false;
			return true;
		}
	}, new Rewriting.GeneratorRule() {
		boolean applyAt(Cell c, ArrayList<Cell> quals, int i) {
			if (!quals.get(i).r().isEmptyList())
				return false;
			c.overwrite(ASG.emptyQuery().root());
			return true;
		}
	}, new Rule() {
		public boolean apply(Cell c) {
			if (!c.isApply())
				return false;
			ArrayList<Cell> args = c.args();
			Cell head = c.head();
			FoldFunction f = head.isFunction() ? foldFunctions.getFoldFunction(head.text()) : null;
			if (f == null || f.getArity() != args.size() || !args.get(args.size() - 1).isEmptyList())
				return false;
			c.overwrite(f.emptyValue());
			return true;
		}
	} };

	public NilOptimiser() {
	}

	/**
	 * Optimises an ASG, modifying it as a side effect.
	 */
	public void optimise(ASG asg) {
		Rewriting.rewrite(asg, rules);
	}
}
