package uk.ac.ic.doc.automed.p2p;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import uk.ac.ic.doc.automed.p2p.communication.AbstractRequestListener;
import uk.ac.ic.doc.automed.p2p.communication.AbstractServer;
import uk.ac.ic.doc.automed.p2p.communication.TCPClient;
import uk.ac.ic.doc.automed.p2p.gui.PeerApplication;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.state.PeerStateHandler;
import uk.ac.ic.doc.automed.p2p.state.StateChangedException;
import uk.ac.ic.doc.automed.p2p.util.Util;

/**
 * The rules the peers' messages rest on: reading back what was written, the kinds of unsuccessful
 * reply, the peer's states, and replies longer than the read buffer.
 */
class P2PMessagesTest {

	@Test
	void messageReadBackFromDatagramBuffer() throws Exception {
		Map row = new HashMap();
		row.put("name", "uni_s1");
		row.put("rows", Arrays.asList(Arrays.asList("a", ""), new ArrayList()));
		Map content = new HashMap();
		content.put("result", Arrays.asList(row, "text"));
		byte[] bytes = Util.getMessageBytes("tell", "schema_list", content);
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
		FailReplyException fail = assertThrows(FailReplyException.class,
				() -> handler.validateReply(Util.getMessage("fail", "schema", description), "tell"));
		assertEquals("no such schema", fail.getDescription());
		assertThrows(ErrorReplyException.class, () -> handler.validateReply(Util.getMessage("error", "schema", description), "tell"));
		assertThrows(IllegalReplyException.class, () -> handler.validateReply(Util.getMessage("confirm", "schema", description), "tell"));
		handler.validateReply(Util.getMessage("tell", "schema", description), "tell");
	}

	@Test
	void peerJoinsOnlyAfterStandingAlone() throws Exception {
		PeerStateHandler states = new PeerStateHandler();
		assertThrows(StateChangedException.class, () -> states.changePeerState(PeerStateHandler.STATE_JOINED_LOCAL));
		states.changePeerState(PeerStateHandler.STATE_STAND_ALONE);
		states.changePeerState(PeerStateHandler.STATE_JOINED_LOCAL);
		assertEquals(PeerStateHandler.STATE_JOINED_LOCAL, states.getPeerState());
	}

	@Test
	void replyLongerThanReadBufferReadWhole() throws Exception {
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
		assertArrayEquals(reply, got.get(0));
	}

	@Test
	void closeBeforeLogin() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		new PeerApplication(null, false).close();
	}
}
