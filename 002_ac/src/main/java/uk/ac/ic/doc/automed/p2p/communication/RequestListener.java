package uk.ac.ic.doc.automed.p2p.communication;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;

/**
 * Interface for something that listens for requests. When a request is received
 * the handler answers.
 */
public interface RequestListener {
    
    /**
     * Handle a TCP request by writing the reply in the output stream
     * 
     * @param abstractMessage
     *      An abstract message.
     * @param out
     *      The output stream to use to send the reply.
     */
    void handleRequest(AbstractMessage abstractMessage, OutputStream out)
            throws IOException;
    
    /**
     * Handle a TCP request.
     * 
     * @param data
     *      Data to be handled.
     */
    void handleRequest(byte[] data) throws CommunicationException;
    
    /**
     * Handles an UDP request (the client does not know the port/address to reply to).
     * 
     * @param data
     *      The data received from the UDP server.
     */
    byte[] handleUDPRequest(byte[] data) throws CommunicationException;
    
    /**
     * Handles an UDP request (the client does not know the port to use to reply).
     * 
     * @param host
     *      The host of the server sending this data.
     * @param port
     *      The port of the server sending the data. 
     * @param data
     *      The data received from the UDP server.
     */
    byte[] handleUDPRequest(String host, int port, byte[] data) throws CommunicationException;
    
    /**
     * Handles an UDP request (the client does not know the port to use to reply).
     * 
     * @param host
     *      The address of the server sending this data.
     * @param port
     *      The port of the server sending the data. 
     * @param data
     *      The data received from the UDP server.
     */
    byte[] handleUDPRequest(InetAddress host, int port, byte[] data) throws CommunicationException;
}
