package uk.ac.ic.doc.automed;

/**
 * Unchecked exception for a state that the repository code holds cannot happen.
 */
public class InconsistentException extends RuntimeException {

	public InconsistentException(String message) {
		super(message);
	}

	public InconsistentException(String message, Throwable cause) {
		super(message, cause);
	}

	public static InconsistentException newInconsistentException(String message, Throwable cause) {
		return new InconsistentException(message, cause);
	}
}
