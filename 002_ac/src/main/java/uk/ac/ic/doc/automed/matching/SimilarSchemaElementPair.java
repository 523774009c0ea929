/*
 * Pairs two schema elements with a BidirectionalDegree, writes such pairs to a text file one per
 * line, and merges two tables of Double scores, averaging the keys present in both.
 */
package uk.ac.ic.doc.automed.matching;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class SimilarSchemaElementPair extends SchemaElementPair
{
	private BidirectionalDegree degree = null;
	
	public SimilarSchemaElementPair(SchemaElement one, SchemaElement two, BidirectionalDegree degree)
	{
		super(one, two);
		this.degree = degree;
	}
	
	public SimilarSchemaElementPair(SchemaElementPair pair, BidirectionalDegree degree)
	{
		this(pair.getFirstElement(), pair.getSecondElement(), degree);
	}
	
	
	public String toString()
	{
		return super.toString()+": "+degree;
	}
	
	public BidirectionalDegree getDegree()
	{
		return degree;
	}
	
	/**
	 * Write the given array of SimilarSchemaElementPair objects in file "filename"
	 * @param filename
	 * @param pairs
	 * @throws IOException
	 */
	public static void writeSimilarSchemaElementPairs(String filename, SimilarSchemaElementPair[] pairs) throws IOException
	{
		// FileWriter replaces any existing file of that name; each line is the pair's toString,
		// which ends with the degree.
		BufferedWriter writer = new BufferedWriter( new FileWriter(filename) );
		
		for(int i=0; i<pairs.length; i++)
		{
			writer.write(pairs[i]+"");
			writer.newLine();
		}
		
		writer.flush();
		writer.close();		
	}
	
	/**
	 * merge the two hashtables by taking the average of common pairs
	 * @param x
	 * @param y
	 * @return
	 */
	public static Hashtable merge(Hashtable x, Hashtable y)
	{
		Hashtable merged = new Hashtable();
		
		// A null table is treated as empty; keys only in x keep x's value unchanged.
		if(x!=null)
		{
			Enumeration enumeration = x.keys();
			
			while ( enumeration.hasMoreElements() )
			{
				Object key = enumeration.nextElement();
				merged.put(key, x.get(key));
			}
		}
		
		if(y!=null)
		{
			Enumeration yenum = y.keys();
			
			while ( yenum.hasMoreElements() )
			{
				Object key = yenum.nextElement();
				// Values from y must be Doubles; a key found in both tables gets the mean, so 0.4
				// in x and 0.8 in y give 0.6.
				Double dvalue = (Double)y.get(key);
				double val = dvalue.doubleValue();
				
				if ( merged.containsKey(key) )
				{
					double oldval = ((Double)merged.remove(key)).doubleValue();
					merged.put(key, (val+oldval)/2); 
				}
				else
				{
					merged.put(key, dvalue);
				}
			}
		}
		
		return merged;
	}
}
