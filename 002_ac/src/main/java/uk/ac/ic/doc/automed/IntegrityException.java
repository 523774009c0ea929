package uk.ac.ic.doc.automed;

/**
 * Thrown when a change would break the rules of a model or schema.
 */
public class IntegrityException extends AutoMedException {

	public IntegrityException(String message) {
		super(message);
	}

	public IntegrityException(String message, Throwable cause) {
		super(message, cause);
	}
}
