package uk.ac.ic.doc.automed.wrappers;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.p2p.AutoMedPeer;
import uk.ac.ic.doc.automed.p2p.QueryGetter;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * The wrapper of a public schema that another peer publishes: its access method's user is that
 * peer, and its queries are sent to the peer, which answers them from its data.
 */
public class P2PWrapper extends AutoMedWrapper {

	protected P2PWrapper(Schema s, AccessMethod accessMethod) {
		super(s, accessMethod);
	}

	/**
	 * Returns the result the publishing peer computed
	 */
	public ASG executeIQL(ASG query) throws NotFoundException, DataSourceException {
		try {
			return new ASG(new QueryGetter(AutoMedPeer.getAutoMedPeer())
					.getQueryResults(getAccessMethod().getUser(), null, s.getName(), query.toString()));
		} catch (Exception e) {
			throw new DataSourceException("Peer " + getAccessMethod().getUser() + " did not answer " + query, e);
		}
	}
}
