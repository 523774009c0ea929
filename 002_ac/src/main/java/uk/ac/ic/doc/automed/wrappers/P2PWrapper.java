package uk.ac.ic.doc.automed.wrappers;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.p2p.AutoMedPeer;
import uk.ac.ic.doc.automed.p2p.QueryGetter;
import uk.ac.ic.doc.automed.p2p.SchemaGetter;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * The wrapper of a public schema that another peer publishes: its access method's user is that
 * peer, and its queries are sent to the peer, which answers them from its data.
 */
public class P2PWrapper extends AutoMedWrapper {

	public P2PWrapper(Schema s, AccessMethod accessMethod) {
		super(s, accessMethod);
	}

	/**
	 * Gets the public schema, with its models, from the directory as a new source schema whose
	 * access method names the peer that publishes it
	 * @param peerName	the peer the queries go to
	 */
	static P2PWrapper selectNewP2PWrapper(String peerName, String url, String schemaName) throws AutoMedException {
		try {
			Schema s = new SchemaGetter(AutoMedPeer.getAutoMedPeer()).getSchema(schemaName);
			return new P2PWrapper(s, AccessMethod.createAccessMethod(s, url, null, P2PWrapper.class.getName(), peerName));
		} catch (AutoMedException e) {
			throw e;
		} catch (Exception e) {
			throw new DataSourceException("Cannot get public schema " + schemaName, e);
		}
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
