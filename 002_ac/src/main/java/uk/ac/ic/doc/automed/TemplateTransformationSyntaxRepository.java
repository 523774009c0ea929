package uk.ac.ic.doc.automed;

/**
 * The template transformation syntax repository.
 */
public class TemplateTransformationSyntaxRepository extends DSR {

	/**
	 * Returns the URI of the repository database
	 */
	public static String getDataSourceName() {
		return getSetting("ttsr");
	}
}
