package uk.ac.evmerel.dcs.automed.qproc.optimise;

import java.util.ArrayList;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.Cell;

/**
 * Merges work for the same data source into one wrapper call:
 * neighbouring operands <code>($wrapper W x) ++ ($wrapper W y)</code> of a chain of appends
 * become <code>$wrapper W (x ++ y)</code>, and likewise for <code>--</code>; in a comprehension,
 * generators over <code>$wrapper W</code> calls are moved up next to the first generator over
 * the same W (their sub-queries are closed, so the bag is unchanged).
 */
public class DataSourceReorganiser {

	private Rule[] rules = { new Rule() {
		public boolean apply(Cell c) {
			if (!Rewriting.isOp(c, "(++)"))
				return false;
			ArrayList<Cell> operands = Rewriting.operands(c, "(++)");
			ArrayList<Cell> merged = new ArrayList<Cell>();
			for (Cell operand : operands) {
				Cell last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
				Object wrapper = Rewriting.wrapperOf(operand);
				if (wrapper != null && last != null && wrapper.equals(Rewriting.wrapperOf(last)))
					merged.set(merged.size() - 1, merge("(++)", last, operand));
				else
					merged.add(operand);
			}
			if (merged.size() == operands.size())
				return false;
			c.overwrite(Rewriting.chain(merged, "(++)"));
			return true;
		}
	}, new Rule() {
		public boolean apply(Cell c) {
			if (!Rewriting.isOp(c, "(--)"))
				return false;
			Object wrapper = Rewriting.wrapperOf(c.l().r());
			if (wrapper == null || !wrapper.equals(Rewriting.wrapperOf(c.r())))
				return false;
			c.overwrite(merge("(--)", c.l().r(), c.r()));
			return true;
		}
	}, new Rule() {
		public boolean apply(Cell c) {
			if (!c.representsComprehension())
				return false;
			ArrayList<Cell> quals = Rewriting.qualifiers(c);
			ArrayList<Cell> grouped = Rewriting.groupedByWrapper(quals,
					q -> q.representsGenerator() ? Rewriting.wrapperOf(q.r()) : null);
			if (grouped.equals(quals))
				return false;
			c.overwrite(Rewriting.comprehension(grouped, Rewriting.head(c)));
			return true;
		}
	} };

	public DataSourceReorganiser() {
	}

	/**
	 * Optimises an ASG, modifying it as a side effect.
	 */
	public void optimise(ASG asg) {
		Rewriting.rewrite(asg, rules);
	}

	/**
	 * <code>$wrapper W (x op y)</code> from <code>$wrapper W x</code> and <code>$wrapper W y</code>.
	 */
	private static Cell merge(String op, Cell a, Cell b) {
		Cell x = ((ASG) a.r().data()).root();
		Cell y = ((ASG) b.r().data()).root();
		return Cell.wrapperCall(a.l().r(), Rewriting.op(op, x, y));
	}
}
