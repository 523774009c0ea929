package uk.ac.ic.doc.automed.util.thread;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * An action that a TimedThread runs at each period.
 */
public interface Threadable {

	/**
	 * Runs the action once
	 */
	void runAction() throws AutoMedException;

	/**
	 * Called when runAction has thrown
	 */
	void handleAction();
}
