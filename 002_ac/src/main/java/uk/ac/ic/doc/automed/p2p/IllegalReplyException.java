package uk.ac.ic.doc.automed.p2p;

/**
 * Thrown when a reply is missing, cannot be read or has an unexpected performative.
 */
public class IllegalReplyException extends UnsuccessfulReplyException {

	public IllegalReplyException() {
	}

	public IllegalReplyException(String context, String desc) {
		super(context, desc);
	}
}
