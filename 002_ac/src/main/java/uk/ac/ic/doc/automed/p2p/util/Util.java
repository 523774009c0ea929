package uk.ac.ic.doc.automed.p2p.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

import uk.ac.ic.doc.automed.p2p.AutoMedPeer;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.MalformedMessageException;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.MessageFactory;
import uk.ac.ic.doc.automed.p2p.protocol.P2PConstants;

/**
 * Builds, writes and reads the XML messages of the peers and the directory, and reads the lines of
 * their settings files.
 */
public class Util {

	private static long requestCount = 0;

	/**
	 * Returns a message from this peer (or the directory, in a process with no peer) to any
	 * receiver, with a new request id
	 */
	public static AbstractMessage getMessage(String performative, String context, Map content) {
		AutoMedPeer peer = AutoMedPeer.getAutoMedPeer();
		String sender = peer == null ? "directory" : peer.getName();
		try {
			return new AbstractMessage(performative, sender + "_" + System.currentTimeMillis() + "_" + nextCount(),
					sender, P2PConstants.ANY, context, content);
		} catch (MalformedMessageException e) {
			throw new IllegalArgumentException("A message needs a performative, context and content", e);
		}
	}

	private static synchronized long nextCount() {
		return ++requestCount;
	}

	public static AbstractMessage getAdvertiseRequest(String context, Map content) {
		return getMessage(P2PConstants.ADVERTISE, context, content);
	}

	public static AbstractMessage getAskRequest(String context, Map content) {
		return getMessage(P2PConstants.ASK, context, content);
	}

	/**
	 * Returns the XML bytes of a new message
	 */
	public static byte[] getMessageBytes(String performative, String context, Map content) {
		return getXMLDocumentString(getMessage(performative, context, content).getXMLDocument())
				.getBytes(StandardCharsets.UTF_8);
	}

	public static String getXMLDocumentString(Document d) {
		return XmlHandler.asString(d);
	}

	/**
	 * Reads a message to the end of the stream; null when it is not one
	 */
	public static AbstractMessage getMessageFromInput(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		try {
			return getMessageFromBytes(bytes.toByteArray());
		} catch (MalformedMessageException e) {
			Logger.error(e);
			return null;
		}
	}

	/**
	 * Reads a message from its bytes, ignoring the zero bytes that fill a datagram's buffer
	 */
	public static AbstractMessage getMessageFromBytes(byte[] data) throws MalformedMessageException {
		int length = data.length;
		while (length > 0 && data[length - 1] == 0)
			length--;
		Document d = length == 0 ? null : XmlHandler.parseString(new String(data, 0, length, StandardCharsets.UTF_8));
		if (d == null)
			throw new MalformedMessageException("Not an XML message");
		return MessageFactory.newInstance().buildMessage(d);
	}

	public static Object getNotNullObject(Map content, String key) throws MalformedMessageException {
		Object value = content.get(key);
		if (value == null)
			throw new MalformedMessageException("The message has no " + key);
		return value;
	}

	public static String getNotNullString(Map content, String key) throws MalformedMessageException {
		return getNotNullObject(content, key).toString();
	}

	/**
	 * Writes an error reply to a request
	 */
	public static void outputErrorMessage(AbstractMessage request, String description, OutputStream out)
			throws IOException {
		Map content = new HashMap();
		content.put(P2PConstants.DESCRIPTION, description);
		getMessage(P2PConstants.ERROR, request.getContext(), content).serialise(out);
	}

	/**
	 * Returns the lines of a text file, none when it cannot be read
	 */
	public static Object[] parseFile(String fileName) {
		try {
			return Files.readAllLines(Paths.get(fileName)).toArray();
		} catch (IOException e) {
			Logger.warn("Cannot read " + fileName);
			return new Object[0];
		}
	}
}
