package uk.ac.ic.doc.automed;

/**
 * Thrown when the template transformation repository holds no record asked for.
 */
public class TemplateTransformationRepositoryException extends AutoMedException {

	public TemplateTransformationRepositoryException(String message) {
		super(message);
	}

	public TemplateTransformationRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
