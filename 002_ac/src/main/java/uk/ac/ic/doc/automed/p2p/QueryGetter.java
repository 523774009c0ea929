package uk.ac.ic.doc.automed.p2p;

import java.io.IOException;

import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;

/**
 * Asks another peer to answer a query on a schema it publishes.
 */
public class QueryGetter {

	private final AutoMedPeer peer;

	public QueryGetter(AutoMedPeer peer) {
		this.peer = peer;
	}

	/**
	 * Returns the result that the peer computed from its data
	 * @param peerUrl	not needed: the peer's address is asked of the directory
	 */
	public String getQueryResults(String peerName, String peerUrl, String schemaName, String query)
			throws UnsuccessfulReplyException, CommunicationException, IOException {
		return peer.getMessageHandler().requestQuery(schemaName, peerName, schemaName, query).getResult();
	}
}
