package uk.ac.ic.doc.automed.reps;

/**
 * An object stored in a repository: a model, construct, schema or schema object.
 */
public abstract class PersistentObject {

	/**
	 * Returns the key that identifies the object in its repository
	 */
	public abstract PersistentKey getKey();
}
