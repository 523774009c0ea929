package uk.ac.ic.doc.automed.p2p.communication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Coordinates sending and receiving of data through UDP protocol.
 * If the "ackExpected" variable is set to true, the client will not finish running until a
 * reply from the other end is received.
 * 
 *
 */
public class UDPClient extends AbstractClient {
    
    /** The data sent from the UDP server. */
    private byte[] _dataReceived; 
    
    /**
     * Creates a UDP socket and sends the given data to the given server.
     *
     * @param serverHostName the host name or ip address of the server.
     * @param serverPort the port to send the packet to.
     * @param handler the request listener to pass request to.
     * @param dataToSend the data to be sent to the server.
     */
    public UDPClient(String serverHostName, int serverPort, 
            RequestListener handler, byte[] dataToSend) {
        super(serverHostName, serverPort, handler, dataToSend);
        // Sending is one-way by default. A reply is awaited only after setDataToSend(data, true).
        ackExpected = false;
    }
    
    public UDPClient(String serverHostName, int serverPort, 
            RequestListener handler) {
        this(serverHostName, serverPort, handler, null);
    }
    
    /**
     * Sets the data to be sent to the server.
     * 
     * @param data the data to be sent to the server.
     * @param ackExpected if the client expects an ack to be received
     */
    public synchronized void setDataToSend(byte[] data, boolean ackExpected) {
        // Data and ack flag are changed together under this client's lock.
        super.setDataToSend(data);
        this.ackExpected = ackExpected;
    }
    
    /**
     * Returns the data received from the server.
     * 
     * @return the data received.
     */
    public synchronized byte[] getReceivedData() {
        return _dataReceived;
    }
    
    /**
     * @see uk.ac.ic.doc.automed.util.thread.Threadable#runAction()
     */
    public void runAction() throws AutoMedException {
        // A fresh socket on a system-chosen local port is used on each run, and any reply
        // comes back to that port. It is closed however the run ends.
        try (DatagramSocket clientSocket = new DatagramSocket()) {
            
            InetAddress hostAddress = InetAddress.getByName(serverHostName);
            
            // Nothing is sent when no data is set.
            if (dataToSend != null) {
                DatagramPacket sendPacket = new DatagramPacket(dataToSend, 
                        dataToSend.length, hostAddress, serverPort);
                clientSocket.send(sendPacket);
                if (ackExpected) {
                    // buffer to store packet received, which is as large as PACKET_SIZE
                    _dataReceived = new byte[Constants.PACKET_SIZE];
                    DatagramPacket receivePacket = new DatagramPacket(_dataReceived, _dataReceived.length);
                    // Blocks with no timeout until a datagram arrives.
                    clientSocket.receive(receivePacket);
                    _dataReceived = java.util.Arrays.copyOf(receivePacket.getData(), receivePacket.getLength());
                    if (handler != null) {
                        byte[] newData = handler.handleUDPRequest(_dataReceived);
                        // A non-null answer from the handler becomes the data sent on the next
                        // run. A null answer keeps the current data.
                        if (newData != null) dataToSend = newData;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
            throw new CommunicationException("Error creating UDP socket on client", e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new CommunicationException("Error executing UDP socket on client", e);
        }
    }
    
    //** @see uk.ac.ic.doc.automed.p2p.communication.AbstractClient#handleAction() */
    public void handleAction() {
        System.out.println("Error in running thread " + this.getClass());
    }
}
