package uk.ac.ic.doc.automed.p2p.communication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;

/**
 * Implements a simple client connection through TCP protocol.
 *
 */
public class TCPClient extends AbstractClient {
    
    /** The read buffer size. */
    private int _readBufferSize;
    
    /**
     * Creates a client to connect to the given host and port.
     *
     * @param serverHostName the host name of the server.
     * @param serverPort the port of the server represented by this client.
     * @param handler the request listener to pass request to.
     * @param readBufferSize the read buffer size to be used.
     */
    public TCPClient(String serverHostName, int serverPort, 
            RequestListener handler, int readBufferSize) {
        // Starts with no data, so runAction does nothing until setDataToSend is called.
        super(serverHostName, serverPort, handler);
        _readBufferSize = readBufferSize;
    }	
    
    /**
     * Sends an advert to the address and port given.
     * 
     * @param message the message to send through the socket.
     * @param address the address of the other peer.
     * @param port the port of the other peer.
     * @return the reply.
     */
    public static InputStream getReplyForRequest(AbstractMessage message, 
            InetAddress address, int port) 
            throws IOException {
        Socket socket = new Socket(address, port);
        message.serialise(new PrintStream(socket.getOutputStream()));
        // Half-closing the output tells the server the request is complete, while the socket stays
        // open to read the reply.
        socket.shutdownOutput();
        return new BufferedInputStream(socket.getInputStream());
    }
    
    /**
     * @see uk.ac.ic.doc.automed.util.thread.Threadable#runAction()
     */
    public void runAction() throws AutoMedException {
        try {
            // With no data set, no connection is made.
            if (dataToSend != null) {
                try (Socket socket = new Socket(serverHostName, serverPort)) {
                    new PrintStream(socket.getOutputStream()).write(dataToSend);
                    socket.shutdownOutput();
                    InputStream in = new BufferedInputStream(socket.getInputStream());
                    // The reply is read whole, _readBufferSize bytes at a time.
                    byte[] data = readBytes(in, _readBufferSize);
                    
                    // An empty reply is never passed to the handler.
                    if ((data != null) && (data.length > 0)) handler.handleRequest(data);
                }
            }
        } catch(IOException e) {
            throw new CommunicationException("Error running TCP socket on client", e);
        }
    }
    
    //** @see uk.ac.ic.doc.automed.p2p.communication.AbstractClient#handleAction() */
    public void handleAction() {
        System.out.println("Error in running thread " + this.getClass());
    }
    
    /**
     * Reads until end of stream, size bytes at a time, and returns only the bytes read.
     */
    private static byte[] readBytes(InputStream in, int size) throws IOException {
        byte[] buffer = new byte[size];
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        int bytesRead = 0;
        // keep reading until the stream ends
        while ((bytesRead = in.read(buffer, 0, size)) != -1)
            bytes.write(buffer, 0, bytesRead);
        return bytes.toByteArray();
    }
}
