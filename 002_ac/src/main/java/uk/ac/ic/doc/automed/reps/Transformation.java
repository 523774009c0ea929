package uk.ac.ic.doc.automed.reps;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.DSR;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.STR;

/**
 * One step of a transformation pathway, stored in the STR: it leads from one schema to the schema
 * it derives, adding, extending, deleting, contracting or renaming one object, or it links two
 * identical schemas (ident). Add and delete steps keep the IQL query that gives the object's
 * extent in terms of the rest of the schema; extend and contract steps keep range(Void,Any) or
 * null. The optional second query is a constraint that holds on the step.
 */
public class Transformation {

	public static final String ADD = "add";
	public static final String EXTEND = "extend";
	public static final String DELETE = "delete";
	public static final String CONTRACT = "contract";
	public static final String RENAME = "rename";
	public static final String IDENT = "ident";

	private final String kind;
	private final Schema fromSchema;
	private final Schema toSchema;
	private final int oid;
	private final String query;
	private final String constraint;

	private Transformation(String kind, Schema fromSchema, Schema toSchema, int oid, String query, String constraint) {
		this.kind = kind;
		this.fromSchema = fromSchema;
		this.toSchema = toSchema;
		this.oid = oid;
		this.query = query;
		this.constraint = constraint;
	}

	private static Transformation store(String kind, Schema from, Schema to, int oid, String query, String constraint) {
		Schema.update("insert into transformation (kind, from_sid, to_sid, oid, query, query2) values (?,?,?,?,?,?)",
				kind, from.sid, to.sid, oid, query, constraint);
		return new Transformation(kind, from, to, oid, query, constraint);
	}

	/**
	 * Returns the step between two schemas, in either direction, or null when there is none
	 */
	public static Transformation getTransformation(Schema from, Schema to) {
		List<Transformation> found = select("where (from_sid = ? and to_sid = ?) or (from_sid = ? and to_sid = ?)",
				from.sid, to.sid, to.sid, from.sid);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Returns the steps stored that satisfy the given where clause, in the order they were made
	 */
	static List<Transformation> select(String where, Object... params) {
		List<Transformation> found = new ArrayList<Transformation>();
		try (PreparedStatement st = DSR.prepare(STR.getDataSourceName(),
				"select kind, f.sid, f.name, t.sid, t.name, oid, query, query2 from transformation " +
				"join schema f on f.sid = from_sid join schema t on t.sid = to_sid " + where + " order by tid", params);
				ResultSet rs = st.executeQuery()) {
			while (rs.next())
				found.add(new Transformation(rs.getString(1), new Schema(rs.getInt(2), rs.getString(3)),
						new Schema(rs.getInt(4), rs.getString(5)), rs.getInt(6), rs.getString(7), rs.getString(8)));
		} catch (SQLException e) {
			throw new InconsistentException("Cannot read transformations", e);
		}
		return found;
	}

	/**
	 * Derives a new schema from the given one by adding an object whose extent the query gives
	 */
	public static Transformation createAddTransformation(Schema schema, Construct construct, Object[] schemeValues,
			String query, String constraint) throws TypeMismatchException, IntegrityException {
		return createObject(ADD, schema, construct, schemeValues, query, constraint);
	}

	/**
	 * Derives a new schema from the given one by adding an object whose extent the schema cannot
	 * give (the query is range(Void,Any) or null)
	 */
	public static Transformation createExtendTransformation(Schema schema, Construct construct, Object[] schemeValues,
			String query, String constraint) throws TypeMismatchException, IntegrityException {
		return createObject(EXTEND, schema, construct, schemeValues, query, constraint);
	}

	private static Transformation createObject(String kind, Schema schema, Construct construct, Object[] schemeValues,
			String query, String constraint) throws TypeMismatchException, IntegrityException {
		Schema derived = schema.derive();
		try {
			return store(kind, schema, derived, derived.createSchemaObject(construct, schemeValues).oid, query, constraint);
		} catch (TypeMismatchException | IntegrityException | RuntimeException e) {
			derived.retract();
			throw e;
		}
	}

	/**
	 * Derives a new schema from the given one without the object, whose extent the query gives
	 * back from the rest of the schema
	 */
	public static Transformation createDeleteTransformation(Schema schema, SchemaObject object,
			String query, String constraint) throws IntegrityException {
		return removeObject(DELETE, schema, object, query, constraint);
	}

	/**
	 * Derives a new schema from the given one without the object, whose extent the rest of the
	 * schema cannot give (the query is range(Void,Any) or null)
	 */
	public static Transformation createContractTransformation(Schema schema, SchemaObject object,
			String query, String constraint) throws IntegrityException {
		return removeObject(CONTRACT, schema, object, query, constraint);
	}

	private static Transformation removeObject(String kind, Schema schema, SchemaObject object,
			String query, String constraint) throws IntegrityException {
		SchemaObject[] dependents = schema.objectsWith(object).get(object.oid).getDependentSchemaObjects();
		if (dependents.length > 0)
			throw new IntegrityException(object + " cannot be removed while " + dependents[0] + " refers to it");
		Schema derived = schema.derive();
		Schema.update("delete from schema_object where sid = ? and oid = ?", derived.sid, object.oid);
		return store(kind, schema, derived, object.oid, query, constraint);
	}

	/**
	 * Derives a new schema from the given one in which the object has the new scheme values; the
	 * objects that refer to it refer to it under its new name
	 */
	static Transformation createRenameTransformation(Schema schema, SchemaObject object, Object[] schemeValues)
			throws NotFoundException, TypeMismatchException, IntegrityException {
		Map<Integer, SchemaObject> objects = schema.objectsWith(object);
		SchemaObject renamed = schema.newObject(object.oid, object.getConstruct(), schemeValues, objects);
		objects.put(object.oid, renamed);
		for (SchemaObject other : objects.values())
			if (other != renamed && other.getName().equals(renamed.getName()))
				throw new IntegrityException(renamed + " is already in schema " + schema);
		Schema derived = schema.derive();
		Schema.update("delete from schema_object where sid = ? and oid = ?", derived.sid, object.oid);
		derived.insert(renamed);
		return store(RENAME, schema, derived, object.oid, null, null);
	}

	/**
	 * Links two schemas whose objects match one to one by name, construct and constraint values
	 */
	public static Transformation createIdentTransformation(Schema from, Schema to, String query, String constraint)
			throws SchemasNotIdenticalException {
		Map<Integer, SchemaObject> fromObjects = from.load();
		Map<Integer, SchemaObject> toObjects = to.load();
		List<SchemaObject> fromUnmatched = new ArrayList<SchemaObject>(fromObjects.values());
		List<SchemaObject> toUnmatched = new ArrayList<SchemaObject>(toObjects.values());
		for (SchemaObject a : fromObjects.values())
			for (SchemaObject b : toUnmatched)
				if (a.getName().equals(b.getName()) && a.cid == b.cid && Arrays.equals(a.getConstraints(), b.getConstraints())) {
					fromUnmatched.remove(a);
					toUnmatched.remove(b);
					break;
				}
		if (!fromUnmatched.isEmpty() || !toUnmatched.isEmpty())
			throw new SchemasNotIdenticalException(from, to,
					fromUnmatched.toArray(new SchemaObject[0]), toUnmatched.toArray(new SchemaObject[0]));
		return store(IDENT, from, to, 0, query, constraint);
	}

	/**
	 * Returns the object that the step adds, removes or renames, as it is in the given schema (null
	 * where it is not there). For a rename it is the renaming: the first value of its scheme
	 * definition is the renamed object as it is in the given schema.
	 */
	public SchemaObject getSchemaObject(Schema schema) {
		Map<Integer, SchemaObject> objects = schema.load();
		if (!objects.containsKey(oid))
			return null;
		if (kind.equals(RENAME))
			return new SchemaObject(schema, 0, 0, String.valueOf(ConstructScheme.REFERENCE),
					new String[1], new int[] {oid}, objects);
		return objects.get(oid);
	}

	/**
	 * Returns the schema at the other end of the step
	 */
	public Schema getOtherSchema(Schema schema) {
		return schema.equals(fromSchema) ? toSchema : fromSchema;
	}

	public String getKind() {
		return kind;
	}

	public Schema getFromSchema() {
		return fromSchema;
	}

	public Schema getToSchema() {
		return toSchema;
	}

	/**
	 * Returns the IQL query of the step
	 */
	public String getQuery() {
		return query;
	}

	/**
	 * Returns the constraint query of the step, or null
	 */
	public String getConstraint() {
		return constraint;
	}

	public String toString() {
		SchemaObject object = oid == 0 ? null : getSchemaObject(kind.equals(ADD) || kind.equals(EXTEND) ? toSchema : fromSchema);
		return kind + "(" + fromSchema + "->" + toSchema + (object == null ? "" : "," + object)
				+ (query == null ? "" : "," + query) + (constraint == null ? "" : "," + constraint) + ")";
	}
}
