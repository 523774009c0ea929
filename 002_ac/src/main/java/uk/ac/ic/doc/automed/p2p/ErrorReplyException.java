package uk.ac.ic.doc.automed.p2p;

import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;

/**
 * Thrown when the reply to a request has the performative "error".
 */
public class ErrorReplyException extends UnsuccessfulReplyException {

	public ErrorReplyException(AbstractMessage reply) {
		super(reply);
	}
}
