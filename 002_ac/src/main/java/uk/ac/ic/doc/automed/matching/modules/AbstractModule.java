package uk.ac.ic.doc.automed.matching.modules;

import it.unibo.cs.belief.Frame;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import uk.ac.ic.doc.automed.matching.BidirectionalDegree;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.SimilarSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.relationships.Disjointness;
import uk.ac.ic.doc.automed.matching.relationships.Equivalence;
import uk.ac.ic.doc.automed.matching.relationships.Incompatibility;
import uk.ac.ic.doc.automed.matching.relationships.Overlapness;
import uk.ac.ic.doc.automed.matching.relationships.Subset;
import uk.ac.ic.doc.automed.matching.relationships.Superset;

public abstract class AbstractModule {
	
	/**
	 * The subclasses depend on this order: the indices they pass to Proposition.set and unset
	 * follow it, with 1 equivalence, 2 subset, 3 superset, 4 overlap and 5 disjointness, the INDEX
	 * of each relationship.
	 */
	public static final String[] semanticMappingNames = {
        Incompatibility.INSTANCE.getName(),
        Equivalence.INSTANCE.getName(),
        Subset.INSTANCE.getName(),
        Superset.INSTANCE.getName(),
        Overlapness.INSTANCE.getName(),
        Disjointness.INSTANCE.getName()
	};
	
    /**
     * One frame is built from the names above and shared by every module, so propositions made by
     * different modules refer to the same elements.
     */
    protected final static Frame frame = new Frame(semanticMappingNames);
    
	/*******************************************/
	/***********GETTING/SETTING USRS************/
	/*******************************************/
	
	// A module is a technology-centric piece of software that emits USRs
	// based on some aspect of the input schema elements.
	// Invoking a module's "getUSRs()" method returns all USRs that have been
	// calculated based on the module's specific technology-centric aspect.

	UncertainSchemaElementPair[] usrs = null;
	public void setUSRs(UncertainSchemaElementPair[] usrs){ 
		this.usrs = usrs;
	}	
	public UncertainSchemaElementPair[] getUSRs(){
        return usrs;
    }

	/***********************************************************/
	/***********GETTING/SETTING BIDIRECTIONAL DEGREES************/
	/***********************************************************/
	protected Hashtable bidirectionalDegrees = null;
	
	// We assume that all modules that collect bidirectional degrees store the outcomes in a Hashtable<SchemaElementPair, Double>
	// and then call setBidirectionalDegrees, passing the two degree hashtables as input.
	public void setBidirectionalDegrees(Hashtable<SchemaElementPair, Double> forwardHT, Hashtable<SchemaElementPair, Double>  backwardHT){
		this.bidirectionalDegrees = getBidirectionalDegrees(forwardHT, backwardHT);
	}
	
	// This utility public static method merges the two hashtables.
	public static Hashtable<SchemaElementPair, SimilarSchemaElementPair> getBidirectionalDegrees(
			Hashtable forwardHT, Hashtable backwardHT){

		Hashtable<SchemaElementPair, SimilarSchemaElementPair> bidirectionalDegrees = new Hashtable<SchemaElementPair, SimilarSchemaElementPair>();
		
		// Either table being null gives an empty result rather than null, so the getters below
		// still work afterwards.
		if(forwardHT==null || backwardHT==null)
			return bidirectionalDegrees;
		
		Enumeration<SchemaElementPair> e;
		e = forwardHT.keys();
		while (e.hasMoreElements()){
			SchemaElementPair pair = e.nextElement();
			
			// A pair gets a degree only when both tables hold an equal key. Pairs found in one
			// table only are printed and dropped.
			if(backwardHT.containsKey(pair)){
				Double forwardDegree = (Double) forwardHT.get(pair);
				Double backwardDegree = (Double) backwardHT.get(pair);
				BidirectionalDegree bd = new BidirectionalDegree(forwardDegree.doubleValue(), backwardDegree.doubleValue());
				SimilarSchemaElementPair ssep = new SimilarSchemaElementPair(pair, bd);
				bidirectionalDegrees.put(pair, ssep);
			}
			else
				System.out.println("ERROR backward doesn't contain key:"+pair);
		}
		// This pass only reports keys that are missing from the forward table. It adds nothing to
		// the result.
		e = backwardHT.keys();
		while (e.hasMoreElements()){
			SchemaElementPair pair = e.nextElement();
			
			if(!forwardHT.containsKey(pair))
				System.out.println("ERROR forward doesn't contain key:"+pair);
		}
		
		return bidirectionalDegrees;

	}
	// Returns the SimilarSchemaElementPair[] array, which is populated after calling setBidirectionalDegrees.
	public SimilarSchemaElementPair[] getBidirectionalDegrees(){
		// Valid only after setBidirectionalDegrees, because the field is null until then.
		// Hashtable gives no fixed order to the returned array.
		return (SimilarSchemaElementPair[]) bidirectionalDegrees.values().toArray(new SimilarSchemaElementPair[0]);
	}
	
	public SimilarSchemaElementPair getBidirectionalSimilarity(SchemaElementPair pair){
		return (SimilarSchemaElementPair) bidirectionalDegrees.get(pair);
	}
	
	/**
	 * Modules built from SchemaElementPair arrays only set USRs, so saving from them throws here.
	 */
	public void saveDegrees(String file) throws UninstantiatedException, IOException{
		if(bidirectionalDegrees==null)
        	throw new UninstantiatedException("NULL degrees to save in "+file);
		SimilarSchemaElementPair.writeSimilarSchemaElementPairs(file, (SimilarSchemaElementPair[]) bidirectionalDegrees.values().toArray(new SimilarSchemaElementPair[0]));
	}
    
}
