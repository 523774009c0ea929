package uk.ac.ic.doc.automed.reps;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.DSR;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.MDR;
import uk.ac.ic.doc.automed.NotFoundException;

/**
 * A modelling language, stored in the MDR with its constructs.
 */
public class Model extends PersistentObject {

	private final int mid;
	private final String name;

	Model(int mid, String name) {
		this.mid = mid;
		this.name = name;
	}

	public static boolean exists(String name) {
		return find(name) != null;
	}

	public static Model getModel(String name) throws NotFoundException {
		Model model = find(name);
		if (model == null)
			throw new NotFoundException("No model " + name);
		return model;
	}

	/**
	 * Stores a new model with no constructs
	 */
	public static Model createModel(String name) {
		try (PreparedStatement st = DSR.prepare(MDR.getDataSourceName(),
				"insert into model (name) values (?) returning mid", name); ResultSet rs = st.executeQuery()) {
			rs.next();
			return new Model(rs.getInt(1), name);
		} catch (SQLException e) {
			throw new InconsistentException("Cannot create model " + name, e);
		}
	}

	private static Model find(String name) {
		try (PreparedStatement st = DSR.prepare(MDR.getDataSourceName(),
				"select mid from model where name = ?", name); ResultSet rs = st.executeQuery()) {
			return rs.next() ? new Model(rs.getInt(1), name) : null;
		} catch (SQLException e) {
			throw new InconsistentException("Cannot read model " + name, e);
		}
	}

	/**
	 * Removes the model and its constructs from the MDR
	 */
	public void retract() {
		update("delete from model where mid = ?", mid);
	}

	public void setBackgroundColor(Color color) {
		update("update model set background_color = ? where mid = ?", color.getRGB(), mid);
	}

	/**
	 * Stores a new construct of this model. Its schemes are added to it in the order its objects
	 * give their values.
	 * @param name	the construct name
	 * @param constructClass	1 nodal, 2 link-nodal, 3 link, 4 constraint, 5 union of other constructs, 6 part of another construct
	 * @param visible	false for the helper constructs that only other constructs refer to
	 */
	public Construct createConstruct(String name, int constructClass, boolean visible) {
		try (PreparedStatement st = DSR.prepare(MDR.getDataSourceName(),
				"insert into construct (mid, name, construct_class, visible) values (?,?,?,?) returning cid",
				mid, name, constructClass, visible); ResultSet rs = st.executeQuery()) {
			rs.next();
			return new Construct(rs.getInt(1), this, name, constructClass);
		} catch (SQLException e) {
			throw new InconsistentException("Cannot create construct " + name, e);
		}
	}

	public Construct getConstruct(String name) throws NotFoundException {
		try (PreparedStatement st = DSR.prepare(MDR.getDataSourceName(),
				"select cid, construct_class from construct where mid = ? and name = ?", mid, name);
				ResultSet rs = st.executeQuery()) {
			if (!rs.next())
				throw new NotFoundException("No construct " + name + " in model " + this.name);
			return new Construct(rs.getInt(1), this, name, rs.getInt(2));
		} catch (SQLException e) {
			throw new InconsistentException("Cannot read construct " + name, e);
		}
	}

	public int getMID() {
		return mid;
	}

	public String getName() {
		return name;
	}

	public PersistentKey getKey() {
		return new PersistentKey(Model.class, String.valueOf(mid));
	}

	public String toString() {
		return name;
	}

	static void update(String sql, Object... params) {
		try (PreparedStatement st = DSR.prepare(MDR.getDataSourceName(), sql, params)) {
			st.executeUpdate();
		} catch (SQLException e) {
			throw new InconsistentException("Cannot update the MDR", e);
		}
	}

	public void setName(String name) throws AutoMedException {
		update("update model set name = ? where mid = ?", name, mid);
	}

	/**
	 * Returns the constructs of the model in the order they were created
	 */
	public Construct[] getConstructs() {
		List<Construct> constructs = new ArrayList<Construct>();
		try (PreparedStatement st = DSR.prepare(MDR.getDataSourceName(),
				"select cid, name, construct_class from construct where mid = ? order by cid", mid);
				ResultSet rs = st.executeQuery()) {
			while (rs.next())
				constructs.add(new Construct(rs.getInt(1), this, rs.getString(2), rs.getInt(3)));
		} catch (SQLException e) {
			throw new InconsistentException("Cannot read the constructs of model " + name, e);
		}
		return constructs.toArray(new Construct[0]);
	}
}
