package uk.ac.ic.doc.automed.p2p;

import java.util.ArrayList;
import java.util.List;

import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.MalformedMessageException;
import uk.ac.ic.doc.automed.p2p.util.Util;

/**
 * A pathway that another peer sent: its steps in order, each a map of its kind, the names of the
 * schemas it leads from and to, its queries, and either the object it adds, removes or renames or
 * the tree of the schema it leads to.
 */
public class PathwayDescription {

	private final List steps;

	public PathwayDescription(AbstractMessage reply) throws UnsuccessfulReplyException {
		try {
			Object pathway = Util.getNotNullObject(reply.getContent(), "pathway");
			steps = pathway instanceof List ? (List) pathway : new ArrayList();
		} catch (MalformedMessageException e) {
			throw new IllegalReplyException(reply.getContext(), "The reply holds no pathway");
		}
	}

	public List getSteps() {
		return steps;
	}
}
