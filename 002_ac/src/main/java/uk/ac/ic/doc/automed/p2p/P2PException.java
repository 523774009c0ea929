/*
 * General checked exception for peer-to-peer operations, offering the four standard Exception
 * constructors and no extra state.
 */
package uk.ac.ic.doc.automed.p2p;

public class P2PException extends Exception {

    public P2PException() {
        super();
    }

    public P2PException(String message) {
        super(message);
    }

    public P2PException(Throwable rootCause) {
        super(rootCause);
    }

    public P2PException(String message, Throwable rootCause) {
        super(message, rootCause);
    }

}
