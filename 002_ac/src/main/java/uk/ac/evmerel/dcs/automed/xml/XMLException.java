package uk.ac.evmerel.dcs.automed.xml;

/**
 * Thrown when an XML document, its XMLDSS schema or a query on it cannot be handled.
 */
public class XMLException extends Exception {

	public XMLException(String message) {
		super(message);
	}

	public XMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
