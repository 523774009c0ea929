package uk.ac.ic.doc.automed;

/**
 * Thrown when a repository cannot be queried.
 */
public class RepositoryAccessException extends AutoMedException {

	public RepositoryAccessException(String message) {
		super(message);
	}

	public RepositoryAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
