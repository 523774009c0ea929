/*
 * Tests the rules peer messaging relies on. Messages written by Util are read back intact, and
 * MessageHandler.validateReply turns each unsuccessful performative into its own exception. Other
 * tests check ModelDescription equality, XmlHandler's charset and file handling, and
 * PeerStateHandler's transitions. Servers answer over real sockets, either on the fixed port 47190
 * or on port 0 with the chosen port read from getPort. The tests then check that replies longer
 * than the client's buffer arrive whole, that a server with no free pooled worker still answers,
 * and that clients and the parser release their descriptors.
 */
package uk.ac.ic.doc.automed.p2p;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import uk.ac.ic.doc.automed.p2p.communication.AbstractRequestListener;
import uk.ac.ic.doc.automed.p2p.communication.AbstractServer;
import uk.ac.ic.doc.automed.p2p.communication.TCPClient;
import uk.ac.ic.doc.automed.p2p.communication.UDPClient;
import uk.ac.ic.doc.automed.p2p.directory.ModelDescription;
import uk.ac.ic.doc.automed.p2p.gui.PeerApplication;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.state.PeerStateHandler;
import uk.ac.ic.doc.automed.p2p.state.StateChangedException;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.p2p.util.XmlHandler;

/**
 * The rules the peers' messages rest on: reading back what was written, the kinds of unsuccessful
 * reply, the peer's states, and replies longer than the read buffer.
 */
class P2PMessagesTest {

	@Test
	void messageReadBackFromDatagramBuffer() throws Exception {
		// The content is built from raw maps and lists, including an empty string and an empty
		// list, which must compare equal after the round trip.
		Map row = new HashMap();
		row.put("name", "uni_s1");
		row.put("rows", Arrays.asList(Arrays.asList("a", ""), new ArrayList()));
		Map content = new HashMap();
		content.put("result", Arrays.asList(row, "text"));
		byte[] bytes = Util.getMessageBytes("tell", "schema_list", content);
		// The bytes are padded with zeros to 1024, as in a datagram buffer, and the padding must
		// not disturb reading the message.
		AbstractMessage m = Util.getMessageFromBytes(Arrays.copyOf(bytes, 1024));
		assertEquals("tell", m.getPerformative());
		assertEquals("schema_list", m.getContext());
		assertEquals(content, m.getContent());
	}

	@Test
	void unsuccessfulRepliesByPerformative() throws Exception {
		MessageHandler handler = new MessageHandler(null);
		Map description = new HashMap();
		description.put("description", "no such schema");
		// A fail reply gives FailReplyException carrying the description from the content.
		FailReplyException fail = assertThrows(FailReplyException.class,
				() -> handler.validateReply(Util.getMessage("fail", "schema", description), "tell"));
		assertEquals("no such schema", fail.getDescription());
		// An error reply gives ErrorReplyException, and any other performative than the expected
		// one, or a null reply, gives IllegalReplyException; a matching tell passes.
		assertThrows(ErrorReplyException.class, () -> handler.validateReply(Util.getMessage("error", "schema", description), "tell"));
		assertThrows(IllegalReplyException.class, () -> handler.validateReply(Util.getMessage("confirm", "schema", description), "tell"));
		handler.validateReply(Util.getMessage("tell", "schema", description), "tell");
		assertThrows(IllegalReplyException.class, () -> handler.validateReply(null, "tell"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A broker_all request with empty content is answered with an error message written to the
		// stream.
		new BrokerRequestReceiver(Util.getMessage("broker_all", "query", new HashMap())).handleRequest(out);
		assertEquals("error", Util.getMessageFromBytes(out.toByteArray()).getPerformative());
	}

	@Test
	void modelsOfDifferentNamesDiffer() {
		// "Aa" and "BB" have the same hash code
		assertNotEquals(new ModelDescription("Aa", "", ""), new ModelDescription("BB", "", ""));
		// Equality depends only on the first argument; a different second argument still compares
		// equal.
		assertEquals(new ModelDescription("Aa", "", ""), new ModelDescription("Aa", "x", ""));
	}

	@Test
	void textInTheDefaultCharsetParsed() {
		// getBytes encodes in the default charset, so the parser must decode the stream in that
		// same charset for the accented text to survive.
		byte[] bytes = "<a>\u00e9t\u00e9</a>".getBytes();
		assertEquals("\u00e9t\u00e9", XmlHandler.parseInputStream(new ByteArrayInputStream(bytes)).getDocumentElement().getTextContent());
	}

	@Test
	void peerJoinsOnlyAfterStandingAlone() throws Exception {
		PeerStateHandler states = new PeerStateHandler();
		// A fresh handler refuses a direct move to JOINED_LOCAL, but accepts it after STAND_ALONE.
		assertThrows(StateChangedException.class, () -> states.changePeerState(PeerStateHandler.STATE_JOINED_LOCAL));
		states.changePeerState(PeerStateHandler.STATE_STAND_ALONE);
		states.changePeerState(PeerStateHandler.STATE_JOINED_LOCAL);
		assertEquals(PeerStateHandler.STATE_JOINED_LOCAL, states.getPeerState());
	}

	@Test
	void replyLongerThanReadBufferReadWhole() throws Exception {
		// The reply is 5000 bytes and the client buffer is 512, so the client must read several
		// times and join the pieces.
		byte[] reply = new byte[5000];
		Arrays.fill(reply, (byte) 'x');
		AbstractServer server = new AbstractServer(new AbstractRequestListener() {
			public void handleRequest(AbstractMessage m, java.io.OutputStream out) throws java.io.IOException {
				out.write(reply);
			}
		}, 0, 2, 47190, 1000);
		server.init();
		List<byte[]> got = new ArrayList<byte[]>();
		TCPClient client = new TCPClient("127.0.0.1", 47190, new AbstractRequestListener() {
			public void handleRequest(byte[] data) {
				got.add(data);
			}
		}, 512);
		client.setDataToSend(Util.getMessageBytes("ask", "schema_list", new HashMap()));
		client.runAction();
		// The reply must be complete by the time runAction returns, delivered in one callback.
		assertArrayEquals(reply, got.get(0));
	}

	/** A started server, with the given number of pooled workers, that answers each message with 'x' */
	static AbstractServer answeringX(int workers) throws Exception {
		// Every request is answered with the single byte 'x'.
		AbstractServer server = new AbstractServer(new AbstractRequestListener() {
			public void handleRequest(AbstractMessage m, java.io.OutputStream out) throws java.io.IOException {
				out.write('x');
			}
		}, 0, workers, 0, 1000);
		server.init();
		return server;
	}

	@Test
	void connectionServedWhenNoWorkerIsFree() throws Exception {
		AbstractServer server = answeringX(0);
		try (java.net.Socket socket = new java.net.Socket("127.0.0.1", server.getPort())) {
			// The timeout makes a connection that is never served fail the test instead of
			// blocking.
			socket.setSoTimeout(5000);
			socket.getOutputStream().write(Util.getMessageBytes("ask", "schema_list", new HashMap()));
			// Shutting down output marks the end of the message so the server can read it whole.
			socket.shutdownOutput();
			assertEquals('x', socket.getInputStream().read());
		}
	}

	/** Open file descriptors of this process, those of the given file if one is given */
	static int descriptors(File file) throws Exception {
		int n = 0;
		// Counts the entries of /proc/self/fd, which exists only on Linux; with a file given, it
		// counts only the entries that resolve to it.
		for (File fd : new File("/proc/self/fd").listFiles())
			if (file == null || fd.getCanonicalFile().equals(file.getCanonicalFile()))
				n++;
		return n;
	}

	@Test
	void clientsAndParserCloseWhatTheyOpen() throws Exception {
		AbstractServer server = answeringX(2);
		TCPClient tcp = new TCPClient("127.0.0.1", server.getPort(), new AbstractRequestListener() {
			public void handleRequest(byte[] data) {
			}
		}, 512);
		tcp.setDataToSend(Util.getMessageBytes("ask", "schema_list", new HashMap()));
		// Port 9 is the discard port, so the UDP client gets no reply.
		UDPClient udp = new UDPClient("127.0.0.1", 9, null);
		File xml = File.createTempFile("p2p", ".xml");
		java.nio.file.Files.writeString(xml.toPath(), "<a/>");
		// The baseline is taken after the clients and the temporary file are set up, so only the
		// descriptors opened by the 20 rounds are measured.
		int before = descriptors(null);
		for (int i = 0; i < 20; i++) {
			tcp.runAction();
			udp.runAction();
		}
		// Up to 4 extra descriptors are tolerated; one left open per round would give 40.
		assertTrue(descriptors(null) - before < 5, "sockets left open: " + (descriptors(null) - before));
		for (int i = 0; i < 20; i++)
			XmlHandler.parseFile(xml);
		// After 20 parses, no descriptor may still refer to the file.
		assertEquals(0, descriptors(xml));
		xml.delete();
	}

	@Test
	void closeBeforeLogin() {
		// Runs only where a display is available; closing a fresh application, before any login,
		// must not throw.
		assumeFalse(GraphicsEnvironment.isHeadless());
		new PeerApplication(null, false).close();
	}
}
