package uk.ac.ic.doc.automed.p2p.communication;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;

/**
 * Abstract class to simplify implementation of clients.
 * If an implementation of RequestListener does not implement a particular method
 * not overriding it allows correct compilation of the code.
 */
public abstract class AbstractRequestListener implements RequestListener {
    
    /**
     * Handle request
     */
    public void handleRequest(AbstractMessage abstractMessage, OutputStream out) throws IOException {}
    
    /**
     * Handle request
     */
    public void handleRequest(byte[] data) throws CommunicationException {}
    
    /**
     * Handle UDP request
     */
    public byte[] handleUDPRequest(byte[] data) throws CommunicationException { return null; }
    
    /**
     * Handle UDP request
     */
    public byte[] handleUDPRequest(String host, int port, byte[] data) throws CommunicationException { return null; }
    
    /**
     * Handle UDP request
     */
    public byte[] handleUDPRequest(InetAddress host, int port, byte[] data) throws CommunicationException { return null; }
}
