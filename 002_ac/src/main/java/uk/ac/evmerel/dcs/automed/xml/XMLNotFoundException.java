package uk.ac.evmerel.dcs.automed.xml;

/**
 * Thrown when an element, a UID or a document that an XML wrapper needs is not there.
 */
public class XMLNotFoundException extends XMLException {

	public XMLNotFoundException(String message) {
		super(message);
	}
}
