package uk.ac.ic.doc.automed.p2p.state;

/**
 * Told by a PeerStateHandler each time the peer's state changes.
 */
public interface StateChangedListener {

	void performStateAction(int newState);
}
