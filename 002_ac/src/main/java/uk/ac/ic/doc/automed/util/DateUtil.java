package uk.ac.ic.doc.automed.util;

/**
 * Dates as the peers and the directory exchange them.
 */
public class DateUtil {

	/**
	 * Returns the current time in milliseconds since 1970
	 */
	public static long getDateAsMillisecs() {
		return System.currentTimeMillis();
	}
}
