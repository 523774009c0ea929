package uk.ac.ic.doc.automed.matching.modules;

import it.unibo.cs.belief.MassPotential;
import it.unibo.cs.belief.Proposition;
import it.unibo.cs.belief.TreeMassPotential;

import java.util.ArrayList;
import java.util.Hashtable;

import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.relationships.Disjointness;
import uk.ac.ic.doc.automed.matching.relationships.Equivalence;
import uk.ac.ic.doc.automed.matching.relationships.Overlapness;
import uk.ac.ic.doc.automed.matching.relationships.Subset;
import uk.ac.ic.doc.automed.matching.relationships.Superset;

/**
 * Judges relationships by checking whether instances of one schema element appear among the
 * instances of the other.
 */
public class CheckExistenceModule extends AbstractModule {
	
	/**
	 * Forward and backward tables each use their own random samples, so one pair may get 1.0 one
	 * way and 0.0 the other.
	 */
	public CheckExistenceModule(ArrayList<SchemaElement> firstElements, ArrayList<SchemaElement> secondElements) throws UninstantiatedException{
		Hashtable<SchemaElementPair, Double> forwardHT = getExistenceDegrees(firstElements, secondElements);
		Hashtable<SchemaElementPair, Double> backwardHT = getExistenceDegrees(secondElements, firstElements);
		setBidirectionalDegrees(forwardHT, backwardHT);
	}

	public CheckExistenceModule(SchemaElement[] firstElements, SchemaElement[] secondElements) throws UninstantiatedException{
		Hashtable<SchemaElementPair, Double> forwardHT = getExistenceDegrees(firstElements, secondElements);
		Hashtable<SchemaElementPair, Double> backwardHT = getExistenceDegrees(secondElements, firstElements);
		setBidirectionalDegrees(forwardHT, backwardHT);        
	}
	
	/**
	 * For each pair, draws 5 random instances in each direction and narrows the whole frame
	 * according to which samples were found. All 1000 of the mass then goes on what remains.
	 */
	public CheckExistenceModule(SchemaElementPair[] seps) throws UninstantiatedException{
		UncertainSchemaElementPair[] usrs = new UncertainSchemaElementPair[seps.length]; 
	
		for(int i=0; i<seps.length; i++){
			SchemaElement se1 = seps[i].getFirstElement();
			SchemaElement se2 = seps[i].getSecondElement();

			int ninstances1 = se1.numOfInstances();
			int ninstances2 = se2.numOfInstances();

			Proposition topProposition = new Proposition(frame);
			topProposition.setAll();
			
			Proposition prop = new Proposition(frame);
			
			// If either element has no instances, nothing is narrowed and the pair carries the
			// whole frame.
			if(ninstances1>0 && ninstances2>0){
				// Counters of how many sampled instances of each schema element
				// were found among the instances of the other schema element.
				int counter_se1_in_se2 = 0;
				int counter_se2_in_se1 = 0;
				
				// These flags turn true on the first hit and never go back, so they are equal to
				// counter > 0.
				boolean counter_se1_in_se2_GT_0 = false;
				boolean counter_se2_in_se1_GT_0 = false;
				
				boolean se1_in_se2 = false;
				boolean se2_in_se1 = false;
				
				int iterations = 5;
				
				for(int j=0; j<iterations; j++){
					String instance = "";
					
					instance = se1.getRandomInstance();
					se1_in_se2 = se2.containsInstance(instance); 
					if(se1_in_se2)
						counter_se1_in_se2++;
					if( counter_se1_in_se2_GT_0==false && se1_in_se2==false )
						counter_se1_in_se2_GT_0 = false;
					else
						counter_se1_in_se2_GT_0 = true;
					
					instance = se2.getRandomInstance();
					se2_in_se1 = se1.containsInstance(instance);
					if(se2_in_se1)
						counter_se2_in_se1++;
					if( counter_se2_in_se1_GT_0==false && se2_in_se1==false )
						counter_se2_in_se1_GT_0 = false;
					else
						counter_se2_in_se1_GT_0 = true;
					
				}
				
				// Any sampled instance found on either side rules out disjointness.
				if( counter_se1_in_se2_GT_0==true || counter_se2_in_se1_GT_0==true ){
					topProposition.unset(Disjointness.INDEX);
				}
				
				if(counter_se1_in_se2_GT_0 && counter_se2_in_se1_GT_0){
					
					if(counter_se1_in_se2==counter_se2_in_se1){
						if(counter_se1_in_se2==iterations){
							prop.set(Equivalence.INDEX); // equivalent
							MassPotential mp = new TreeMassPotential(frame);
							mp.addEvidence(prop, 300);
							mp.addEvidence(topProposition, 700);
						}
						else{
							prop.set(Overlapness.INDEX); // overlapping
							MassPotential mp = new TreeMassPotential(frame);
							mp.addEvidence(prop, 600);
							mp.addEvidence(topProposition, 400);
						}
					}
					else if(counter_se1_in_se2>counter_se2_in_se1){
						if(counter_se1_in_se2==iterations){
							prop.set(Subset.INDEX); // subset
							MassPotential mp = new TreeMassPotential(frame);
							mp.addEvidence(prop, 500);
							mp.addEvidence(topProposition, 500);
						}
						else{
							prop.set(Overlapness.INDEX); // overlapping
							MassPotential mp = new TreeMassPotential(frame);
							mp.addEvidence(prop, 600);
							mp.addEvidence(topProposition, 400);
						}
					}
					else if(counter_se1_in_se2<counter_se2_in_se1){
						if(counter_se2_in_se1==iterations){
							prop.set(Superset.INDEX); // superset
							MassPotential mp = new TreeMassPotential(frame);
							mp.addEvidence(prop, 500);
							mp.addEvidence(topProposition, 500);
						}
						else{
							prop.set(Overlapness.INDEX); // overlapping
							MassPotential mp = new TreeMassPotential(frame);
							mp.addEvidence(prop, 600);
							mp.addEvidence(topProposition, 400);
						}
					}
				}
				// counter_se1_in_se2>0 && counter_se2_in_se1==0
				else if(counter_se1_in_se2_GT_0 && counter_se2_in_se1_GT_0==false ){
					// Only samples of se1 were found in se2, so equivalence, superset and
					// disjointness are removed. Incompatibility, subset and overlap remain.
					topProposition.unset(Equivalence.INDEX);
					topProposition.unset(Superset.INDEX);
					topProposition.unset(Disjointness.INDEX);
				}
				// counter_se1_in_se2==0 && counter_se2_in_se1>0
				else if(counter_se1_in_se2_GT_0==false && counter_se2_in_se1_GT_0 ){
					topProposition.unset(Equivalence.INDEX);
					topProposition.unset(Subset.INDEX);
					topProposition.unset(Disjointness.INDEX);
				}
				// counter_se1_in_se2==0 && counter_se2_in_se1==0
				else if(counter_se1_in_se2_GT_0==false && counter_se2_in_se1_GT_0==false ){
					// No sample was found either way, so equivalence, subset and superset are
					// removed. Incompatibility, overlap and disjointness remain.
					topProposition.unset(Equivalence.INDEX);
					topProposition.unset(Subset.INDEX);
					topProposition.unset(Superset.INDEX);
				}
			}

			// This is the only mass potential stored for the pair.
			MassPotential mp = new TreeMassPotential(frame);
			mp.addEvidence(topProposition, 1000);
			usrs[i] = new UncertainSchemaElementPair(seps[i], mp);
		}
		
		setUSRs(usrs);	
	}
	
	/**
	 * Takes one random instance per element of ses1 and tests it against every element of ses2,
	 * giving degree 1.0 or 0.0. Elements without instances on either side get no entry, so their
	 * pairs are dropped when the tables are merged.
	 */
	private static Hashtable<SchemaElementPair, Double> getExistenceDegrees(SchemaElement[] ses1, SchemaElement[] ses2){
		Hashtable<SchemaElementPair, Double> bidirectionalDegrees = new Hashtable<SchemaElementPair, Double>();
		
		// For each possible element of the first schema.
		for(int i=0; i<ses1.length; i++){
			SchemaElement se1 = ses1[i];
			
			String instance = null;
			
			
			// We check if it has instances, and, in case it does, we take a random instance out of them to check.
			// If it doesn't have instances, we simply skip it (no possible judge about existence
			// can be made on it, given that no instances are available).
			if(se1.numOfInstances()>0){
				// If the draw throws, this element of ses1 is skipped entirely.
				try {
					instance = se1.getRandomInstance();
				} catch (UninstantiatedException e) {
					System.err.println("Should never happen.");
					e.printStackTrace();
					continue;
				}
			}
			else
				continue;
			
			// For this possible element of the first schema, we check the existence
			// in each possible element of the second schema.
			for(int j=0; j<ses2.length; j++){
				SchemaElement se2 = ses2[j];

				// Before performing the check, we skip the current element of the second schema
				// if it has no instances (no possible judgement, see comment above).
				// Otherwise, we check the existence of this possible element of the first schema
				// inside this possible element of the second schema.
				if(se2.numOfInstances()>0){
					SchemaElementPair sep = new SchemaElementPair(se1, se2);
					if( se2.containsInstance(instance) ){
						bidirectionalDegrees.put(sep, 1.0);
					}
					else{
						bidirectionalDegrees.put(sep, 0.0);
					}
				}
			}

		}
		
		return bidirectionalDegrees;
	}
	/**
	 * Same logic as the array version above. Keep the two in step.
	 */
	private static Hashtable<SchemaElementPair, Double> getExistenceDegrees(ArrayList<SchemaElement> ses1, ArrayList<SchemaElement> ses2){
		Hashtable<SchemaElementPair, Double> bidirectionalDegrees = new Hashtable<SchemaElementPair, Double>();
		
		// For each possible element of the first schema.
		for(SchemaElement se1: ses1){
			
			String instance = null;
			
			// We check if it has instances, and, in case it does, we take a random instance out of them to check.
			// If it doesn't have instances, we simply skip it (no possible judge about existence
			// can be made on it, given that no instances are available).
			if(se1.numOfInstances()>0){
				try {
					instance = se1.getRandomInstance();
				} catch (UninstantiatedException e) {
					System.err.println("Should never happen.");
					e.printStackTrace();
					continue;
				}
			}
			else
				continue;
			
			// For this possible element of the first schema, we check the existence
			// in each possible element of the second schema.
			for(SchemaElement se2: ses2){

				// Before performing the check, we skip the current element of the second schema
				// if it has no instances (no possible judgement, see comment above).
				// Otherwise, we check the existence of this possible element of the first schema
				// inside this possible element of the second schema.
				if(se2.numOfInstances()>0){
					SchemaElementPair sep = new SchemaElementPair(se1, se2);
					if( se2.containsInstance(instance) ){
						bidirectionalDegrees.put(sep, 1.0);
					}
					else{
						bidirectionalDegrees.put(sep, 0.0);
					}
				}
			}

		}
		
		return bidirectionalDegrees;
	}
}
