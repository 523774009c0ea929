package uk.ac.ic.doc.automed.reps;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.DSR;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.STR;
import uk.ac.ic.doc.automed.wrappers.AutoMedString;

/**
 * An object of a schema: an instance of a construct, given by the values of the construct's
 * schemes. Its name lists its name, label and reference values in order, as in
 * &lt;&lt;staff_pk,staff,&lt;&lt;staff,id&gt;&gt;&gt;&gt;; constraint values are not part of it.
 * The object keeps its id along a pathway of schemas while a step does not delete it.
 */
public class SchemaObject extends PersistentObject {

	final Schema schema;
	final int oid;
	final int cid;
	/** The scheme kind of each value, one ConstructScheme character a value */
	final String kinds;
	final String[] vals;
	/** The id of the object that each value refers to, or 0 */
	final int[] refs;
	/** The objects of the schema, by id, that references are resolved in */
	final Map<Integer, SchemaObject> objects;
	private String name;

	SchemaObject(Schema schema, int oid, int cid, String kinds, String[] vals, int[] refs, Map<Integer, SchemaObject> objects) {
		this.schema = schema;
		this.oid = oid;
		this.cid = cid;
		this.kinds = kinds;
		this.vals = vals;
		this.refs = refs;
		this.objects = objects;
	}

	/**
	 * Returns a copy of the object's values: Strings, and SchemaObjects for references
	 */
	public Object[] getSchemeDefinition() {
		Object[] definition = new Object[vals.length];
		for (int i = 0; i < vals.length; i++)
			definition[i] = refs[i] != 0 ? objects.get(refs[i]) : vals[i];
		return definition;
	}

	/**
	 * Returns the construct of the object, which the MDR keeps while the object is stored
	 */
	public Construct getConstruct() {
		try {
			return Construct.getConstruct(cid);
		} catch (NotFoundException e) {
			throw new InconsistentException("The construct of " + this + " is not stored", e);
		}
	}

	public Schema getSchema() {
		return schema;
	}

	/**
	 * Returns the name of the object, as &lt;&lt;person,id&gt;&gt;
	 */
	String getName() {
		if (name == null)
			name = getSchemeNamesString(-1, -1);
		return name;
	}

	/**
	 * Returns the parts of the object's name from first to last (-1: from the start, to the end)
	 */
	public String getSchemeNamesString(int first, int last) {
		StringBuffer b = new StringBuffer("<<");
		int part = 0;
		for (int i = 0; i < vals.length; i++) {
			if (kinds.charAt(i) == ConstructScheme.CONSTRAINT)
				continue;
			if ((first < 0 || part >= first) && (last < 0 || part <= last))
				b.append(b.length() > 2 ? "," : "").append(refs[i] != 0 ? objects.get(refs[i]).getReferenceName() : vals[i]);
			part++;
		}
		return b.append(">>").toString();
	}

	/**
	 * Returns the object's constraint values
	 */
	String[] getConstraints() {
		List<String> constraints = new ArrayList<String>();
		for (int i = 0; i < vals.length; i++)
			if (kinds.charAt(i) == ConstructScheme.CONSTRAINT)
				constraints.add(vals[i]);
		return constraints.toArray(new String[0]);
	}

	/**
	 * Returns the name of the object as other objects refer to it: bare when it has one part
	 */
	private String getReferenceName() {
		return bare(getName());
	}

	/**
	 * Returns a name of one part without its brackets, as person for &lt;&lt;person&gt;&gt;
	 */
	private static String bare(String n) {
		return n.indexOf(',') < 0 ? n.substring(2, n.length() - 2) : n;
	}

	public boolean equals(Object o) {
		return o instanceof SchemaObject && ((SchemaObject) o).oid == oid && ((SchemaObject) o).schema.equals(schema);
	}

	public int hashCode() {
		return oid;
	}

	public PersistentKey getKey() {
		return new PersistentKey(SchemaObject.class, schema.sid + "." + oid);
	}

	public String toString() {
		return getName();
	}

	private String keyName;

	/**
	 * Returns the values of the object's name (all but its constraint values), or with keyOnly
	 * those of its construct's key schemes alone: Strings, and SchemaObjects for references
	 */
	private List<Object> parts(boolean keyOnly) {
		List<ConstructScheme> schemes = null;
		if (keyOnly)
			try {
				schemes = new ArrayList<ConstructScheme>();
				Schema.matchSchemes(getConstruct(), getSchemeDefinition(), schemes);
			} catch (TypeMismatchException e) {
				schemes = null;
			}
		List<Object> parts = new ArrayList<Object>();
		for (int i = 0; i < vals.length; i++)
			if (schemes != null ? schemes.get(i).isKey() : kinds.charAt(i) != ConstructScheme.CONSTRAINT)
				parts.add(refs[i] != 0 ? objects.get(refs[i]) : vals[i]);
		return parts;
	}

	/**
	 * Returns the name made of the values of the construct's key schemes, as
	 * &lt;&lt;book_type,isbn&gt;&gt; for an attribute whose data type is not part of its key
	 */
	String getKeyName() {
		if (keyName == null) {
			StringBuffer b = new StringBuffer("<<");
			for (Object part : parts(true))
				b.append(b.length() > 2 ? "," : "").append(part instanceof SchemaObject ? bare(((SchemaObject) part).getKeyName()) : (String) part);
			keyName = b.append(">>").toString();
		}
		return keyName;
	}

	public Object[] getSchemeNames() {
		return getSchemeNames(false);
	}

	/**
	 * Returns the parts of the object's name, or with keyOnly of its key name: Strings, and for a
	 * reference the referenced object's parts, or its one part
	 */
	public Object[] getSchemeNames(boolean keyOnly) {
		List<Object> parts = parts(keyOnly);
		Object[] names = new Object[parts.size()];
		for (int i = 0; i < names.length; i++)
			if (parts.get(i) instanceof SchemaObject) {
				Object[] referenced = ((SchemaObject) parts.get(i)).getSchemeNames(keyOnly);
				names[i] = referenced.length == 1 ? referenced[0] : referenced;
			} else
				names[i] = parts.get(i);
		return names;
	}

	public String getSchemeNamesString() {
		return getName();
	}

	/**
	 * Returns the object's name, or with keyOnly its key name
	 */
	public String getSchemeNamesString(boolean keyOnly) {
		return keyOnly ? getKeyName() : getName();
	}

	/**
	 * Records the object's data type, which it keeps in every schema
	 */
	void setTypeName(AutoMedString type) {
		Schema.update("insert into object_type (oid, type) values (?,?) on conflict (oid) do update set type = excluded.type",
				oid, type.toString());
	}

	/**
	 * Returns the object's data type, or null when it has none
	 */
	public String getSchemaObjectTypeName() throws NotFoundException {
		try (PreparedStatement st = DSR.prepare(STR.getDataSourceName(), "select type from object_type where oid = ?", oid);
				ResultSet rs = st.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			throw new InconsistentException("Cannot read the type of " + this, e);
		}
	}

	/**
	 * Returns the objects of the schema that refer to this one
	 */
	public SchemaObject[] getDependentSchemaObjects() {
		List<SchemaObject> dependents = new ArrayList<SchemaObject>();
		for (SchemaObject other : objects.values())
			for (int ref : other.refs)
				if (ref == oid && !dependents.contains(other))
					dependents.add(other);
		return dependents.toArray(new SchemaObject[0]);
	}

	/**
	 * Returns the objects of the given construct that refer to this one
	 */
	public SchemaObject[] getDependentSchemaObjects(Construct construct) {
		List<SchemaObject> dependents = new ArrayList<SchemaObject>();
		for (SchemaObject other : getDependentSchemaObjects())
			if (other.cid == construct.getCID())
				dependents.add(other);
		return dependents.toArray(new SchemaObject[0]);
	}

	/**
	 * Returns the objects this one refers to, in the order of its values
	 */
	public SchemaObject[] getReferencedSchemaObjects() {
		List<SchemaObject> referenced = new ArrayList<SchemaObject>();
		for (int ref : refs)
			if (ref != 0)
				referenced.add(objects.get(ref));
		return referenced.toArray(new SchemaObject[0]);
	}

	/**
	 * True when the other object refers to this one, directly or through the objects it refers to
	 */
	public boolean appearsInSchemeOf(SchemaObject other) {
		for (SchemaObject referenced : other.getReferencedSchemaObjects())
			if (referenced.equals(this) || appearsInSchemeOf(referenced))
				return true;
		return false;
	}

	/**
	 * Returns the steps that add, remove or rename this object
	 */
	public Transformation[] getTransformations() {
		return Transformation.select("where oid = ?", oid).toArray(new Transformation[0]);
	}

	/**
	 * Kept for the callers: an object's colour is for the graphical editor, which is not part of
	 * this project, and is not stored
	 */
	public void setBackgroundColor(Color color) {
	}

	/**
	 * Returns the first part of the object's name, as person for &lt;&lt;person,id&gt;&gt;
	 */
	public String getValue() {
		return (String) getSchemeNames(false)[0];
	}
}
