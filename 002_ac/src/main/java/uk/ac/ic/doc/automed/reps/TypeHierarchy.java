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

	// Added for the XML Schema editor

	/**
	 * Stores a type of a model that is equivalent to the named HDM type, under the named parent
	 * type of the model (null: at the top)
	 */
	public static void setupEquivalences(int mid, String name, String hdmType, String parentType) {
		createType(mid, name, typeId("(select mid from model where name = 'hdm')", hdmType),
				parentType == null ? 0 : typeId("?", mid, parentType));
	}

	/**
	 * Returns the first type of the model that is equivalent to the HDM type, or null
	 */
	public static String hdmToHighLevelTypeLookup(int mid, String hdmType) {
		try (PreparedStatement st = DSR.prepare(MDR.getDataSourceName(),
				"select t.name from type_hierarchy t join type_hierarchy h on t.hdm_equiv = h.tid " +
				"where t.mid = ? and h.name = ? order by t.tid", mid, hdmType); ResultSet rs = st.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			throw new InconsistentException("Cannot read type " + hdmType, e);
		}
	}

	private static int typeId(String model, Object... params) {
		try (PreparedStatement st = DSR.prepare(MDR.getDataSourceName(),
				"select tid from type_hierarchy where mid = " + model + " and name = ?", params);
				ResultSet rs = st.executeQuery()) {
			return rs.next() ? rs.getInt(1) : 0;
		} catch (SQLException e) {
			throw new InconsistentException("Cannot read type " + params[params.length - 1], e);
		}
	}
}
