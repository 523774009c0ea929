/*
 * Signals a peer reply that reports failure. It keeps the reply's context and uses the reply's
 * description as the exception message.
 */
package uk.ac.ic.doc.automed.p2p;

import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;

public class UnsuccessfulReplyException extends Exception {
	String context = null;
	
	public UnsuccessfulReplyException() {
		// do nothing
	}
	
	public UnsuccessfulReplyException(String context, String desc) {
		super(desc);
		this.context = context;
	}
	
	public UnsuccessfulReplyException(AbstractMessage reply) {
		// The description is the "description" entry of the reply content; getDescription returns
		// it.
		this(reply.getContext(), (String) reply.getContent().get("description"));
	}

	public String getContext() {
		return context;
	}
	
	public String getDescription(){
		return super.getMessage();
	}
}
