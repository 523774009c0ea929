package uk.ac.ic.doc.automed;

/**
 * The model definitions repository: the modelling languages and their constructs.
 */
public class MDR extends DSR {

	/**
	 * Returns the URI of the repository database
	 */
	public static String getDataSourceName() {
		return getSetting("mdr");
	}
}
