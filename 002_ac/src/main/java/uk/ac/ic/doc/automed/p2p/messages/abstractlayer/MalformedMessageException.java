/*
 * Checked exception for a message that cannot be built or read, such as one AbstractMessage finds
 * with a required field null.
 */
package uk.ac.ic.doc.automed.p2p.messages.abstractlayer;

public class MalformedMessageException extends Exception {
	public MalformedMessageException() {
		super();
	}

	public MalformedMessageException(String string) {
		super(string);
	}

	public MalformedMessageException(Throwable e) {
		super(e);
	}

	public MalformedMessageException(String string, Throwable throwable) {
		super(string, throwable);
	}
}
