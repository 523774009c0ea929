package uk.ac.evmerel.dcs.automed.xml.wrappers;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import uk.ac.evmerel.dcs.automed.xml.XMLException;

/**
 * Validates an XML file against the XML Schema that the file names (xsi:schemaLocation or
 * xsi:noNamespaceSchemaLocation).
 */
public class XMLSchemaValidator {

	/**
	 * @throws XMLException	with the first error found, or when the file cannot be read
	 */
	public void validateSchema(String fileName) throws XMLException {
		try {
			SAXParser parser = new SAXParser();
			parser.setFeature("http://xml.org/sax/features/validation", true);
			parser.setFeature("http://apache.org/xml/features/validation/schema", true);
			parser.setErrorHandler(new DefaultHandler() {
				public void error(SAXParseException e) throws SAXException {
					throw e;
				}
			});
			parser.parse(fileName);
		} catch (Exception e) {
			throw new XMLException(fileName + " is not valid: " + e.getMessage(), e);
		}
	}
}
