package uk.ac.ic.doc.automed.reps;

/**
 * The key of a stored object: the class of the object and its id in the repository.
 */
public class PersistentKey {

	private final Class objectClass;
	private final String keyId;

	public PersistentKey(Class objectClass, String keyId) {
		this.objectClass = objectClass;
		this.keyId = keyId;
	}

	public Class getObjectClass() {
		return objectClass;
	}

	public String getKeyId() {
		return keyId;
	}

	public boolean equals(Object o) {
		return o instanceof PersistentKey && ((PersistentKey) o).objectClass.equals(objectClass)
				&& ((PersistentKey) o).keyId.equals(keyId);
	}

	public int hashCode() {
		return keyId.hashCode();
	}

	public String toString() {
		return objectClass.getName() + ":" + keyId;
	}
}
