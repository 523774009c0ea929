package uk.ac.ic.doc.automed.p2p.communication;

/**
 * Class that holds constants to be used throughout the communication.
 *
 */
public class Constants {
    
    /** The size of the packet to send. */
    public static final int PACKET_SIZE = 1024;

    /**
     * Private constructor to prevent instantiation.
     */
    private Constants() {}
}
