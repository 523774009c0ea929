/*
 * Protocol and option name strings; the keep-alive option doubles as its handler's key in
 * MessageHandler's registry.
 */
package uk.ac.ic.doc.automed.p2p;

public class Constants {
    public static final String PROT_TCP = "tcp";
    public static final String PROT_UDP = "udp";
    public static final String OPT_KEEP_ALIVE = "keep_alive";
    public static final String OPT_UNREGISTER = "unregister_client";
    public static final String OPT_UPDATE_DATA = "update_data";

}
