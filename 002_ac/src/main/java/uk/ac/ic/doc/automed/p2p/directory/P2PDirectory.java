/*
 * Runs the directory that peers register with. main loads the server settings and the repository,
 * then start opens a TCP server whose requests reach handleRequest and a UDP server, run by a
 * timed thread, whose datagrams reach handleUDPRequest. Both paths touch the repository only while
 * holding its lock, so the two servers' changes do not interleave. Any failure of a TCP request is
 * answered with a fail message, and a bad datagram raises a CommunicationException.
 */
package uk.ac.ic.doc.automed.p2p.directory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.p2p.communication.AbstractRequestListener;
import uk.ac.ic.doc.automed.p2p.communication.AbstractServer;
import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.p2p.communication.UDPServer;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.MalformedMessageException;
import uk.ac.ic.doc.automed.p2p.protocol.P2PConstants;
import uk.ac.ic.doc.automed.p2p.util.Logger;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.util.DateUtil;
import uk.ac.ic.doc.automed.util.queue.Queue;
import uk.ac.ic.doc.automed.util.thread.TimedThread;

/**
 * The directory server of the peers: it answers their ask and advertise requests over TCP from its
 * repository, takes their keep-alive and unregister datagrams over UDP, and ages the peers that
 * stop sending keep-alives to inactive and then removes them. Its settings are read from
 * p2p_directory_server.cfg in the working directory, its repository's from
 * p2p_directory_repository.cfg.
 */
public class P2PDirectory extends AbstractRequestListener {

	/**
	 * Set in main before start runs, so it is non-null before any request arrives. It is also the
	 * lock for every repository use in this class.
	 */
	public static P2PDirectoryRepository repository;

	private AbstractServer server;

	public static void main(String[] args) {
		try {
			// Loads the settings before start, which reads its ports and its interval through
			// AppToolKit.getConfig().
			AppToolKit.getConfig(P2PConstants.DIRECTORY_SERVER_CFG_FILE);
			repository = P2PDirectoryRepository.getRepository();
			new P2PDirectory().start();
		} catch (Exception e) {
			Logger.error("The directory could not start", e);
			// Any startup failure ends the process with status 1.
			System.exit(1);
		}
	}

	/**
	 * Starts the TCP server, the UDP server and the ageing of the peers
	 */
	public void start() throws IOException {
		AppToolKit.NodeConfig config = AppToolKit.getConfig();
		// The TCP server is given this object as its listener, so its requests arrive at
		// handleRequest. serverPort has no default.
		server = new AbstractServer(this, 0, 10, config.getIntProperty("serverPort", null), 1000);
		server.init();
		int udpPort = config.getIntProperty("udpServerPort", null);
		// The UDP server runs on a timed thread at the udpThreadInterval setting (default "0") and
		// passes its datagrams to handleUDPRequest of this object.
		new TimedThread("UDPServer of the directory", config.getIntProperty("udpThreadInterval", "0"),
				new UDPServer(udpPort, this), true);
		new HelloTimeHelper(new Queue(), this);
		System.out.println("P2PDirectory listening on TCP port " + server.getPort() + " and UDP port " + udpPort);
	}

	public void handleRequest(AbstractMessage request, OutputStream out) throws IOException {
		AbstractMessage reply;
		try {
			// reply runs under the repository lock, so a multi-step change such as adding and then
			// updating a peer is not interleaved with a datagram's update.
			synchronized (repository) {
				reply = reply(request);
			}
		} catch (Exception e) {
			// Any failure, including an unknown request or a missing field, becomes a fail reply
			// whose description is the exception's message. A null request is answered with the
			// context "unknown".
			Logger.error(e);
			Map content = new HashMap();
			content.put(P2PConstants.DESCRIPTION, String.valueOf(e.getMessage()));
			reply = Util.getMessage(P2PConstants.FAIL, request == null ? "unknown" : request.getContext(), content);
		}
		// Exactly one reply is written per request, whether it succeeded or failed.
		reply.serialise(out);
	}

	private AbstractMessage reply(AbstractMessage request) throws SQLException, MalformedMessageException {
		Map c = request.getContent();
		String context = request.getContext();
		// Asks are answered with tell replies built from repository rows. An ask with an unlisted
		// context falls through to the unknown-request error at the end.
		if (request.getPerformative().equals(P2PConstants.ASK)) {
			if (context.equals(P2PConstants.SCHEMA_LIST))
				return tell(context, repository.getPublicSchemas(), null);
			if (context.equals(P2PConstants.PEER_LIST))
				return tell(context, repository.getPeersImplementing(Util.getNotNullString(c, "schema")), null);
			if (context.equals(P2PConstants.PEER_LIST_SCHEMA))
				return tell(context, repository.getSchemasImplementedBy(Util.getNotNullString(c, "peer")), null);
			if (context.equals(P2PConstants.SCHEMA)) {
				String name = Util.getNotNullString(c, "name");
				// A schema reply also carries the schema's distinct model names, joined by the
				// message delimiter.
				return tell(context, repository.getPublicSchema(name), join(repository.getModelNames(name), "model_name"));
			}
			if (context.equals(P2PConstants.MODEL))
				return tell(context, repository.getModel(Util.getNotNullString(c, "name")), null);
		} else if (request.getPerformative().equals(P2PConstants.ADVERTISE)) {
			Map content = new HashMap();
			if (context.equals(P2PConstants.NEW_PEER)) {
				String[] peer = new String[] { Util.getNotNullString(c, "name"), Util.getNotNullString(c, "address"),
						Util.getNotNullString(c, "status"), "" + DateUtil.getDateAsMillisecs() };
				// If addPeer returns false, updatePeer writes the same name, address, status and
				// time instead.
				if (!repository.addPeer(peer))
					repository.updatePeer(peer[0], peer[1], peer[2], peer[3]);
			} else if (context.equals(P2PConstants.EXISTING_PEER)) {
				repository.updatePeer(Util.getNotNullString(c, "name"), Util.getNotNullString(c, "address"));
			} else if (context.equals(P2PConstants.SCHEMA)) {
				// The confirm for a schema carries the names of the models the directory lacks, or
				// NULL_STRING when there are none.
				content.put(P2PConstants.MODELS_STRING, addSchema(c));
			} else if (context.equals(P2PConstants.MODEL)) {
				new ModelDescription(Util.getNotNullString(c, "name"), Util.getNotNullString(c, "description"),
						Util.getNotNullString(c, "automed_objects")).persist();
			} else if (context.equals(P2PConstants.PATHWAY)) {
				// Links a peer to a public schema. A false result from addPeerSchema becomes a
				// fail reply.
				if (!repository.addPeerSchema(Util.getNotNullString(c, "schema"), Util.getNotNullString(c, "peer")))
					throw new MalformedMessageException("No public schema " + c.get("schema") + " or peer " + c.get("peer"));
			} else
				throw new MalformedMessageException("Unknown request " + context);
			// Each successful advertise gets a confirm, and only the schema context puts anything
			// in its content.
			return Util.getMessage(P2PConstants.CONFIRM, context, content);
		}
		throw new MalformedMessageException("Unknown request " + request.getPerformative() + " " + context);
	}

	/**
	 * Stores a published schema, its profile and the peer that publishes it, and returns the models
	 * the directory lacks
	 */
	private String addSchema(Map c) throws SQLException, MalformedMessageException {
		String name = Util.getNotNullString(c, "name");
		String peer = Util.getNotNullString(c, "peer_name");
		repository.addSchema(name, Util.getNotNullString(c, "description"), Util.getNotNullString(c, "automed_objects"));
		repository.addPeerSchema(name, peer);
		List missing = new ArrayList();
		// The models arrive as one string split on the message delimiter, and empty parts and
		// NULL_STRING are skipped. Each other model is recorded in the peer's profile of the
		// schema and reported back if the repository lacks it. For example, models a and b, where
		// only a exists, give b.
		String models = Util.getNotNullString(c, P2PConstants.MODELS_STRING);
		for (String model : models.split(P2PConstants.MESSAGE_BODY_DELIMITER))
			if (model.length() > 0 && !model.equals(P2PConstants.NULL_STRING)) {
				repository.addSchemeProfile(peer, name, model);
				if (!repository.isModelExist(model))
					missing.add(model);
			}
		// An empty list is sent as NULL_STRING rather than as an empty string.
		return missing.isEmpty() ? P2PConstants.NULL_STRING : String.join(P2PConstants.MESSAGE_BODY_DELIMITER, missing);
	}

	/**
	 * Returns a tell reply with the rows: their column names as metadata, their values as result
	 * ("structure" is sent as "automed_objects")
	 */
	private AbstractMessage tell(String context, Vector rows, String models) {
		// Column names come from the first row only, so each row's values line up with them only
		// if every row iterates its keys in the same order. With no rows, both lists stay empty.
		List metadata = new ArrayList();
		List result = new ArrayList();
		for (Iterator iter = rows.iterator(); iter.hasNext();) {
			Map row = (Map) iter.next();
			if (metadata.isEmpty())
				for (Object column : row.keySet())
					metadata.add(column.equals("structure") ? "automed_objects" : column);
			List values = new ArrayList();
			// Null values become empty strings, so every value in the result is a string.
			for (Object value : row.values())
				values.add(value == null ? "" : value.toString());
			result.add(values);
		}
		Map content = new HashMap();
		content.put(P2PConstants.METADATA, metadata);
		content.put(P2PConstants.RESULT, result);
		if (models != null)
			content.put(P2PConstants.MODELS_STRING, models);
		return Util.getMessage(P2PConstants.TELL, context, content);
	}

	private String join(Vector rows, String column) {
		// The LinkedHashSet drops repeated names but keeps their first order; no rows give
		// NULL_STRING.
		Set names = new LinkedHashSet();
		for (Iterator iter = rows.iterator(); iter.hasNext();)
			names.add(((Map) iter.next()).get(column));
		return names.isEmpty() ? P2PConstants.NULL_STRING : String.join(P2PConstants.MESSAGE_BODY_DELIMITER, names);
	}

	/**
	 * A keep-alive marks the peer active now; an unregistered peer is set to be flushed
	 */
	public byte[] handleUDPRequest(InetAddress host, int port, byte[] data) throws CommunicationException {
		try {
			// The datagram must carry the peer's name and host. Otherwise the failure becomes a
			// CommunicationException and no reply bytes are returned.
			AbstractMessage m = Util.getMessageFromBytes(data);
			String name = Util.getNotNullString(m.getContent(), P2PConstants.PEER_NAME);
			String address = Util.getNotNullString(m.getContent(), P2PConstants.PEER_HOST);
			AppToolKit.NodeConfig config = AppToolKit.getConfig();
			synchronized (repository) {
				// A keep-alive stores status psActive (default "ac") with the current time, and an
				// unregister stores psFlush (default "fl") with time "0". Any other context
				// changes nothing but is still confirmed.
				if (m.getContext().equals(P2PConstants.KEEP_ALIVE))
					repository.updatePeer(name, address, config.getProperty("psActive", "ac"), "" + DateUtil.getDateAsMillisecs());
				else if (m.getContext().equals(P2PConstants.UNREGISTER_PEER))
					repository.updatePeer(name, address, config.getProperty("psFlush", "fl"), "0");
			}
			// The confirm repeats the datagram's context and has empty content.
			return Util.getMessageBytes(P2PConstants.CONFIRM, m.getContext(), new HashMap());
		} catch (MalformedMessageException | SQLException e) {
			throw new CommunicationException("Cannot handle the datagram", e);
		}
	}
}
