/*
 * Reads the "result" string from a peer's reply. A reply without one is rejected as an
 * IllegalReplyException carrying the reply's context.
 */
package uk.ac.ic.doc.automed.p2p;

import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.MalformedMessageException;
import uk.ac.ic.doc.automed.p2p.util.Util;

/**
 * The result of a query that another peer answered.
 */
public class QueryResultDescription {

	private final String result;

	public QueryResultDescription(AbstractMessage reply) throws UnsuccessfulReplyException {
		try {
			result = Util.getNotNullString(reply.getContent(), "result");
		} catch (MalformedMessageException e) {
			// The MalformedMessageException is turned into an UnsuccessfulReplyException subtype,
			// so callers such as QueryGetter need not catch the message-level exception.
			throw new IllegalReplyException(reply.getContext(), "The reply holds no result");
		}
	}

	public String getResult() {
		return result;
	}
}
