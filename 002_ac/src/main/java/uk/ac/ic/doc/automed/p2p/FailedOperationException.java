/*
 * Checked exception for an operation that did not succeed, built from a message, a root cause,
 * both or neither, with no extra state.
 */
package uk.ac.ic.doc.automed.p2p;

public class FailedOperationException extends Exception {

    public FailedOperationException() {
        super();
    }

    public FailedOperationException(String message) {
        super(message);
    }

    public FailedOperationException(Throwable rootCause) {
        super(rootCause);
    }

    public FailedOperationException(String message, Throwable rootCause) {
        super(message, rootCause);
    }

}
