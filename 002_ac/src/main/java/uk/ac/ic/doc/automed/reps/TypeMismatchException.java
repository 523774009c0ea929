package uk.ac.ic.doc.automed.reps;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Thrown when the values given for a schema object do not fit the schemes of its construct.
 */
public class TypeMismatchException extends AutoMedException {

	public TypeMismatchException(String message) {
		super(message);
	}
}
