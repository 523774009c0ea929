package uk.ac.evmerel.dcs.automed.qproc.optimise;

import uk.ac.evmerel.dcs.automed.qproc.Cell;

/**
 * A rewrite rule that may be applied at a cell.
 */
public interface Rule {
			
	/**
	 * Attempts to apply rule at a cell
	 * @param cell the cell for which the rule should be applied
	 * @return     true, if the rule was applied, false otherwise
	 */
	boolean apply(Cell cell);
		
}
