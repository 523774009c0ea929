package uk.ac.ic.doc.automed.reps;

import java.awt.Color;
import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.DSR;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.STR;
import uk.ac.ic.doc.automed.wrappers.AutoMedString;

/**
 * A schema stored in the STR: a set of schema objects, each an instance of a construct.
 */
public class Schema extends PersistentObject {

	final int sid;
	private String name;

	Schema(int sid, String name) {
		this.sid = sid;
		this.name = name;
	}

	public static boolean exists(String name) {
		return find(name) != null;
	}

	public static Schema getSchema(String name) throws NotFoundException {
		Schema schema = find(name);
		if (schema == null)
			throw new NotFoundException("No schema " + name);
		return schema;
	}

	/**
	 * Removes the named schema, if there is one
	 */
	public static void retract(String name) throws AutoMedException {
		Schema schema = find(name);
		if (schema != null)
			schema.retract();
	}

	/**
	 * Stores a new empty schema
	 * @param persistent	the schema is stored in the STR (every schema is)
	 */
	public static Schema createSchema(String name, boolean persistent) {
		try (PreparedStatement st = DSR.prepare(STR.getDataSourceName(),
				"insert into schema (name) values (?) returning sid", name); ResultSet rs = st.executeQuery()) {
			rs.next();
			return new Schema(rs.getInt(1), name);
		} catch (SQLException e) {
			throw new InconsistentException("Cannot create schema " + name, e);
		}
	}

	private static Schema find(String name) {
		try (PreparedStatement st = DSR.prepare(STR.getDataSourceName(),
				"select sid from schema where name = ?", name); ResultSet rs = st.executeQuery()) {
			return rs.next() ? new Schema(rs.getInt(1), name) : null;
		} catch (SQLException e) {
			throw new InconsistentException("Cannot read schema " + name, e);
		}
	}

	/**
	 * Removes the schema, its objects and the transformations that lead to or from it
	 */
	public void retract() {
		update("delete from transformation where from_sid = ? or to_sid = ?", sid, sid);
		update("delete from schema where sid = ?", sid);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		update("update schema set name = ? where sid = ?", name, sid);
		this.name = name;
	}

	/**
	 * Stores a new object of the given construct in the schema
	 * @param construct	the construct of the object
	 * @param schemeValues	the values of the construct's schemes, in order: SchemaObjects of this
	 * schema for references, Strings for the others
	 */
	public SchemaObject createSchemaObject(Construct construct, Object[] schemeValues)
			throws TypeMismatchException, IntegrityException {
		Map<Integer, SchemaObject> objects = load();
		SchemaObject object = newObject(nextOid(), construct, schemeValues, objects);
		if (find(objects, object.getName()) != null)
			throw new IntegrityException(object + " is already in schema " + name);
		insert(object);
		objects.put(object.oid, object);
		return object;
	}

	/**
	 * Makes an object of this schema, not yet stored, from the values of the construct's schemes
	 * @param objects	the objects of the schema that references are resolved in
	 */
	SchemaObject newObject(int oid, Construct construct, Object[] schemeValues, Map<Integer, SchemaObject> objects)
			throws TypeMismatchException, IntegrityException {
		schemeValues = schemeValues.clone();
		for (int i = 0; i < schemeValues.length; i++)
			// XMLSchemaTransform refers to a simple type by its constructor, as xsstring_cons
			if (schemeValues[i] instanceof String && ((String) schemeValues[i]).endsWith("_cons")) {
				SchemaObject type = findByKey(objects, "<<" + ((String) schemeValues[i]).replaceFirst("_cons$", "") + ">>");
				if (type != null)
					schemeValues[i] = type;
			}
		String kinds = matchSchemes(construct, schemeValues);
		String[] vals = new String[schemeValues.length];
		int[] refs = new int[schemeValues.length];
		for (int i = 0; i < schemeValues.length; i++) {
			if (kinds.charAt(i) == ConstructScheme.REFERENCE) {
				refs[i] = ((SchemaObject) schemeValues[i]).oid;
				if (!objects.containsKey(refs[i]) || refs[i] == oid)
					throw new IntegrityException(schemeValues[i] + " is not in schema " + name);
			} else
				vals[i] = schemeValues[i].toString();
		}
		return new SchemaObject(this, oid, construct.getCID(), kinds, vals, refs, objects);
	}

	/**
	 * Matches the values to the construct's schemes in order and returns the scheme kind of each
	 */
	private static String matchSchemes(Construct construct, Object[] values) throws TypeMismatchException {
		return matchSchemes(construct, values, new ArrayList<ConstructScheme>());
	}

	/**
	 * Matches the values to the construct's schemes as above, and adds the scheme of each value
	 * to matched
	 */
	static String matchSchemes(Construct construct, Object[] values, List<ConstructScheme> matched) throws TypeMismatchException {
		List<ConstructScheme> schemes = construct.getSchemes();
		StringBuffer kinds = new StringBuffer();
		int minLeft = 0;
		for (ConstructScheme scheme : schemes)
			minLeft += scheme.min;
		for (ConstructScheme scheme : schemes) {
			minLeft -= scheme.min;
			int count = values.length - kinds.length() - minLeft;
			if (scheme.max > 0 && count > scheme.max)
				count = scheme.max;
			if (count < scheme.min)
				break;
			for (int i = 0; i < count; i++) {
				Object value = values[kinds.length()];
				if (scheme.kind == ConstructScheme.REFERENCE ? !(value instanceof SchemaObject) : value == null)
					throw new TypeMismatchException("Value " + value + " does not fit construct " + construct);
				kinds.append(scheme.kind);
				matched.add(scheme);
			}
		}
		if (kinds.length() != values.length)
			throw new TypeMismatchException(values.length + " values do not fit the schemes of construct " + construct);
		return kinds.toString();
	}

	/**
	 * Returns the object with the given name, as &lt;&lt;person,id&gt;&gt;
	 */
	public SchemaObject getSchemaObject(String name) throws NotFoundException {
		SchemaObject object = findByKey(load(), name.replaceAll("\\s", ""));
		if (object == null)
			throw new NotFoundException("No object " + name + " in schema " + this.name);
		return object;
	}

	/**
	 * Returns this schema's version of an object of another schema of the same pathway, which a
	 * rename may have given another name, or null when this schema does not hold it
	 */
	public SchemaObject getSchemaObject(SchemaObject object) {
		return load().get(object.oid);
	}

	/**
	 * Returns the schemas that wrap data sources and that pathways link this schema to
	 * @param type	kept for the callers; every data source schema is attached whatever the type
	 */
	public Schema[] getAttachedSchemas(int type) {
		List<Schema> attached = new ArrayList<Schema>();
		LinkedList<Schema> queue = new LinkedList<Schema>();
		Set<Schema> seen = new HashSet<Schema>();
		queue.add(this);
		seen.add(this);
		while (!queue.isEmpty()) {
			Schema schema = queue.removeFirst();
			if (schema.getAccessMethods().length > 0)
				attached.add(schema);
			for (Transformation t : schema.getTransformations())
				if (seen.add(t.getOtherSchema(schema)))
					queue.add(t.getOtherSchema(schema));
		}
		return attached.toArray(new Schema[0]);
	}

	private static SchemaObject find(Map<Integer, SchemaObject> objects, String name) {
		for (SchemaObject object : objects.values())
			if (object.getName().equals(name))
				return object;
		return null;
	}

	/**
	 * Returns the objects of the schema in the order they were created
	 */
	public SchemaObject[] getSchemaObjects() {
		return load().values().toArray(new SchemaObject[0]);
	}

	/**
	 * Returns the objects of the schema by id, checking that the given object is one of them
	 */
	Map<Integer, SchemaObject> objectsWith(SchemaObject object) throws IntegrityException {
		Map<Integer, SchemaObject> objects = load();
		if (!objects.containsKey(object.oid))
			throw new IntegrityException(object + " is not in schema " + name);
		return objects;
	}

	/**
	 * Returns the objects of this schema whose names the other schema does not have
	 */
	public SchemaObject[] differenceByName(Schema other) {
		Map<Integer, SchemaObject> others = other.load();
		List<SchemaObject> difference = new ArrayList<SchemaObject>();
		for (SchemaObject object : load().values())
			if (find(others, object.getName()) == null)
				difference.add(object);
		return difference.toArray(new SchemaObject[0]);
	}

	/**
	 * Returns the names of the schema's objects
	 * @param newLines	one name a line, else separated by commas
	 * @param first	the first part of each name to give, or -1 for all from the start
	 * @param last	the last part of each name to give, or -1 for all to the end
	 */
	public String getAllSchemeNamesString(boolean newLines, int first, int last) {
		StringBuffer b = new StringBuffer();
		for (SchemaObject object : getSchemaObjects())
			b.append(b.length() == 0 ? "" : newLines ? "\n" : ", ").append(object.getSchemeNamesString(first, last));
		return b.toString();
	}

	/**
	 * Returns the transformations that lead to or from this schema
	 */
	public Transformation[] getTransformations() {
		return Transformation.select("where from_sid = ? or to_sid = ?", sid, sid).toArray(new Transformation[0]);
	}

	/**
	 * Returns the access methods of the data source that this schema wraps, none for a schema that
	 * wraps no data source
	 */
	public AccessMethod[] getAccessMethods() {
		return AccessMethod.getAccessMethods(this);
	}

	public Schema applyAddTransformation(Construct construct, Object[] schemeValues, String query, String constraint)
			throws TypeMismatchException, IntegrityException {
		return Transformation.createAddTransformation(this, construct, schemeValues, query, constraint).getOtherSchema(this);
	}

	public Schema applyExtendTransformation(Construct construct, Object[] schemeValues, String query, String constraint)
			throws TypeMismatchException, IntegrityException {
		return Transformation.createExtendTransformation(this, construct, schemeValues, query, constraint).getOtherSchema(this);
	}

	public Schema applyDeleteTransformation(SchemaObject object, String query, String constraint)
			throws IntegrityException {
		return Transformation.createDeleteTransformation(this, object, query, constraint).getOtherSchema(this);
	}

	public Schema applyContractTransformation(SchemaObject object, String query, String constraint)
			throws IntegrityException {
		return Transformation.createContractTransformation(this, object, query, constraint).getOtherSchema(this);
	}

	/**
	 * Derives a schema in which the object has the new scheme values; a new name may be given
	 * bare or as an object name, &lt;&lt;name&gt;&gt;
	 */
	public Schema applyRenameTransformation(SchemaObject object, Object[] schemeValues)
			throws NotFoundException, TypeMismatchException, IntegrityException {
		schemeValues = schemeValues.clone();
		for (int i = 0; i < schemeValues.length; i++)
			if (schemeValues[i] instanceof String && ((String) schemeValues[i]).matches("<<[^<>,]*>>"))
				schemeValues[i] = ((String) schemeValues[i]).replaceAll("^<<|>>$", "");
		return Transformation.createRenameTransformation(this, object, schemeValues).getOtherSchema(this);
	}

	/**
	 * Stores a new schema that holds the objects of this one, and those of the other whose names
	 * this one does not have
	 */
	public Schema union(Schema other) {
		Schema union = derive();
		Map<Integer, SchemaObject> objects = union.load();
		Map<Integer, Integer> same = new HashMap<Integer, Integer>();
		for (SchemaObject object : other.load().values()) {
			SchemaObject mine = find(objects, object.getName());
			if (mine != null) {
				same.put(object.oid, mine.oid);
				continue;
			}
			int[] refs = object.refs.clone();
			for (int i = 0; i < refs.length; i++)
				refs[i] = same.getOrDefault(refs[i], refs[i]);
			SchemaObject copy = new SchemaObject(union, object.oid, object.cid, object.kinds, object.vals, refs, objects);
			union.insert(copy);
			objects.put(copy.oid, copy);
		}
		return union;
	}

	/**
	 * Stores a new schema, with a name made from this one's, that holds the objects of this one
	 */
	Schema derive() {
		int newSid;
		try (PreparedStatement st = DSR.prepare(STR.getDataSourceName(), "select nextval('schema_sid_seq')");
				ResultSet rs = st.executeQuery()) {
			rs.next();
			newSid = rs.getInt(1);
		} catch (SQLException e) {
			throw new InconsistentException("Cannot number a new schema", e);
		}
		String newName = (name.indexOf('#') < 0 ? name : name.substring(0, name.indexOf('#'))) + "#" + newSid;
		update("insert into schema (sid, name) values (?,?)", newSid, newName);
		update("insert into schema_object select ?, oid, cid, kinds, vals, refs from schema_object where sid = ?", newSid, sid);
		return new Schema(newSid, newName);
	}

	/**
	 * Prints the schema, one object a line: its construct, name and constraint values
	 */
	public void listSchema() {
		System.out.println("Schema " + name);
		for (SchemaObject object : getSchemaObjects()) {
			StringBuffer line = new StringBuffer("  ");
			line.append(object.getConstruct().getName());
			line.append(' ').append(object);
			for (int i = 0; i < object.vals.length; i++)
				if (object.kinds.charAt(i) == ConstructScheme.CONSTRAINT)
					line.append(' ').append(object.vals[i]);
			System.out.println(line);
		}
	}

	public PersistentKey getKey() {
		return new PersistentKey(Schema.class, String.valueOf(sid));
	}

	public String toString() {
		return name;
	}

	public boolean equals(Object o) {
		return o instanceof Schema && ((Schema) o).sid == sid;
	}

	public int hashCode() {
		return sid;
	}

	/**
	 * Reads the objects of the schema, by id in the order they were created
	 */
	Map<Integer, SchemaObject> load() {
		Map<Integer, SchemaObject> objects = new LinkedHashMap<Integer, SchemaObject>();
		try (PreparedStatement st = DSR.prepare(STR.getDataSourceName(),
				"select oid, cid, kinds, vals, refs from schema_object where sid = ? order by oid", sid);
				ResultSet rs = st.executeQuery()) {
			while (rs.next()) {
				Integer[] refs = (Integer[]) rs.getArray(5).getArray();
				int[] r = new int[refs.length];
				for (int i = 0; i < refs.length; i++)
					r[i] = refs[i];
				objects.put(rs.getInt(1), new SchemaObject(this, rs.getInt(1), rs.getInt(2), rs.getString(3),
						(String[]) rs.getArray(4).getArray(), r, objects));
			}
		} catch (SQLException e) {
			throw new InconsistentException("Cannot read schema " + name, e);
		}
		return objects;
	}

	/**
	 * Stores an object in this schema
	 */
	void insert(SchemaObject object) {
		try {
			Integer[] refs = new Integer[object.refs.length];
			for (int i = 0; i < refs.length; i++)
				refs[i] = object.refs[i];
			Array vals = DSR.getConnection(STR.getDataSourceName()).createArrayOf("text", object.vals);
			Array refArray = DSR.getConnection(STR.getDataSourceName()).createArrayOf("int4", refs);
			update("insert into schema_object (sid, oid, cid, kinds, vals, refs) values (?,?,?,?,?,?)",
					sid, object.oid, object.cid, object.kinds, vals, refArray);
		} catch (SQLException e) {
			throw new InconsistentException("Cannot store " + object, e);
		}
	}

	private static int nextOid() {
		try (PreparedStatement st = DSR.prepare(STR.getDataSourceName(), "select nextval('object_oid')");
				ResultSet rs = st.executeQuery()) {
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) {
			throw new InconsistentException("Cannot number a new object", e);
		}
	}

	static void update(String sql, Object... params) {
		try (PreparedStatement st = DSR.prepare(STR.getDataSourceName(), sql, params)) {
			st.executeUpdate();
		} catch (SQLException e) {
			throw new InconsistentException("Cannot update the STR", e);
		}
	}

	/**
	 * Returns the id of the schema, which the instance UIDs of XML wrappers hold
	 */
	public int getSID() {
		return sid;
	}

	/**
	 * Returns the type of the schema: 0 unless set, 3 for a schema whose data has been
	 * materialised (DOMMaterialiser)
	 */
	public int getType() {
		try (PreparedStatement st = DSR.prepare(STR.getDataSourceName(), "select type from schema where sid = ?", sid);
				ResultSet rs = st.executeQuery()) {
			return rs.next() ? rs.getInt(1) : 0;
		} catch (SQLException e) {
			throw new InconsistentException("Cannot read schema " + name, e);
		}
	}

	public void setType(int type) {
		update("update schema set type = ? where sid = ?", type, sid);
	}

	/**
	 * Returns the names of the stored schemas, in order
	 */
	public static String[] getSchemaNames() {
		List<String> names = new ArrayList<String>();
		try (PreparedStatement st = DSR.prepare(STR.getDataSourceName(), "select name from schema order by name");
				ResultSet rs = st.executeQuery()) {
			while (rs.next())
				names.add(rs.getString(1));
		} catch (SQLException e) {
			throw new InconsistentException("Cannot read the schemas", e);
		}
		return names.toArray(new String[0]);
	}

	/**
	 * Returns the names of the models of the schema's objects, each once, joined by "~~~"
	 * (empty for a schema with no objects)
	 */
	public String getModelsAsString() {
		Set<String> models = new LinkedHashSet<String>();
		for (SchemaObject object : getSchemaObjects())
			models.add(object.getConstruct().getModel().getName());
		return String.join("~~~", models);
	}

	/**
	 * Returns the name under which the schema is public to the peers: its own name
	 */
	public String getGlobalName() {
		return name;
	}

	/**
	 * Returns the object with the given name or, when there is none, the one whose name made of
	 * the values of its construct's key schemes alone is the given name, or else the one that
	 * findPlain finds
	 */
	private static SchemaObject findByKey(Map<Integer, SchemaObject> objects, String name) {
		SchemaObject object = find(objects, name);
		for (Iterator<SchemaObject> i = objects.values().iterator(); object == null && i.hasNext();) {
			SchemaObject other = i.next();
			if (other.getKeyName().equals(name))
				object = other;
		}
		return object != null ? object : findPlain(objects, plain(name), plain(name).equals(name));
	}

	// XMLSchemaTransform and XMLOutputter name the objects of xmlschema schemas another way

	/**
	 * Returns a name without the constructors of types (&lt;&lt;book_type,isbn_cons&gt;&gt;,
	 * xsstring_cons) and without brackets around the one-part names within it, as
	 * XMLSchemaTransform and XMLOutputter write names: the name as XMLSchemaWrapperFactory stores
	 * the object, or its key name, or its name without its simple type
	 */
	private static String plain(String name) {
		String plain = name;
		do {
			name = plain;
			plain = name.replaceAll("<<([^<>,]+)(,[^<>,]*_cons)?>>", "$1").replaceAll(",[^<>,]*_cons(?=[,>])", "");
		} while (!plain.equals(name));
		return plain.startsWith("<<") ? plain : "<<" + plain + ">>";
	}

	/**
	 * Returns the object with the plain name, or key name, or whose values include the parts of
	 * the plain name in order, the first one first: an element named with its complex type, as
	 * &lt;&lt;book,book_type&gt;&gt; for &lt;&lt;book,&lt;&lt;string,anySimpleType&gt;&gt;,book_type&gt;&gt;,
	 * or by its name alone, as &lt;&lt;book&gt;&gt; (tried: the plain name is the name looked up)
	 */
	private static SchemaObject findPlain(Map<Integer, SchemaObject> objects, String plain, boolean tried) {
		SchemaObject object = tried ? null : findByKey(objects, plain);
		List<Object> parts = parts(plain, new int[1]);
		for (Iterator<SchemaObject> i = objects.values().iterator(); object == null && i.hasNext();) {
			SchemaObject other = i.next();
			if (matches(parts, other.getSchemeDefinition()))
				object = other;
		}
		return object;
	}

	/**
	 * Returns the parts of the name from at[0] on: Strings, and lists for the names within it
	 */
	private static List<Object> parts(String name, int[] at) {
		List<Object> parts = new ArrayList<Object>();
		for (at[0] += 2; !name.startsWith(">>", at[0]); at[0] += name.charAt(at[0]) == ',' ? 1 : 0)
			if (name.startsWith("<<", at[0]))
				parts.add(parts(name, at));
			else {
				int end = at[0];
				while (name.charAt(end) != ',' && !name.startsWith(">>", end))
					end++;
				parts.add(name.substring(at[0], end));
				at[0] = end;
			}
		at[0] += 2;
		return parts;
	}

	private static boolean matches(List<Object> parts, Object[] values) {
		int found = 0;
		for (int i = 0; i < values.length && found < parts.size(); i++)
			if (matches(parts.get(found), values[i]))
				found++;
			else if (i == 0)
				return false;
		return found == parts.size();
	}

	/**
	 * True when the part is the value, or the first value of the object referred to, or names the
	 * object referred to as above
	 */
	@SuppressWarnings("unchecked")
	private static boolean matches(Object part, Object value) {
		if (!(value instanceof SchemaObject))
			return part.equals(value);
		Object[] values = ((SchemaObject) value).getSchemeDefinition();
		return part instanceof List ? matches((List<Object>) part, values) : matches(part, values[0]);
	}

	/**
	 * True when the schema has an object with the given name, as getSchemaObject finds it
	 */
	public boolean containsSchemaObject(String name) {
		return findByKey(load(), name.replaceAll("\\s", "")) != null;
	}

	/**
	 * Stores a new object of the given construct with the given data type in the schema
	 */
	public SchemaObject createSchemaObject(Construct construct, AutoMedString type, Object[] schemeValues)
			throws TypeMismatchException, IntegrityException {
		SchemaObject object = createSchemaObject(construct, schemeValues);
		object.setTypeName(type);
		return object;
	}

	/**
	 * Derives a schema with a new object of the given data type, whose extent the query gives
	 */
	public Schema applyAddTransformation(Construct construct, AutoMedString type, Object[] schemeValues, String query,
			String constraint) throws TypeMismatchException, IntegrityException {
		Transformation t = Transformation.createAddTransformation(this, construct, schemeValues, query, constraint);
		t.getSchemaObject(t.getToSchema()).setTypeName(type);
		return t.getToSchema();
	}

	/**
	 * Kept for the callers: a schema's colour is for the graphical editor, which is not part of
	 * this project, and is not stored
	 */
	public void setBackgroundColor(Color color) {
	}
}
