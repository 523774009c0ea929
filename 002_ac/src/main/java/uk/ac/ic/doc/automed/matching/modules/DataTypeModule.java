/*
 * Compares schema elements by the kind of data their instances hold. Given two element lists, it
 * turns each element that has instances into a three-slot vector (text, number, other type), gets
 * relative degrees from ClustererClassifier in both directions, and merges them through
 * setBidirectionalDegrees. Given an array of pairs, it compares the two elements' data-type
 * patterns and turns the result into a mass potential over the relationship frame, stored through
 * setUSRs. Each constructor fills only one of the two results, so the other stays null.
 */
package uk.ac.ic.doc.automed.matching.modules;

import it.unibo.cs.belief.MassPotential;
import it.unibo.cs.belief.Proposition;
import it.unibo.cs.belief.TreeMassPotential;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;

import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.relationships.Equivalence;
import uk.ac.ic.doc.automed.matching.relationships.Overlapness;
import uk.ac.ic.doc.automed.matching.relationships.Subset;
import uk.ac.ic.doc.automed.matching.relationships.Superset;

public class DataTypeModule extends AbstractModule {

	// Unique identifiers of schema elements and their data patterns.
	Hashtable<String, int[]> patterns = new Hashtable<String, int[]>();

	/**
	 * Elements with no instances get no vector, so they never appear in either degree table.
	 */
	public DataTypeModule(ArrayList<SchemaElement> firstElements, ArrayList<SchemaElement> secondElements){
		ArrayList<ElementVectorRepresentation> elementVectors1 = getVectors(firstElements);
		ArrayList<ElementVectorRepresentation> elementVectors2 = getVectors(secondElements);
		
		// The forward table compares the first schema's vectors with the second's, and the
		// backward table swaps the arguments. The merge keeps only pairs present in both tables.
		Hashtable<SchemaElementPair, Double> forwardHT = ClustererClassifier.getRelativeDegrees(elementVectors1, elementVectors2);
		Hashtable<SchemaElementPair, Double> backwardHT = ClustererClassifier.getRelativeDegrees(elementVectors2, elementVectors1);
		
		setBidirectionalDegrees(forwardHT, backwardHT);
	} 
	public DataTypeModule(SchemaElement[] firstElements, SchemaElement[] secondElements){
		ArrayList<ElementVectorRepresentation> elementVectors1 = getVectors(firstElements);
		ArrayList<ElementVectorRepresentation> elementVectors2 = getVectors(secondElements);
		
		Hashtable<SchemaElementPair, Double> forwardHT = ClustererClassifier.getRelativeDegrees(elementVectors1, elementVectors2);
		Hashtable<SchemaElementPair, Double> backwardHT = ClustererClassifier.getRelativeDegrees(elementVectors2, elementVectors1);
		
		setBidirectionalDegrees(forwardHT, backwardHT);
	}

	/**
	 * Every branch puts a total mass of 1000 on one pair. A null pattern for the first element
	 * throws NullPointerException at the equals call.
	 */
	public DataTypeModule(SchemaElementPair[] seps) throws UninstantiatedException {
		UncertainSchemaElementPair[] usrs = new UncertainSchemaElementPair[seps.length]; 
		
		for(int i=0; i<seps.length; i++){
			SchemaElement se1 = seps[i].getFirstElement();
			SchemaElement se2 = seps[i].getSecondElement();
			
			Integer pattern1 = se1.getDtPattern();
			Integer pattern2 = se2.getDtPattern();

			Proposition topProposition = new Proposition(frame);
			topProposition.setAll();
			
			// For equal patterns, 500 goes to equivalence alone and 300 to every relationship
			// except incompatibility and disjointness. The remaining 200 goes to the whole frame.
			if( pattern1.equals(pattern2) ){
				
				MassPotential mp;
				
				Proposition prop1 = new Proposition(frame);
				prop1.set(Equivalence.INDEX);
				
				Proposition prop2 = new Proposition(frame);
				prop2.set(Equivalence.INDEX);
				prop2.set(Superset.INDEX);
				prop2.set(Subset.INDEX);
				prop2.set(Overlapness.INDEX);

				mp = new TreeMassPotential(frame);
				mp.addEvidence(topProposition, 200);
				mp.addEvidence(prop1, 500);
				mp.addEvidence(prop2, 300);
				
				usrs[i] = new UncertainSchemaElementPair(seps[i], mp);
			}
			else if( pattern1 == SchemaElement.NUMCHAR){
				topProposition.unset(Equivalence.INDEX);
				topProposition.unset(Subset.INDEX);
				Proposition prop3 = new Proposition(frame);
				prop3.set(Superset.INDEX);
				MassPotential mp = new TreeMassPotential(frame);
				mp.addEvidence(topProposition, 500);
				mp.addEvidence(prop3, 500);
				usrs[i] = new UncertainSchemaElementPair(seps[i], mp);
			}
			else if( pattern2 == SchemaElement.NUMCHAR){
				topProposition.unset(Equivalence.INDEX);
				topProposition.unset(Superset.INDEX);
				Proposition prop4 = new Proposition(frame);
				prop4.set(Subset.INDEX);
				MassPotential mp = new TreeMassPotential(frame);
				mp.addEvidence(topProposition, 500);
				mp.addEvidence(prop4, 500);
				usrs[i] = new UncertainSchemaElementPair(seps[i], mp);
			}
			else if( pattern1 == SchemaElement.ELSE && pattern2 == SchemaElement.CHAR){
				topProposition.unset(Superset.INDEX);
				MassPotential mp = new TreeMassPotential(frame);
				mp.addEvidence(topProposition, 1000);
				usrs[i] = new UncertainSchemaElementPair(seps[i], mp);
			}
			else if( pattern1 == SchemaElement.CHAR && pattern2 == SchemaElement.ELSE){
				topProposition.unset(Subset.INDEX);
				MassPotential mp = new TreeMassPotential(frame);
				mp.addEvidence(topProposition, 1000);
				usrs[i] = new UncertainSchemaElementPair(seps[i], mp);
			}
			else{
				topProposition.unset(Equivalence.INDEX);
				topProposition.unset(Subset.INDEX);
				topProposition.unset(Superset.INDEX);
				topProposition.unset(Overlapness.INDEX);
				MassPotential mp = new TreeMassPotential(frame);
				mp.addEvidence(topProposition, 1000);
				usrs[i] = new UncertainSchemaElementPair(seps[i], mp);
			}
		}
		
		setUSRs(usrs);
	}

	/**
	 * Returns null for a null or empty array. Otherwise it returns a list with one vector per
	 * element that has instances.
	 */
	private ArrayList<ElementVectorRepresentation> getVectors(SchemaElement[] sesArray){
		if(sesArray==null)
			return null;
		
		ArrayList<ElementVectorRepresentation> res = null;
		
		if(sesArray.length>0)
			res = new ArrayList<ElementVectorRepresentation>(sesArray.length);
		
		// For each input schema element.
		for(int i=0; i<sesArray.length; i++){
			
			// An instance counts as a number if Double.valueOf parses it, so "1e3" and "NaN" count
			// as numbers. Any instance that fails to parse sets someText.
			boolean someNumber = false;
			boolean someText = false;
			
			SchemaElement se = sesArray[i];
			
			// Only schema elements with instances get a vector.
			if(se.numOfInstances()>0){
				String[] instances = se.getDistinctInstances();
				int dataType = se.getDataType();
				for(int j=0; j<instances.length; j++){
					try{
						Double.valueOf(instances[j]);
						someNumber = true;
					}
					catch(NumberFormatException nfe){
						someText = true;
					}
				}
				
				// Slot 0 marks text, slot 1 marks numbers, and slot 2 marks any declared type
				// other than NUMERIC or CHAR. For example, a CHAR element with instances "12" and
				// "ab" gets {1,1,0}, while a DATE element gets {0,0,1} whatever its content.
				double[] vector = {0,0,0};
				if( (dataType==Types.NUMERIC) ||
						(dataType==Types.CHAR)  ){
					
					// With no distinct instances to inspect, the declared type alone picks the
					// slot.
					if(instances.length==0){
						if( dataType==Types.NUMERIC )
							vector[1] = 1;
						
						if( dataType==Types.CHAR )
							vector[0] = 1;
						
					}
					else{
						if(someText)
							vector[0] = 1;
						if(someNumber)
							vector[1] = 1;
					}
				}
				else
					vector[2] = 1;
				
				res.add(new ElementVectorRepresentation(se, vector));
			}			
		}
		
		return res;
		
	}
	/**
	 * Builds vectors the same way as the array version, including returning null for an empty
	 * list.
	 */
	private ArrayList<ElementVectorRepresentation> getVectors(ArrayList<SchemaElement> ses){
		if(ses==null)
			return null;
		
		ArrayList<ElementVectorRepresentation> res = null;
		
		if(ses.size()>0)
			res = new ArrayList<ElementVectorRepresentation>(ses.size());
		
		// For each input schema element.
		for(SchemaElement se: ses){
			
			boolean someNumber = false;
			boolean someText = false;
			
			// Only schema elements with instances get a vector.
			if(se.numOfInstances()>0){
				String[] instances = se.getDistinctInstances();
				int dataType = se.getDataType();
				for(int j=0; j<instances.length; j++){
					try{
						Double.valueOf(instances[j]);
						someNumber = true;
					}
					catch(NumberFormatException nfe){
						someText = true;
					}
				}
				
				double[] vector = {0,0,0};
				if( (dataType==Types.NUMERIC) ||
						(dataType==Types.CHAR)  ){
					
					if(instances.length==0){
						if( dataType==Types.NUMERIC )
							vector[1] = 1;
						
						if( dataType==Types.CHAR )
							vector[0] = 1;
						
					}
					else{
						if(someText)
							vector[0] = 1;
						if(someNumber)
							vector[1] = 1;
					}
				}
				else
					vector[2] = 1;
				
				res.add(new ElementVectorRepresentation(se, vector));
			}			
		}
		
		return res;
		
	}
}
