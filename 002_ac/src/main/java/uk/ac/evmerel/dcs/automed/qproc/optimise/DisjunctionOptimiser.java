package uk.ac.evmerel.dcs.automed.qproc.optimise;

import java.util.ArrayList;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.Cell;

/**
 * Distributes a comprehension over a union in one of its generators:
 * <code>[h | Q1; p &lt;- e1 ++ e2; Q2]</code> becomes
 * <code>[h | Q1; p &lt;- e1; Q2] ++ [h | Q1; p &lt;- e2; Q2]</code>.
 */
public class DisjunctionOptimiser {

	private Rule[] rules = { new Rewriting.GeneratorRule() {
		boolean applyAt(Cell c, ArrayList<Cell> quals, int i) {
			Cell q = quals.get(i);
			if (!Rewriting.isOp(q.r(), "(++)"))
				return false;
			ArrayList<Cell> copies = new ArrayList<Cell>();
			for (Cell qual : quals)
				copies.add(qual.copy());
			quals.set(i, Rewriting.generator(q.l().r(), q.r().l().r()));
			copies.set(i, Rewriting.generator(q.l().r().copy(), q.r().r()));
			Cell head = Rewriting.head(c);
			c.overwrite(Rewriting.op("(++)", Rewriting.comprehension(quals, head),
					Rewriting.comprehension(copies, head.copy())));
			return true;
		}
	} };

	public DisjunctionOptimiser() {
	}

	/**
	 * Optimises an ASG, modifying it as a side effect.
	 */
	public void optimise(ASG asg) {
		Rewriting.rewrite(asg, rules);
	}
}
