package uk.ac.ic.doc.automed.reps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.NotFoundException;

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

	public Construct getConstruct() throws NotFoundException {
		return Construct.getConstruct(cid);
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
		String n = getName();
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
}
