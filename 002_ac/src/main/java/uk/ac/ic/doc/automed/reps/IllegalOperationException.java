package uk.ac.ic.doc.automed.reps;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Thrown when an operation is not allowed on a stored object.
 */
public class IllegalOperationException extends AutoMedException {

	public IllegalOperationException(String message) {
		super(message);
	}

	public IllegalOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
