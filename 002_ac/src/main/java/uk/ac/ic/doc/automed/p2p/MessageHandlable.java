/*
 * Callback contract for handlers that act on a map of request values.
 */
package uk.ac.ic.doc.automed.p2p;

import java.util.Map;

import uk.ac.ic.doc.automed.AutoMedException;

public interface MessageHandlable {
    public void handleMessage(Map message) throws AutoMedException;
}
