package uk.ac.ic.doc.automed.p2p.communication;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import uk.ac.ic.doc.automed.STR;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;

/**
 * A class representing a peer. This class represents the
 * API of the comunication layer.
 * A peer runs a server, which offers the service to exchange data with a client,
 * and sends requests to other peers through TCP.
 */
public class AbstractPeer {
    private AbstractServer server;
    private AbstractClient client;

    /**
     * Creates a peer, which just means starting a server
     * (so that it's possible to exchange data with a client)
     * 
     * @param handler   The handler used by the server to delegate a client
     *                  task
     * @throws IOException  Error while creating the server
     */
    public AbstractPeer(RequestListener handler) throws IOException {
        // Uses the AbstractServer defaults and starts listening at once, so getPort is valid as
        // soon as construction returns.
        server = new AbstractServer(handler);
        server.init();
    }
    
    /**
     * Returns the reply for a specified request to another peer.
     * 
     * @param request The message to be sent.
     * @param address The address of the other peer.
     * @param port The port of the other peer to connect to.
     * @return an input stream containing the reply.
     */
    public InputStream getReplyForRequest(AbstractMessage request, 
            InetAddress address, int port) throws IOException {
        if (STR.atSectionDebugLevel(3,1)) {
            System.out.println("Sent to "+address+":"+port);
            System.out.println(request);
        }
        
        // The returned stream keeps the socket open. Closing the stream closes the socket, which
        // is left to the caller.
        return TCPClient.getReplyForRequest(request, address, port);
    }
    
    /**
     * Returns the port this peer is listening to.
     *
     * @return the port this peer is listening to.  
     */
    public int getPort() {
        return server.getPort();
    }
}
