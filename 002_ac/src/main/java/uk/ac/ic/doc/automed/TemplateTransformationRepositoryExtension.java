/*
 * Reads single integer columns of the comp_transformation_definition table, one static lookup per
 * column, for a given trans_id and arg_pos pair. Each method builds a SQL select with the
 * inherited makeQuery and then reads the rows with processResultSet. processResultSet takes no
 * argument, so it relies on the preceding makeQuery call.
 */
package uk.ac.ic.doc.automed;

import java.util.Vector;

/**
 	Extends the TemplateTransformationRepository by allowing retrieval of 
 composite transformation definitions.
 */

public class TemplateTransformationRepositoryExtension extends TemplateTransformationRepository{
	
		
	// Composite Transformation Definition
	
	public static	int getCompositeTransformationDefinitionElementNR(int transId, int argPos)
	throws TemplateTransformationRepositoryException,
		   RepositoryAccessException{
			
			 // The ids are concatenated into the SQL text rather than bound, so the query string
			 // differs for each pair.
			 makeQuery("select "+
                     " number_of_elements"+
                     " from comp_transformation_definition"+
                     " where trans_id = " + transId+
                     " and arg_pos = "    + argPos);

			// Each row is a Vector of column values, and each row here holds only
			// number_of_elements.
			Vector rows = processResultSet();

			// A null result means no row matched and is reported as a
			// TemplateTransformationRepositoryException.
			if (rows == null){
				throw new TemplateTransformationRepositoryException(
						"No record for the specified trans_id (" + transId +  
						") and arg_pos (" + argPos +  ") found in the TTR.comp_transformation_definition table");	
			}
			
			// If several rows match, the last one returned wins. For example, with three matches,
			// rows.size()-1 = 2 selects the third row.
			Vector row = (Vector) rows.elementAt(rows.size()-1);
			// The column value must come back as an Integer, or the cast throws
			// ClassCastException.
			return ((Integer) row.elementAt(0)).intValue();
	}
	
	/**
	 * Same lookup and last-row rule, returning the type column.
	 */
	public static	int getCompositeTransformationDefinitionType(int transId, int argPos)
	throws TemplateTransformationRepositoryException,
		   RepositoryAccessException
	{
			makeQuery("select "+
                    " type"+
                    " from comp_transformation_definition"+
                    " where trans_id = " + transId+
                    " and arg_pos = "    + argPos);
			Vector rows = processResultSet();

			if (rows == null){
				throw new TemplateTransformationRepositoryException(
						"No record for the specified trans_id (" + transId +  
						") and arg_pos (" + argPos +  ") found in the TTR.comp_transformation_definition table");	
			}
			
			Vector row = (Vector) rows.elementAt(rows.size()-1);
			return ((Integer) row.elementAt(0)).intValue();
	}
	
	/**
	 * Same lookup and last-row rule, returning the type_instance column.
	 */
	public static	int getCompositeTransformationDefinitionTypeInstance(int transId, int argPos)
	throws TemplateTransformationRepositoryException,
		   RepositoryAccessException
	{
			makeQuery("select "+
                    " type_instance"+
                    " from comp_transformation_definition"+
                    " where trans_id = " + transId+
                    " and arg_pos = "    + argPos);
			Vector rows = processResultSet();

			if (rows == null){
				throw new TemplateTransformationRepositoryException(
						"No record for the specified trans_id (" + transId +  
						") and arg_pos (" + argPos +  ") found in the TTR.comp_transformation_definition table");	
			}
			
			Vector row = (Vector) rows.elementAt(rows.size()-1);
			return ((Integer) row.elementAt(0)).intValue();
	}
	
	/**
	 * Same lookup and last-row rule, returning the ref_pos column.
	 */
	public static	int getCompositeTransformationDefinitionRefPos(int transId, int argPos)
	throws TemplateTransformationRepositoryException,
		   RepositoryAccessException
	{
			makeQuery("select "+
                    " ref_pos"+
                    " from comp_transformation_definition"+
                    " where trans_id = " + transId+
                    " and arg_pos = "    + argPos);
			Vector rows = processResultSet();

			if (rows == null){
				throw new TemplateTransformationRepositoryException(
						"No record for the specified trans_id (" + transId +  
						") and arg_pos (" + argPos +  ") found in the TTR.comp_transformation_definition table");	
			}
			
			// Element 0 is ref_pos, the only column selected.
			Vector row = (Vector) rows.elementAt(rows.size()-1);
			return ((Integer) row.elementAt(0)).intValue();
	}
	
	
	
	
}
