package uk.ac.ic.doc.automed.qproc;

/**
 * A query that cannot be analysed, or that the views cannot rewrite.
 */
public class QueryRewriterException extends Exception {

	public QueryRewriterException(String message) {
		super(message);
	}

	public QueryRewriterException(String message, Throwable cause) {
		super(message, cause);
	}
}
