package uk.ac.ic.doc.automed.reps;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import uk.ac.ic.doc.automed.DSR;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.MDR;

/**
 * The data types of a model, stored in the MDR, each with its HDM equivalent and parent type.
 */
public class TypeHierarchy {

	/**
	 * Stores a type of the model with the given id and returns the type's id
	 * @param hdmEquiv	the id of the equivalent HDM type, or 0
	 * @param parentType	the id of the parent type, or 0
	 */
	public static int createType(int mid, String name, int hdmEquiv, int parentType) {
		try (PreparedStatement st = DSR.prepare(MDR.getDataSourceName(),
				"insert into type_hierarchy (mid, name, hdm_equiv, parent_type) values (?,?,?,?) returning tid",
				mid, name, hdmEquiv, parentType); ResultSet rs = st.executeQuery()) {
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) {
			throw new InconsistentException("Cannot create type " + name, e);
		}
	}
}
