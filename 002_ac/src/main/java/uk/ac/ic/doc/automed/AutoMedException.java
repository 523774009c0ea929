package uk.ac.ic.doc.automed;

/**
 * The checked exception that the repositories and the objects they store throw.
 */
public class AutoMedException extends Exception {

	public AutoMedException(String message) {
		super(message);
	}

	public AutoMedException(String message, Throwable cause) {
		super(message, cause);
	}
}
