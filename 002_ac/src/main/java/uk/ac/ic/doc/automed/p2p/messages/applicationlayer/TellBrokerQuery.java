/*
 * Collects query results together with the name of the peer each came from, as two parallel lists
 * where peers.get(i) names the source of result.get(i). It reads and writes the result and
 * peer_list keys of a tell_broker message. appendQuery merges another instance's lists onto the
 * end of this one.
 */
package uk.ac.ic.doc.automed.p2p.messages.applicationlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.MalformedMessageException;
import uk.ac.ic.doc.automed.p2p.protocol.P2PConstants;
import uk.ac.ic.doc.automed.p2p.util.Util;

public class TellBrokerQuery {

	/**
	 * Kept in step by addResult. addResults and appendQuery keep them aligned only when the two
	 * lists passed have equal length.
	 */
	List result, peers;

	public TellBrokerQuery() {

		this(new ArrayList(), new ArrayList());
	}

	public TellBrokerQuery(List result, List peers) {

		this.result = result;
		this.peers = peers;
	}

	public TellBrokerQuery(AbstractMessage m) throws MalformedMessageException {

		Map content = m.getContent();

		// The list objects are taken straight from the content map, so later additions change the
		// lists that map holds.
		this.result = (List) Util.getNotNullObject(content, "result");

		this.peers = (List) Util.getNotNullObject(content, "peer_list");
	}

	/**
	 * @param r
	 * @param peer
	 */
	public void addResult(String r, String peer) {
		result.add(r);
		peers.add(peer);
	}
	/**
	 * @param list of Strings
	 * @param peerNames
	 */
	public void addResults(List list, List peerNames) {

		result.addAll(list);
		peers.addAll(peerNames);
	}

	public AbstractMessage buildAbstractMessage() {

		Map map = new HashMap();
		
		map.put("result", result);
		map.put("peer_list", peers);

		return Util.getMessage(P2PConstants.TELL_BROKER, P2PConstants.QUERY, map);
	}

	public List getPeers() {
		return peers;
	}

	public List getResult() {

		return result;
	}

	/**
	 * @param q
	 */
	public void appendQuery(TellBrokerQuery q) {

		addResults(q.getResult(), q.getPeers());
	}

	public String toString() {
		
		String s = "";
		
		for (int i = 0; i < result.size(); i++) {
			Object res = result.get(i);
			Object peer = "unknown";
			// When there are fewer peers than results, the missing names print as "unknown" and
			// any extra peers are ignored. For example, results [a,b] with peers [p1] give "p1:
			// a\nunknown: b\n".
			if (peers.size() > i) {
				peer = peers.get(i);
			}
			s += peer + ": " + res + "\n";
		}
		
		return s;
	} 
}
