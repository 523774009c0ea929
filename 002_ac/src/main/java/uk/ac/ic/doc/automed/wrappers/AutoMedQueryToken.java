package uk.ac.ic.doc.automed.wrappers;

/**
 * A token of a query on a data source, as a comparison operator.
 */
public class AutoMedQueryToken {

	private final String text;

	public AutoMedQueryToken(String text) {
		this.text = text;
	}

	/**
	 * Returns the token as it is written in the query language
	 */
	public String toString() {
		return text;
	}
}
