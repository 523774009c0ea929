package uk.ac.ic.doc.automed.p2p.util;

import uk.ac.ic.doc.automed.STR;

/**
 * Writes the errors and warnings of the peer-to-peer classes to the standard error, and their
 * debug messages when the debug level is 3 or more.
 */
public class Logger {

	public static void error(String message) {
		System.err.println("ERROR: " + message);
	}

	public static void error(Throwable e) {
		error(String.valueOf(e), e);
	}

	public static void error(String message, Throwable e) {
		error(message);
		e.printStackTrace();
	}

	public static void warn(String message) {
		System.err.println("WARNING: " + message);
	}

	public static void debug(String message) {
		if (STR.atDebugLevel(3))
			System.out.println("DEBUG: " + message);
	}

	public static void debug(Class c, String method, String message) {
		debug(c.getName() + "." + method + ": " + message);
	}
}
