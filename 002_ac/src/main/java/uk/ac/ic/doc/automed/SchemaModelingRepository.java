package uk.ac.ic.doc.automed;

/**
 * The schema modelling repository.
 */
public class SchemaModelingRepository extends DSR {

	/**
	 * Returns the URI of the repository database
	 */
	public static String getDataSourceName() {
		return getSetting("smr");
	}
}
