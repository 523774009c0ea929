package uk.ac.ic.doc.automed.p2p.communication;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Thrown when a message cannot be sent, received or understood.
 */
public class CommunicationException extends AutoMedException {

	public CommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
