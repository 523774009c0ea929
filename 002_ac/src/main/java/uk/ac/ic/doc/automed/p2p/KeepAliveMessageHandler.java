/*
 * Turns a keep-alive request into an advertise message and queues it on the UDP client that came
 * with the request. handleMessage reads the peer name, host, client and ack flag from the map. It
 * packs the name and host as metadata under the keep-alive option and hands the bytes to the
 * client. getType gives the key MessageHandler registers this handler under.
 */
package uk.ac.ic.doc.automed.p2p;

import java.util.HashMap;
import java.util.Map;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.communication.UDPClient;
import uk.ac.ic.doc.automed.p2p.util.Util;

public class KeepAliveMessageHandler implements MessageHandlable {

    
    public KeepAliveMessageHandler(){
        super();
    }
    /**
     * @see uk.ac.ic.doc.automed.p2p.MessageHandlable#handleMessage(java.util.Map)
     */
    public void handleMessage(Map data) throws AutoMedException {
        String name = (String) data.get("peerName");
        String host = (String) data.get("peerHost");
        UDPClient client = (UDPClient) data.get("client");
        // The map must hold a Boolean under ackExpected; if the entry is missing, unboxing it
        // throws a NullPointerException.
        boolean ackExpected = ((Boolean) data.get("ackExpected")).booleanValue();
        
        Map metaData = new HashMap();
        
        metaData.put("peer_name", name);
        metaData.put("peer_host", host);
        
        byte[] bytes = Util.getMessageBytes("advertise",
                                           Constants.OPT_KEEP_ALIVE,
                                           metaData);
        client.setDataToSend(bytes, ackExpected);
        
    }
    
    /**
     * @return The type of the handler
     */
    public static String getType(){
        return Constants.OPT_KEEP_ALIVE;
    }

}
