package uk.ac.ic.doc.automed.wrappers;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Thrown when a wrapper cannot reach or read its data source.
 */
public class DataSourceException extends AutoMedException {

	public DataSourceException(String message) {
		super(message);
	}

	public DataSourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
