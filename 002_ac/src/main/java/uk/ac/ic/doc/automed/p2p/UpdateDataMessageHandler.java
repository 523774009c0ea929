/*
 * Asks a server for its list of public schemas and stores the answer in the peer cache.
 * handleMessage queues an "ask"/"schema_list" message with empty content on the TCPClient taken
 * from the data map. Reply bytes passed to handleRequest are parsed, and the SCHEMA-type result
 * objects are handed to the peer cache. Malformed or illegal replies are rethrown as
 * CommunicationException.
 */
package uk.ac.ic.doc.automed.p2p;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.communication.AbstractRequestListener;
import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.p2p.communication.TCPClient;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.MalformedMessageException;
import uk.ac.ic.doc.automed.p2p.util.Util;

public class UpdateDataMessageHandler extends AbstractRequestListener implements MessageHandlable {
    private AutoMedPeer _peer;
    
    public UpdateDataMessageHandler(AutoMedPeer peer) {
        _peer = peer;
    }
    
    public void handleMessage(Map data) throws AutoMedException {
        String peerName = (String)data.get("peerName");
        String peerHost = (String)data.get("peerHost");
        TCPClient client = (TCPClient)data.get("client");
        boolean ackExpected = ((Boolean)data.get("ackExpected")).booleanValue();
        // The request carries no parameters, so an empty map is its content.
        client.setDataToSend(Util.getMessageBytes("ask", "schema_list", new HashMap()));
    }
    
    public void handleRequest(byte[] data) throws CommunicationException {
        try {
            AbstractMessage msg = Util.getMessageFromBytes(data);
            Map content = msg.getContent();
            // Picks only the SCHEMA-type result objects out of the reply content.
            List schemas = _peer.getMessageHandler().getAllResultObjects(content, MessageHandler.SCHEMA);
            // The whole list from this one reply is handed to the cache in a single call.
            _peer.getPeerApplication().getPeerCache().setPublicSchemas(schemas);
        } catch (MalformedMessageException e) {
            throw new CommunicationException("Invalid response received from server", e);
        } catch (IllegalReplyException e) {
            throw new CommunicationException("Invalid reply received from server", e);
        }
    }
    
    public static String getType() {
        return "update_data";
    }
}
