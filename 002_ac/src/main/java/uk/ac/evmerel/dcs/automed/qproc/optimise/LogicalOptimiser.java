package uk.ac.evmerel.dcs.automed.qproc.optimise;

import uk.ac.evmerel.dcs.automed.qproc.ASG;

/**
 * Performs nil, comprehension and disjunction optimisations on a query.
 */
public class LogicalOptimiser {
		
	DisjunctionOptimiser disOpt;
	NilOptimiser nilOpt;
	CompOptimiser compOpt;
	
	
	/**
	 * Constructs the optimiser.
	 */
	public LogicalOptimiser() throws Exception {		
		nilOpt = new NilOptimiser();
		compOpt = new CompOptimiser();
		disOpt = new DisjunctionOptimiser();
	}
	
	
	/**
	 * Optimise an ASG, modifying it as a side effect
	 */
	public void optimise(ASG asg) {
		// The three passes run in this order, each on the tree left by the one before, all
		// changing asg in place.
		nilOpt.optimise(asg);
		compOpt.optimise(asg);
		disOpt.optimise(asg);
	}
				
}
