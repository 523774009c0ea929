package uk.ac.ic.doc.automed.reps;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Thrown when two schemas that an ident transformation would link are not identical: it names the
 * objects of each side that have no match on the other.
 */
public class SchemasNotIdenticalException extends AutoMedException {

	private final Schema fromSchema;
	private final Schema toSchema;
	private final SchemaObject[] fromObjectsUnmatched;
	private final SchemaObject[] toObjectsUnmatched;

	public SchemasNotIdenticalException(Schema fromSchema, Schema toSchema,
			SchemaObject[] fromObjectsUnmatched, SchemaObject[] toObjectsUnmatched) {
		super("Schemas " + fromSchema + " and " + toSchema + " are not identical");
		this.fromSchema = fromSchema;
		this.toSchema = toSchema;
		this.fromObjectsUnmatched = fromObjectsUnmatched;
		this.toObjectsUnmatched = toObjectsUnmatched;
	}

	public Schema getFromSchema() {
		return fromSchema;
	}

	public Schema getToSchema() {
		return toSchema;
	}

	public SchemaObject[] getFromObjectsUnmatched() {
		return fromObjectsUnmatched;
	}

	public SchemaObject[] getToObjectsUnmatched() {
		return toObjectsUnmatched;
	}
}
