package uk.ac.ic.doc.automed.p2p.communication;

import java.io.IOException;
import java.io.OutputStream;

import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.util.Logger;

/**
 * Implements a simple server for exchanging communication from an
 * AbstractPeer.
 * 
 */
public class AbstractServer extends AbstractDaemon {
    
    /** The RequestListener to pass the message to. */
    private RequestListener requestListener;
    
    /** The timeout to be used by the server. */
    private int timeout;
    
    /** The number of worker threads to be used by the server. */
    private int workers;
    
    /** The port at which the server should be listening to. */
    private int desiredPort;
    
    /** The buffer size to be used by workers to read in from sockets. */
    private int bufferSize;
    
    /**
     * Creates a server pre-configured.
     * 
     * @param handler the RequestListener to pass the message to.
     */
    public AbstractServer(RequestListener handler) throws IOException {
        // Defaults: timeout 0 (no read timeout), 10 pooled workers, port 0 (system-chosen) and
        // buffer size 1000 bytes.
        this(handler, 0, 10, 0, 1000);
    }
    
    /**
     * Creates a server fully configured.
     * 
     * @param handler the RequestListener to pass the message to.
     */
    public AbstractServer(RequestListener handler, int timeout, 
            int workers, int port, int bufferSize) throws IOException {
        this.requestListener = handler;
        this.timeout = timeout;
        this.workers = workers;
        Logger.debug("Setting desired port to "+port);
        this.desiredPort = port;
        this.bufferSize = bufferSize;
    }

    //** @see AbstractDaemon#getTimeOut(). */
    public int getTimeOut() {
        return timeout;
    }

    //** @see AbstractDaemon#getWorkersNumber(). */
    public int getWorkersNumber() {
        return workers;
    }

    //** @see AbstractDaemon#getDesiredPort(). */
    public int getDesiredPort() {
        return desiredPort;
    }

    //** @see AbstractDaemon#getBufferSize(). */
    public int getBufferSize() {
        return bufferSize;
    }

    //** @see AbstractDaemon#replyToMessage(). */
    public void replyToMessage(AbstractMessage msg, OutputStream out) throws IOException {
        // Without a listener the message is read and dropped, and the socket is closed with no
        // reply.
        if (requestListener != null) {
            requestListener.handleRequest(msg, out);
        } else {
            Logger.warn("No request listener is set for server");
        }
    }
}
