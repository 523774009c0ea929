package uk.ac.ic.doc.automed.p2p;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.p2p.directory.PeerDescription;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.MalformedMessageException;
import uk.ac.ic.doc.automed.p2p.messages.applicationlayer.BrokerAllQuery;
import uk.ac.ic.doc.automed.p2p.messages.applicationlayer.TellBrokerQuery;
import uk.ac.ic.doc.automed.p2p.util.Logger;

/**
 * Responsible of sending a BrokerAllQuery message and returning the 
 * response as a TellBrokerQuery.
 * @see BrokerRequestReceiver
 */
public class BrokerRequestSender {

	/** send this query to that peer */
	public TellBrokerQuery send(
		BrokerAllQuery brokerQuery,
		PeerDescription peerDescription)
		throws MalformedMessageException, CommunicationException, IOException, UnsuccessfulReplyException {
		// The reply must have the "tell_broker" performative; "fail", "error" or any other
		// performative makes validateReply throw.
		AutoMedPeer myPeer = AutoMedPeer.getAutoMedPeer();
		MessageHandler handler = myPeer.getMessageHandler();
		AbstractMessage message = handler.getReply(brokerQuery.getAbstractMessage(), peerDescription.name, peerDescription.url, "tell_broker");
		return new TellBrokerQuery(message);
	}
	
	/** send this query to that peer */
	public TellBrokerQuery send(
			String schema,
			String query,
			PeerDescription peerDescription)
			throws MalformedMessageException, CommunicationException, IOException, UnsuccessfulReplyException {
		// A new path starts with this peer's name, so receivers will not forward the query back
		// here.
		List path = new ArrayList();
		path.add(AutoMedPeer.getAutoMedPeer().getName());
		BrokerAllQuery brokerQuery = new BrokerAllQuery(path, schema, query);
		return send(brokerQuery, peerDescription);
	}
	 
	/**
	 * Send this query to every peer on the list and return the combined result, catching 
	 * and logging any errors **/
	public TellBrokerQuery send(BrokerAllQuery query, Collection peers){
		// An empty peer collection gives an empty TellBrokerQuery.
		TellBrokerQuery results = new TellBrokerQuery();
		for (Iterator it = peers.iterator();it.hasNext();){
			PeerDescription pd = (PeerDescription) it.next();
			String name = pd.name;
			// Peers already on the path are skipped. A peer that fails is logged and left out, and
			// the remaining peers are still asked.
			if (!query.getPath().contains(name)){
				try{
					results.appendQuery(send(query, pd));
				}catch (Exception e){
					Logger.error("Did not get a result for peer "+name, e);
				}
			}
		}
		return results;
	}
}
