/*
 * Builds an "unregister_peer" advertise message from the peer name and host found in the data map.
 * It queues the message on the UDPClient supplied in that map, with the ackExpected flag deciding
 * whether the client waits for a reply.
 */
package uk.ac.ic.doc.automed.p2p;

import java.util.HashMap;
import java.util.Map;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.communication.UDPClient;
import uk.ac.ic.doc.automed.p2p.util.Util;

/**
 * Unregister peer message handler.
 */
public class UnregisterPeerMessageHandler implements MessageHandlable {

    /**
     * Handle message
     */
    public void handleMessage(Map data) throws AutoMedException {
        String peerName = (String)data.get("peerName");
        String peerHost = (String)data.get("peerHost");
        UDPClient client = (UDPClient)data.get("client");
        // A missing "ackExpected" entry makes this unboxing throw a NullPointerException.
        boolean ackExpected = ((Boolean)data.get("ackExpected")).booleanValue();
        
        Map registerInfo = new HashMap();
        // The message content uses the keys peer_name and peer_host, not the map's own keys.
        registerInfo.put("peer_name", peerName);
        registerInfo.put("peer_host", peerHost);
        client.setDataToSend(Util.getMessageBytes("advertise", "unregister_peer", registerInfo), ackExpected);
    }
    
    /**
     * Returns the type of this message handler
     */
    public static String getType() {
        return "unregister_client";
    }

}
