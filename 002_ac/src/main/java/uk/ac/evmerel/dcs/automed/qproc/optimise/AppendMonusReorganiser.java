package uk.ac.evmerel.dcs.automed.qproc.optimise;

import java.util.ArrayList;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.Cell;

/**
 * Reorganises appends and monuses so that operands sent to the same wrapper become
 * neighbours: the operands of a chain of <code>++</code> are reordered, each
 * <code>$wrapper W q</code> being moved up next to the first operand for the same W, and
 * <code>(a -- b) -- c</code> becomes <code>a -- (b ++ c)</code>, bringing b and c together.
 */
public class AppendMonusReorganiser {

	private Rule[] rules = { new Rule() {
		public boolean apply(Cell c) {
			if (!Rewriting.isOp(c, "(++)"))
				return false;
			ArrayList<Cell> operands = Rewriting.operands(c, "(++)");
			ArrayList<Cell> grouped = Rewriting.groupedByWrapper(operands, Rewriting::wrapperOf);
			if (grouped.equals(operands))
				return false;
			c.overwrite(Rewriting.chain(grouped, "(++)"));
			return true;
		}
	}, new Rule() {
		public boolean apply(Cell c) {
			if (!Rewriting.isOp(c, "(--)") || !Rewriting.isOp(c.l().r(), "(--)"))
				return false;
			Cell inner = c.l().r();
			c.overwrite(Rewriting.op("(--)", inner.l().r(), Rewriting.op("(++)", inner.r(), c.r())));
			return true;
		}
	} };

	public AppendMonusReorganiser() {
	}

	/**
	 * Makes one pass over the ASG, modifying it as a side effect.
	 * @return true if the ASG was changed
	 */
	public boolean optimise(ASG asg) {
		return Rewriting.pass(asg.root(), rules);
	}
}
