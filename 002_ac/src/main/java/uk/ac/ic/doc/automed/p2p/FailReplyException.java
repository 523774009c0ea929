package uk.ac.ic.doc.automed.p2p;

import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;

/**
 * Thrown when the reply to a request has the performative "fail".
 */
public class FailReplyException extends UnsuccessfulReplyException {

	public FailReplyException(AbstractMessage reply) {
		super(reply);
	}

	public FailReplyException(String context, String desc) {
		super(context, desc);
	}
}
