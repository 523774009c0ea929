package uk.ac.ic.doc.automed.p2p.communication;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.util.thread.Threadable;

/**
 * Generic interface to a client.
 */
public abstract class AbstractClient implements Threadable {
    
    /** The host name running the server. */
    protected String serverHostName;
    
    /** The port at which the server is running. */
    protected int serverPort;
    
    /** The request listener to pass request to when a reply is received. */
    protected RequestListener handler;
    
    /** The data to be sent to the server. */
    protected byte[] dataToSend;
    
    /** Is the acknowledgement of message expected. */
    protected boolean ackExpected;
    
    /**
     * Creates an abstract client and sets its fields.
     *
     * @param serverHostName the host of the server we're connecting to.
     * @param serverPort the port of the server we're connecting to.
     * @param handler the request listener to pass request to.
     */
    public AbstractClient(String serverHostName, int serverPort, RequestListener handler) {
        // No data yet. Both subclasses send nothing while dataToSend is null, so setDataToSend
        // must be called before running.
        this(serverHostName, serverPort, handler, null);
    }
    
    /**
     * Creates a abstract client an sets its fields.
     *
     * @param serverHostName the host of the server we're connecting to.
     * @param serverPort the port of the server we're connecting to.
     * @param handler the request listener to pass request to.
     * @param dataToSend the data to be sent to the server.
     */
    public AbstractClient(String serverHostName, int serverPort, RequestListener handler, byte[] dataToSend) {
        this.serverHostName = serverHostName;
        this.serverPort = serverPort;
        this.handler = handler;
        this.dataToSend = dataToSend;
        // Defaults to true. UDPClient resets it to false in its constructor.
        ackExpected = true;
    }
    
    /**
     * Sets the data to be sent to the server.
     * @param dataToSend the data to be sent to the server.
     */
    public synchronized void setDataToSend(byte[] dataToSend) {
        // Replaces any earlier data. The next runAction sends whatever is set at that moment.
        this.dataToSend = dataToSend;
    }
    
    /**
     * Implements the procedure for running a client connection.
     */
    public abstract void runAction() throws AutoMedException;
    
    /**
     * Implements what to do when an error is reported by the client thread.
     */
    public abstract void handleAction();
}
