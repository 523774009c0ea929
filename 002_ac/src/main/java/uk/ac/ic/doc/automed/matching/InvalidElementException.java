package uk.ac.ic.doc.automed.matching;

/**
 * A schema object that cannot be made a schema element, as one of a data type not known.
 */
public class InvalidElementException extends Exception {

	public InvalidElementException(String message) {
		super(message);
	}
}
