package uk.ac.ic.doc.automed.p2p;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Thrown when no message handler is registered for an operation.
 */
public class HandlerNotFoundException extends AutoMedException {

	public HandlerNotFoundException(String message) {
		super(message);
	}
}
