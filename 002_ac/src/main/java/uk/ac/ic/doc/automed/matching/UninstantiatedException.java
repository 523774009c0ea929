package uk.ac.ic.doc.automed.matching;

/**
 * An element, or a module's result, that holds no values to work on.
 */
public class UninstantiatedException extends Exception {

	public UninstantiatedException(String message) {
		super(message);
	}
}
