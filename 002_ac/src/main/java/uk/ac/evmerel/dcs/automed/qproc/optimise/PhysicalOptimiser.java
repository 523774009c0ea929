/*
 * Rewrites an ASG in place with two physical passes: the append/monus reorganiser is called
 * repeatedly until a call returns false, then the data source reorganiser runs once. Both
 * reorganisers are built in the constructor and reused by every optimise call. main builds one
 * sample query, prints it, optimises it and prints it again.
 */
package uk.ac.evmerel.dcs.automed.qproc.optimise;

import uk.ac.evmerel.dcs.automed.qproc.ASG;

/**
 * This optimiser performs append/monus and data source reorganising.
 */
public class PhysicalOptimiser {
		
	/**
	 * Created once per optimiser; its optimise result decides whether the loop in optimise runs
	 * again.
	 */
	AppendMonusReorganiser amReorganiser;
	DataSourceReorganiser dsReorganiser;
	
	/**
	 * Constructs an optimiser.
	 */
	public PhysicalOptimiser() throws Exception {		
		amReorganiser = new AppendMonusReorganiser();
		dsReorganiser  = new DataSourceReorganiser();
	}
	
	/**
	 * Optimise an ASG, modifying it as a side effect
	 */
	public void optimise(ASG asg) {
		while(amReorganiser.optimise(asg));
		// Runs only after the append/monus loop ends, so it sees the tree once no further
		// append/monus changes are reported.
		dsReorganiser.optimise(asg);		
	}
	
	/**
 	 * Convenience method for testing.
 	 */
	public static void main(String[] args) throws Exception {
		PhysicalOptimiser optimiser = new PhysicalOptimiser();
				
		String query="($wrapper A <<A>>) ++ ($wrapper A <<B>>)";
		
		String query1="($wrapper A <<A>>) ++ ($wrapper B <<B>>) ++ ($wrapper B (<<C>> -- <<D>>)) ++ ($wrapper A <<B>>) ++ ($wrapper B <<A>>)";
		
		
		//Simple
		String query2="(($wrapper A <<A>>) ++ ($wrapper B <<B>>) ++ ($wrapper C <<C>>)) -- ($wrapper C <<C>>)";
							
		//Two sources				
		String query3="(($wrapper A <<A>>) ++ ($wrapper B <<B>>)) -- ($wrapper A <<C>>)";	
		
		String query4="(($wrapper A <<A>>) ++ ($wrapper B <<B>>)) -- (($wrapper C <<C>>) -- ($wrapper C <<C>>))";	
		
		String query5="(($wrapper A <<A>>) ++ ($wrapper B <<B>>)) -- (($wrapper B <<C>>) -- ($wrapper C <<C>>))";
		
		//Multiple placements				
		String query6="[{x,y,z}|x<-($wrapper A <<A>>);y<-($wrapper A <<A>>);z<-($wrapper C <<A>>)] ";	
		String query7="group [{x,y,z}|x<-($wrapper A <<A>>);y<-($wrapper A <<A>>);z<-($wrapper C <<A>>)] ";	
		
		//Multiple placements				
		String query8="[{x,y,z}|x<-($wrapper A <<A>>);y<-($wrapper A <<A>>);z<-(($wrapper C <<A>>) ++ ($wrapper C <<B>>))] ";	
		String query9="[{x,y,z}|x<-($wrapper A <<A>>);y<-($wrapper A <<A>>);(<)y 5;z<-($wrapper C <<A>>);(>)x y; (<)x z;{x,y}<-($wrapper C [{x,y}|x <-<<X>>;y<-<<Y>>])]";	
		 
		String query10="($wrapper A <<A>>) ++ (($wrapper B <<B>>) ++ (($wrapper C <<C>>) -- ($wrapper E <<D>>))) ++ (($wrapper E <<E>>) -- ($wrapper A <<F>>)) ++[{x,y,z}|x<-($wrapper A <<A>>);y<-($wrapper A <<A>>);(<)y 5;z<-($wrapper C <<A>>);(>)x y; (<)x z;{x,y}<-($wrapper C [{x,y}|x <-<<X>>;y<-<<Y>>])]";


		// Of the sample strings, only query10 is parsed; it mixes appends, monus and
		// comprehensions over several wrapper sources.
		ASG asg = new ASG(query10);
		
		System.out.println("Before Reorganise:\n"+ASG.fromASG(asg));
	
		// Changes asg in place, so the second print shows the rewritten query.
		optimiser.optimise(asg);
		
		System.out.println("After Reorganise:\n"+ASG.fromASG(asg));
	}
}
