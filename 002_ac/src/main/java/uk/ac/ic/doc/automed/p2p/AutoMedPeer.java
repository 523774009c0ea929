/*
 * Runs the local peer. newAutoMedPeer loads the peer settings, builds the peer around its request
 * listener and registers it with the directory through the message handler; only after that is it
 * stored as the process-wide instance. Outgoing requests go through request, which finds the
 * target peer's URL among the peers the directory lists for a schema and sends it an ask message
 * at host:port. Incoming requests reach the nested Listener. It answers broker requests directly,
 * and query, pathway and path-to-source requests from the local repository, recording each
 * answered query in the shared static query cache.
 */
package uk.ac.ic.doc.automed.p2p;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.communication.AbstractPeer;
import uk.ac.ic.doc.automed.p2p.communication.AbstractRequestListener;
import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.p2p.directory.PeerDescription;
import uk.ac.ic.doc.automed.p2p.gui.PeerApplication;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.messages.applicationlayer.BrokerAllQuery;
import uk.ac.ic.doc.automed.p2p.protocol.P2PConstants;
import uk.ac.ic.doc.automed.p2p.state.PeerStateHandler;
import uk.ac.ic.doc.automed.p2p.tree.TreeNode;
import uk.ac.ic.doc.automed.p2p.util.Logger;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.util.DateUtil;

/**
 * The peer of this process: it registers with the directory, keeps its cache of the directory's
 * lists, sends requests to other peers, and answers theirs (broker, query, pathway and path to
 * source) from the local repository. Its settings are read from p2p_peer.cfg in the working
 * directory; the address it gives the directory is host:port, the port its server listens on.
 */
public class AutoMedPeer extends AbstractPeer {

	/**
	 * Stays null until a registration has succeeded; a failed registration in newAutoMedPeer
	 * leaves it as it was.
	 */
	private static AutoMedPeer autoMedPeer;
	/**
	 * Static, so it exists before any peer is built, and Listener reaches it without going through
	 * its peer field.
	 */
	private static final QueryCache queryCache = new QueryCache();

	private final String name;
	private final PeerApplication application;
	private final MessageHandler messageHandler;
	private final PeerCache cache;
	private final AutoMedMessagingHelper messagingHelper;

	/**
	 * super must run first, so the listener gets its back-reference only afterwards. The handler,
	 * cache and messaging helper each receive this peer once name and application are already set.
	 */
	private AutoMedPeer(String name, PeerApplication application, Listener listener) throws IOException {
		super(listener);
		listener.peer = this;
		this.name = name;
		this.application = application;
		messageHandler = new MessageHandler(this);
		cache = new PeerCache(this);
		messagingHelper = new AutoMedMessagingHelper(this);
	}

	/**
	 * Starts the peer of this process and registers it with the directory
	 */
	public static AutoMedPeer newAutoMedPeer(String name, PeerApplication application, PeerStateHandler handler)
			throws P2PException, IOException, AutoMedException {
		// Loads the peer settings first, because getPeerAddress and the registration status below
		// read them through AppToolKit.getConfig().
		AppToolKit.getConfig(P2PConstants.PEER_CFG_FILE);
		AutoMedPeer peer = new AutoMedPeer(name, application, new Listener());
		try {
			// Registers with the address other peers will use, the status psActive (default "ac")
			// and the current time in milliseconds as a string.
			peer.messageHandler.registerPeer(name, peer.getPeerAddress(),
					AppToolKit.getConfig().getProperty("psActive", "ac"), "" + DateUtil.getDateAsMillisecs());
		} catch (UnsuccessfulReplyException e) {
			// On a refusal the directory's description is wrapped. The peer is then neither stored
			// in autoMedPeer nor passed to the state handler.
			throw new P2PException("The directory refused peer " + name + ": " + e.getDescription(), e);
		}
		// The peer is published and switched to the stand-alone state only once the directory has
		// accepted it.
		autoMedPeer = peer;
		handler.changePeerState(PeerStateHandler.STATE_STAND_ALONE);
		return peer;
	}

	public static AutoMedPeer getAutoMedPeer() {
		return autoMedPeer;
	}

	public static QueryCache getQueryCache() {
		return queryCache;
	}

	public String getName() {
		return name;
	}

	public PeerApplication getPeerApplication() {
		return application;
	}

	public MessageHandler getMessageHandler() {
		return messageHandler;
	}

	public PeerCache getCache() {
		return cache;
	}

	/**
	 * Returns host:port, where other peers reach this one (the host is the setting peerHost)
	 */
	public String getPeerAddress() {
		// The peerHost setting wins over the local host's address. If the local host cannot be
		// resolved, the UnknownHostException (an IOException) falls back to localhost. For
		// example, peerHost "peer1" and port 4000 give "peer1:4000".
		try {
			String host = AppToolKit.getConfig().getProperty("peerHost", null);
			return (host != null ? host : InetAddress.getLocalHost().getHostAddress()) + ":" + getPort();
		} catch (IOException e) {
			return "localhost:" + getPort();
		}
	}

	/**
	 * Starts the keep-alive datagrams and the updates of the public schemas
	 */
	public void initMessagingPeer() {
		// Keep-alives go over UDP and public-schema updates over TCP. A failure is only logged, so
		// if the first client fails the second is never started, yet the peer keeps running.
		try {
			messagingHelper.createResidentMessagingClient(name, Constants.OPT_KEEP_ALIVE, Constants.PROT_UDP, false);
			messagingHelper.createResidentMessagingClient(name, Constants.OPT_UPDATE_DATA, Constants.PROT_TCP, false);
		} catch (AutoMedException e) {
			Logger.error("Cannot start messaging with the directory", e);
		}
	}

	/**
	 * Stops messaging and unregisters the peer
	 */
	public void close() {
		// Resident messaging is stopped before the unregister message is sent, so no keep-alive
		// follows it. A failed unregister is only logged.
		messagingHelper.stopAll();
		try {
			messagingHelper.createMessagingClient(Constants.OPT_UNREGISTER, false);
		} catch (AutoMedException e) {
			Logger.error("Cannot unregister peer " + name, e);
		}
	}

	public InputStream requestPathToSource(String peer, String sourceSchema, String sinkSchema)
			throws IOException, CommunicationException {
		// The receiving listener picks the data source attached to sourceSchema by itself, so
		// sinkSchema only travels as TO_SCHEMA and is not read there.
		return request(peer, sourceSchema, P2PConstants.REQUEST_PATHWAY_TO_SOURCE, sinkSchema, null);
	}

	public InputStream requestPathway(String peer, String sourceSchema, String sinkSchema, String dataLevelQuery)
			throws IOException, CommunicationException {
		return request(peer, sourceSchema, P2PConstants.REQUEST_PATHWAY, sinkSchema, dataLevelQuery);
	}

	public InputStream requestQuery(String sinkPeer, String localSchema, String sinkSchema, String query)
			throws IOException, CommunicationException {
		// Unlike the other two, the remote peer's sinkSchema goes as FROM_SCHEMA, because the
		// listener answers the query on the schema it reads from that key.
		return request(sinkPeer, sinkSchema, P2PConstants.REQUEST_QUERY, localSchema, query);
	}

	/**
	 * Asks a peer of the schema, found through the directory, with the given context
	 */
	private InputStream request(String peer, String schema, String context, String otherSchema, String query)
			throws IOException, CommunicationException {
		// The receiving listener reads FROM_SCHEMA, TO_SCHEMA and QUERY back by the same keys.
		// QUERY is left out entirely when there is no query.
		Map content = new HashMap();
		content.put(P2PConstants.FROM_SCHEMA, schema);
		content.put(P2PConstants.TO_SCHEMA, otherSchema);
		if (query != null)
			content.put(P2PConstants.QUERY, query);
		try {
			// The first description whose name equals peer supplies the URL. A peer that is not
			// listed for schema falls through to the exception below.
			for (Iterator iter = messageHandler.getPeersImplementing(schema).iterator(); iter.hasNext();) {
				PeerDescription pd = (PeerDescription) iter.next();
				if (pd.name.equals(peer))
					return sendRequest(pd.url, peer, Util.getAskRequest(context, content));
			}
		} catch (UnsuccessfulReplyException e) {
			// A refused directory lookup becomes a CommunicationException, just as an unlisted
			// peer does below.
			throw new CommunicationException("The directory did not give the peers of " + schema, e);
		}
		throw new CommunicationException("Peer " + peer + " does not implement " + schema, null);
	}

	/**
	 * Sends a request to the peer at host:port and returns its reply
	 */
	public InputStream sendRequest(String peerHost, String peerName, AbstractMessage request)
			throws IOException, CommunicationException {
		// The address is split at its last colon, so "peer1:4000" gives host "peer1" and port
		// 4000. A non-numeric port throws NumberFormatException out of this method.
		int colon = peerHost.lastIndexOf(':');
		if (colon == -1)
			throw new CommunicationException("Peer " + peerName + " has no port in its address " + peerHost, null);
		return getReplyForRequest(request, InetAddress.getByName(peerHost.substring(0, colon)),
				Integer.parseInt(peerHost.substring(colon + 1)));
	}

	/**
	 * Answers the requests of other peers
	 */
	static class Listener extends AbstractRequestListener {

		/**
		 * Set by the AutoMedPeer constructor right after super(listener); handleRequest itself
		 * does not read it.
		 */
		AutoMedPeer peer;

		public void handleRequest(AbstractMessage request, OutputStream out) throws IOException {
			// A null request gets no reply; nothing is written to out.
			if (request == null)
				return;
			// Broker requests are handed to BrokerRequestReceiver together with out and skip the
			// tell reply built below.
			if (request.getPerformative().equals(P2PConstants.BROKER_ALL)) {
				new BrokerRequestReceiver(request).handleRequest(out);
				return;
			}
			Map content = new HashMap();
			try {
				Map c = request.getContent();
				// Every other request must carry FROM_SCHEMA. Its absence throws, and the catch
				// below turns that into an error reply.
				String schema = Util.getNotNullString(c, P2PConstants.FROM_SCHEMA);
				if (request.getContext().equals(P2PConstants.REQUEST_QUERY)) {
					String query = Util.getNotNullString(c, P2PConstants.QUERY);
					// A query is run as a broker-all query with an empty peer list. Its result is
					// added to the shared cache, which tells its listeners, before the reply is
					// written.
					String result = new BrokerRequestReceiver(
							new BrokerAllQuery(new ArrayList(), query, schema).getAbstractMessage()).getResultFromRepository();
					queryCache.add(schema, query, result);
					content.put(P2PConstants.RESULT, result);
				} else if (request.getContext().equals(P2PConstants.REQUEST_PATHWAY)) {
					content.put(P2PConstants.PATHWAY, pathway(schema, Util.getNotNullString(c, P2PConstants.TO_SCHEMA)));
				} else if (request.getContext().equals(P2PConstants.REQUEST_PATHWAY_TO_SOURCE)) {
					// Only the first schema that getAttachedSchemas(3) returns is used as the
					// pathway's target. An empty result gives an error reply.
					Schema[] sources = Schema.getSchema(schema).getAttachedSchemas(3);
					if (sources.length == 0)
						throw new AutoMedException("Schema " + schema + " leads to no data source");
					content.put(P2PConstants.PATHWAY, pathway(schema, sources[0].getName()));
				} else
					throw new AutoMedException("Unknown request " + request.getContext());
			} catch (Exception e) {
				// Any failure, including an unknown context, is logged and answered with an error
				// message. The return keeps a tell from also being written.
				Logger.error(e);
				Util.outputErrorMessage(request, String.valueOf(e.getMessage()), out);
				return;
			}
			// Reached only on success. It writes a tell with the request's context and either a
			// RESULT or a PATHWAY entry.
			Util.getMessage(P2PConstants.TELL, request.getContext(), content).serialise(out);
		}

		/**
		 * Returns the steps of the shortest pathway between two schemas (see PathwayDescription)
		 */
		private List pathway(String from, String to) throws Exception {
			// Walks the shortest pathway, keeping current so that each transformation is read in
			// the direction travelled. forward is false when the step runs against the
			// transformation's own from-to direction.
			List steps = new ArrayList();
			Schema current = Schema.getSchema(from);
			for (Transformation t : Pathway.findShortestPathway(current, Schema.getSchema(to)).getTransformations()) {
				Schema next = t.getOtherSchema(current);
				boolean forward = t.getFromSchema().equals(current);
				Map step = new HashMap();
				step.put("kind", t.getKind());
				step.put("from", current.getName());
				step.put("to", next.getName());
				step.put("query", t.getQuery() == null ? "" : t.getQuery());
				step.put("constraint", t.getConstraint() == null ? "" : t.getConstraint());
				String kind = t.getKind();
				// An ident step, or any step taken backwards, carries the whole tree of the schema
				// it reaches, because PathwayGetter rebuilds such schemas from the tree instead of
				// replaying the step.
				if (kind.equals(Transformation.IDENT) || !forward)
					step.put("tree", TreeNode.createTree(next));
				else if (kind.equals(Transformation.DELETE) || kind.equals(Transformation.CONTRACT))
					step.put("object", t.getSchemaObject(current).toString());
				else {
					// Add, extend and rename are described by the object as it stands in the next
					// schema, so the receiver can create it again from its construct, model and
					// scheme values.
					SchemaObject object = t.getSchemaObject(next);
					if (kind.equals(Transformation.RENAME)) {
						// For a rename, "object" is the first scheme value of the object in
						// current. The construct and values below come from the first scheme value
						// of the object in next, and the cast fails if that value is not a
						// SchemaObject.
						step.put("object", t.getSchemaObject(current).getSchemeDefinition()[0].toString());
						object = (SchemaObject) object.getSchemeDefinition()[0];
					}
					step.put("construct", object.getConstruct().getName());
					step.put("model", object.getConstruct().getModel().getName());
					List values = new ArrayList();
					List refs = new ArrayList();
					// values and refs are parallel lists, and refs holds "true" where a value is
					// itself a schema object, which PathwayGetter then looks up by name in its
					// current schema. For example, a scheme made of a schema object and the string
					// "id" gives refs ["true", "false"].
					for (Object value : object.getSchemeDefinition()) {
						values.add(String.valueOf(value));
						refs.add(String.valueOf(value instanceof SchemaObject));
					}
					step.put("values", values);
					step.put("refs", refs);
				}
				steps.add(step);
				// current moves on, so the next transformation is read from the schema just
				// reached.
				current = next;
			}
			return steps;
		}
	}
}
