package uk.ac.ic.doc.automed;

/**
 * The template execution repository.
 */
public class TemplateExecutionRepository extends DSR {

	/**
	 * Returns the URI of the repository database
	 */
	public static String getDataSourceName() {
		return getSetting("ter");
	}
}
