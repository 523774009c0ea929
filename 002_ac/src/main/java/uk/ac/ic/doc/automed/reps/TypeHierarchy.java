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

	private final int mid;
	private final String name;
	private final int hdmEquiv;
	private final int parentType;
	private int tid;

	public TypeHierarchy(int mid, String name, int hdmEquiv, int parentType) {
		this.mid = mid;
		this.name = name;
		this.hdmEquiv = hdmEquiv;
		this.parentType = parentType;
	}

	/**
	 * Returns the stored type of the model, or null when there is none
	 */
	public static TypeHierarchy getType(String modelName, String typeName) {
		try (PreparedStatement st = DSR.prepare(MDR.getDataSourceName(),
				"select t.tid, t.mid, t.hdm_equiv, t.parent_type from type_hierarchy t join model m on m.mid = t.mid " +
				"where m.name = ? and t.name = ?", modelName, typeName); ResultSet rs = st.executeQuery()) {
			if (!rs.next())
				return null;
			TypeHierarchy type = new TypeHierarchy(rs.getInt(2), typeName, rs.getInt(3), rs.getInt(4));
			type.setTypeId(rs.getInt(1));
			return type;
		} catch (SQLException e) {
			throw new InconsistentException("Cannot read type " + typeName, e);
		}
	}

	public void setTypeId(int tid) {
		this.tid = tid;
	}

	public int getTypeId() {
		return tid;
	}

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
