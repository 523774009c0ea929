package uk.ac.ic.doc.automed;

/**
 * Thrown when a repository database cannot be dropped, created or reached.
 */
public class DSRException extends AutoMedException {

	public DSRException(String message) {
		super(message);
	}

	public DSRException(String message, Throwable cause) {
		super(message, cause);
	}
}
