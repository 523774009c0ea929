package uk.ac.ic.doc.automed;

/**
 * Thrown when a model, construct, schema or object asked for by name is not stored.
 */
public class NotFoundException extends AutoMedException {

	public NotFoundException(String message) {
		super(message);
	}

	public NotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
