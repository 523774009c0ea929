package uk.ac.ic.doc.automed.reps;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import uk.ac.ic.doc.automed.DSR;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.MDR;
import uk.ac.ic.doc.automed.NotFoundException;

/**
 * A construct of a modelling language. Its schemes, in the order they are added, fix the order of
 * the values of its schema objects.
 */
public class Construct extends PersistentObject {

	private final int cid;
	private final Model model;
	private final String name;
	private final int constructClass;

	Construct(int cid, Model model, String name, int constructClass) {
		this.cid = cid;
		this.model = model;
		this.name = name;
		this.constructClass = constructClass;
	}

	/**
	 * Returns the stored construct with the given id
	 */
	static Construct getConstruct(int cid) throws NotFoundException {
		try (PreparedStatement st = DSR.prepare(MDR.getDataSourceName(),
				"select c.name, c.construct_class, m.mid, m.name from construct c join model m on c.mid = m.mid where cid = ?", cid);
				ResultSet rs = st.executeQuery()) {
			if (!rs.next())
				throw new NotFoundException("No construct with id " + cid);
			return new Construct(cid, new Model(rs.getInt(3), rs.getString(4)), rs.getString(1), rs.getInt(2));
		} catch (SQLException e) {
			throw new InconsistentException("Cannot read construct " + cid, e);
		}
	}

	public void addNodeNameScheme() {
		addScheme(ConstructScheme.NAME, null, 1, 1, true);
	}

	public void addEdgeNameScheme() {
		addScheme(ConstructScheme.NAME, null, 1, 1, true);
	}

	public void addLabelScheme() {
		addLabelScheme(true);
	}

	public void addLabelScheme(boolean inKey) {
		addLabelScheme(1, 1, inKey);
	}

	public void addLabelScheme(int min, int max, boolean inKey) {
		addScheme(ConstructScheme.LABEL, null, min, max, inKey);
	}

	public void addReferenceScheme(Construct construct) {
		addReferenceScheme(construct, 1, 1);
	}

	public void addReferenceScheme(Construct construct, int min, int max) {
		addReferenceScheme(construct, min, max, true);
	}

	/**
	 * Adds a scheme that refers to min to max objects of the given construct (max 0: no upper bound)
	 */
	public void addReferenceScheme(Construct construct, int min, int max, boolean inKey) {
		addScheme(ConstructScheme.REFERENCE, construct.cid, min, max, inKey);
	}

	public void addConstraintScheme(boolean inKey) {
		addConstraintScheme(1, 1, inKey);
	}

	public void addConstraintScheme(int min, int max, boolean inKey) {
		addScheme(ConstructScheme.CONSTRAINT, null, min, max, inKey);
	}

	private void addScheme(char kind, Integer refCid, int min, int max, boolean inKey) {
		Model.update("insert into construct_scheme (cid, position, kind, ref_cid, min_occurs, max_occurs, in_key) " +
				"select ?, count(*), ?, ?, ?, ?, ? from construct_scheme where cid = ?",
				cid, String.valueOf(kind), refCid, min, max, inKey, cid);
	}

	/**
	 * Returns the schemes of the construct in the order they were added
	 */
	List<ConstructScheme> getSchemes() {
		List<ConstructScheme> schemes = new ArrayList<ConstructScheme>();
		try (PreparedStatement st = DSR.prepare(MDR.getDataSourceName(),
				"select kind, ref_cid, min_occurs, max_occurs, position, in_key from construct_scheme where cid = ? order by position", cid);
				ResultSet rs = st.executeQuery()) {
			while (rs.next())
				schemes.add(new ConstructScheme(rs.getString(1).charAt(0), rs.getInt(2), rs.getInt(3), rs.getInt(4))
						.at(cid, rs.getInt(5), rs.getBoolean(6)));
		} catch (SQLException e) {
			throw new InconsistentException("Cannot read the schemes of " + name, e);
		}
		return schemes;
	}

	public void setArcDrawable(String className) {
		Model.update("update construct set arc_drawable = ? where cid = ?", className, cid);
	}

	public void setVertexDrawable(String className) {
		Model.update("update construct set vertex_drawable = ? where cid = ?", className, cid);
	}

	/**
	 * Maps a constraint value of the construct's objects, or "key" for the construct's own
	 * constraint, to its definition
	 */
	public void setConstraintDefinition(String label, String definition) {
		Model.update("insert into constraint_definition (cid, label, definition) values (?,?,?)", cid, label, definition);
	}

	public int getCID() {
		return cid;
	}

	public String getName() {
		return name;
	}

	public Model getModel() {
		return model;
	}

	public int getConstructClass() {
		return constructClass;
	}

	public boolean equals(Object o) {
		return o instanceof Construct && ((Construct) o).cid == cid;
	}

	public int hashCode() {
		return cid;
	}

	public PersistentKey getKey() {
		return new PersistentKey(Construct.class, String.valueOf(cid));
	}

	public String toString() {
		return name;
	}

	// The forms the xml model's definition (XMLModel) uses: each scheme once, in the object's key
	// or not. A name outside the key may be left out of an object, whose name then lacks it.

	public void addNodeNameScheme(boolean inKey) {
		addScheme(ConstructScheme.NAME, null, 1, 1, inKey);
	}

	public void addEdgeNameScheme(boolean inKey) {
		addScheme(ConstructScheme.NAME, null, inKey ? 1 : 0, 1, inKey);
	}

	public void addReferenceScheme(Construct construct, boolean inKey) {
		addReferenceScheme(construct, 1, 1, inKey);
	}

	/**
	 * Adds a scheme to the construct, as the peers send it
	 * @param type	the kind of the scheme, a ConstructScheme character
	 * @param owner	the construct the scheme belongs to
	 * @param hdmType	not kept
	 */
	public ConstructScheme createConstructScheme(int type, Construct owner, boolean isKey, int hdmType, int lower, int upper) {
		owner.addScheme((char) type, null, lower, upper, isKey);
		List<ConstructScheme> schemes = owner.getSchemes();
		return schemes.get(schemes.size() - 1);
	}

	/**
	 * Returns the schemes of the construct in the order they were added
	 */
	public ConstructScheme[] getConstructSchemes() {
		return getSchemes().toArray(new ConstructScheme[0]);
	}

	/**
	 * False for the helper constructs that only other constructs refer to
	 */
	public boolean isVisible() {
		try (PreparedStatement st = DSR.prepare(MDR.getDataSourceName(), "select visible from construct where cid = ?", cid);
				ResultSet rs = st.executeQuery()) {
			return rs.next() && rs.getBoolean(1);
		} catch (SQLException e) {
			throw new InconsistentException("Cannot read construct " + name, e);
		}
	}

	public void addNodeNameScheme(int min, int max, boolean inKey) {
		addScheme(ConstructScheme.NAME, null, min, max, inKey);
	}

	/**
	 * Returns the definition that setConstraintDefinition gave the label, or null
	 */
	public String getConstraintDefinition(String label) {
		try (PreparedStatement st = DSR.prepare(MDR.getDataSourceName(),
				"select definition from constraint_definition where cid = ? and label = ?", cid, label);
				ResultSet rs = st.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			throw new InconsistentException("Cannot read the constraint definition of " + name, e);
		}
	}
}
