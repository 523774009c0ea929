package uk.ac.ic.doc.automed.wrappers;

/**
 * A value of a data source given in a query, or the name of a data type, as its text.
 */
public abstract class AutoMedType {

	private final String value;

	protected AutoMedType(String value) {
		this.value = value;
	}

	/**
	 * Returns the value as it was given
	 */
	public String toString() {
		return value;
	}
}
