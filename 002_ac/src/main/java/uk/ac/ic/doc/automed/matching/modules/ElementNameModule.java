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
import uk.ac.ic.doc.automed.matching.relationships.Equivalence;
import uk.ac.ic.doc.automed.matching.relationships.Subset;
import uk.ac.ic.doc.automed.matching.relationships.Superset;

/**
 * Relates schema elements by case-sensitive comparison of their names, equality first and then
 * substring containment.
 */
public class ElementNameModule extends AbstractModule {

	public ElementNameModule(ArrayList<SchemaElement> firstElements, ArrayList<SchemaElement> secondElements){
		Hashtable<SchemaElementPair, Double> forwardHT = getNameComparisonDegrees(firstElements, secondElements);
		Hashtable<SchemaElementPair, Double> backwardHT = getNameComparisonDegrees(secondElements, firstElements);
		setBidirectionalDegrees(forwardHT, backwardHT);
	} 
	public ElementNameModule(SchemaElement[] firstElements, SchemaElement[] secondElements){
		Hashtable<SchemaElementPair, Double> forwardHT = getNameComparisonDegrees(firstElements, secondElements);
		Hashtable<SchemaElementPair, Double> backwardHT = getNameComparisonDegrees(secondElements, firstElements);
		setBidirectionalDegrees(forwardHT, backwardHT);        
	}

	/**
	 * Equal names put 700 on equivalence and 300 on the whole frame. Containment puts 600 on
	 * subset or superset and 400 on the whole frame. Otherwise all 1000 goes on the whole frame.
	 */
	public ElementNameModule(SchemaElementPair[] seps) throws UninstantiatedException{
		UncertainSchemaElementPair[] usrs = new UncertainSchemaElementPair[seps.length]; 
	
		// For each schema element pair in input.
		for(int i=0; i<seps.length; i++){
			SchemaElement se1 = seps[i].getFirstElement();
			SchemaElement se2 = seps[i].getSecondElement();
			String name1 = se1.getName();
			String name2 = se2.getName();
	
			MassPotential mp = new TreeMassPotential(frame);
			
			Proposition prop = new Proposition(frame);
			prop.setAll();
			
			// We check the names of the two schema elements: if they are equal,
			// we know they represent the same element.
			if(name1.equals(name2)){
				Proposition equivalence = new Proposition(frame);
				equivalence.set(Equivalence.INDEX);
				
				mp.addEvidence(equivalence, 700);
				mp.addEvidence(prop, 300);
			}
			// Otherwise, if the name of schema element one contains the name of schema element two,
			// we take it as evidence that schema element one is a subset of schema element two.
			// Similarly, if it happens the other way around, we take it as evidence
			// that schema element one is a superset of schema element two.
			else if( name1.indexOf(name2)>=0 ){
				Proposition textGrep = new Proposition(frame);
				textGrep.set(Subset.INDEX);
				prop = new Proposition(frame);
				prop.setAll();
				mp.addEvidence(textGrep, 600);
				mp.addEvidence(prop, 400);	
			}
			else if( name2.indexOf(name1)>=0 ){
				Proposition textGrep = new Proposition(frame);
				textGrep.set(Superset.INDEX);
				prop = new Proposition(frame);
				prop.setAll();
				mp.addEvidence(textGrep, 600);
				mp.addEvidence(prop, 400);	
			}
			// If the names are both different, we add the whole frame as evidence (as we don't know anything).
			else{
				mp.addEvidence(prop, 1000);
			}
			
			usrs[i] = new UncertainSchemaElementPair(seps[i], mp);
		}
		
		setUSRs(usrs);
	}
	
	/**
	 * Every pair gets an entry, and the degree is not symmetric. With "customer_id" and "id", the
	 * forward degree is 1.0, while the backward table, with the roles swapped, gives 0.2.
	 */
	private static Hashtable<SchemaElementPair, Double> getNameComparisonDegrees(SchemaElement[] ses1, SchemaElement[] ses2){
		Hashtable<SchemaElementPair, Double> bidirectionalDegrees = new Hashtable<SchemaElementPair, Double>();
		
		for(int i=0; i<ses1.length; i++){
			SchemaElement se1 = ses1[i];
			String name1 = se1.getName();
			
			for(int j=0; j<ses2.length; j++){
				SchemaElement se2 = ses2[j];
				String name2 = se2.getName();

				SchemaElementPair sep = new SchemaElementPair(se1, se2);
				
				// We check the names of the two schema elements: if they are equal,
				// we know they represent the same element.
				if(name1.equals(name2)){
					bidirectionalDegrees.put(sep, 1.0);
				}
				// Otherwise, if the name of schema element one contains the name of schema element two,
				// the degree is full; if it happens the other way around, the degree is low.
				else if( name1.indexOf(name2)>=0 ){
					bidirectionalDegrees.put(sep, 1.0);	
				}
				else if( name2.indexOf(name1)>=0 ){
					bidirectionalDegrees.put(sep, 0.2);
				}
				// If the names are both different, the degree is zero.
				else{
					bidirectionalDegrees.put(sep, 0.0);
				}
				
			}	
		}
		
		return bidirectionalDegrees;	
	}
	/**
	 * Same rules as the array version above. Keep the two in step.
	 */
	private static Hashtable<SchemaElementPair, Double> getNameComparisonDegrees(ArrayList<SchemaElement> ses1, ArrayList<SchemaElement> ses2){
		Hashtable<SchemaElementPair, Double> bidirectionalDegrees = new Hashtable<SchemaElementPair, Double>();
		
		for(SchemaElement se1: ses1){
			String name1 = se1.getName();
			
			for(SchemaElement se2: ses2){
				String name2 = se2.getName();

				SchemaElementPair sep = new SchemaElementPair(se1, se2);
				
				// We check the names of the two schema elements: if they are equal,
				// we know they represent the same element.
				if(name1.equals(name2)){
					bidirectionalDegrees.put(sep, 1.0);
				}
				// Otherwise, if the name of schema element one contains the name of schema element two,
				// the degree is full; if it happens the other way around, the degree is low.
				else if( name1.indexOf(name2)>=0 ){
					bidirectionalDegrees.put(sep, 1.0);	
				}
				
				else if( name2.indexOf(name1)>=0 ){
					bidirectionalDegrees.put(sep, 0.2);	
				}
				// If the names are both different, the degree is zero.
				else{
					bidirectionalDegrees.put(sep, 0.0);
				}
				
			}	
		}
		
		return bidirectionalDegrees;	
	}
}
