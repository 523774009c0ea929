package uk.ac.ic.doc.automed.p2p.state;

import uk.ac.ic.doc.automed.p2p.P2PException;

/**
 * Thrown for a change of peer state that the state handler does not allow.
 */
public class StateChangedException extends P2PException {

	public StateChangedException(String message) {
		super(message);
	}
}
