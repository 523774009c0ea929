package uk.ac.ic.doc.automed;

/**
 * The schema transformation repository: the schemas, their objects and the transformations
 * between them. It also holds the debug level that the programs set.
 */
public class STR extends DSR {

	private static int debugLevel = 0;

	/**
	 * Returns the URI of the repository database
	 */
	public static String getDataSourceName() {
		return getSetting("str");
	}

	public static void setDebugLevel(int level) {
		debugLevel = level;
	}

	/**
	 * True when the debug level is at least the given level
	 */
	public static boolean atDebugLevel(int level) {
		return debugLevel >= level;
	}

	/**
	 * True when the debug level of a section of the code is at least the given level. Sections have
	 * no level of their own: each takes the level set by setDebugLevel.
	 */
	public static boolean atSectionDebugLevel(int section, int level) {
		return atDebugLevel(level);
	}

	/**
	 * Returns a string that identifies this repository: its user and URI
	 */
	public static String getIDString() {
		return getSetting("user") + "@" + getDataSourceName();
	}
}
