package uk.ac.ic.doc.automed.p2p.communication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.util.thread.Threadable;

/**
 * Serves one UDP request per runAction call: it binds the port (the first time), waits for a single datagram,
 * passes it to the listener and sends back any reply.
 */
public class UDPServer implements Threadable {
    private int _serverPort;
    /** Bound once and kept, so that datagrams arriving between runs wait in it. */
    private DatagramSocket serverSocket;
    private RequestListener _handler;

    public UDPServer( int serverPort, RequestListener handler )
    {
        _serverPort = serverPort;
        _handler = handler;
    }

    /* (non-Javadoc)
     * @see uk.ac.ic.doc.automed.util.thread.Threadable#runAction()
     */
    public void runAction() throws AutoMedException {
        try {
            // The socket is bound on the first call and kept open for the next ones.
            if ( serverSocket == null ) serverSocket = new DatagramSocket( _serverPort );
            // Datagrams longer than 1024 bytes are cut to this buffer size by receive.
            byte[] receiveData = new byte[ Constants.PACKET_SIZE ];

            DatagramPacket receivePacket = new DatagramPacket( receiveData, receiveData.length );
            serverSocket.receive( receivePacket );

            byte[] data = java.util.Arrays.copyOf( receivePacket.getData(), receivePacket.getLength() );

            byte[] response = _handler.handleUDPRequest( receivePacket.getAddress(), receivePacket.getPort(), data );

            if ( response != null ) {
                // The reply goes to the sender's address and port, but from a separate socket on a
                // system-chosen port, not from serverSocket.
                sendUDPRequest( receivePacket.getAddress(), receivePacket.getPort(), response );
            }
        } catch ( SocketException e ) {
            e.printStackTrace();
            throw new CommunicationException( "Error creating UDP socket on server", e );
        } catch ( IOException e ) {
            e.printStackTrace();
            throw new CommunicationException( "Error executing UDP socket on server", e );
        }
    }

    /* (non-Javadoc)
     * @see uk.ac.ic.doc.automed.util.thread.Threadable#handleAction()
     */
    public void handleAction() {
        System.out.println( "Error in running thread " + getClass() );
    }

    /**
     * Sends one datagram from a system-chosen local port, opening a new socket for each call.
     */
    public static void sendUDPRequest( InetAddress ipAddress, int port, byte[] data ) throws CommunicationException {
        DatagramSocket clientSocket;
        try {
            clientSocket = new DatagramSocket();
            DatagramPacket sendPacket = new DatagramPacket( data, data.length, ipAddress, port );
            clientSocket.send( sendPacket );

            clientSocket.close();
        } catch ( SocketException e ) {
            e.printStackTrace();
            throw new CommunicationException( "Error creating UDP socket on server", e );
        } catch ( IOException e ) {
            e.printStackTrace();
            throw new CommunicationException( "Error executing UDP socket on server", e );
        }
    }

    /*
     *
     * It retrieves info about given ipAddress/host.
     *
     */
    public static InetAddress getIPAddress( String host ) throws CommunicationException {
        InetAddress ipAddress = null;
        try {
            ipAddress = InetAddress.getByName( host );
        } catch ( UnknownHostException e ) {
            throw new CommunicationException( "Error in resolving the IP address for host " + host, e );
        }
        return ipAddress;
    }

}
