package uk.ac.evmerel.dcs.automed.xml.wrappers;

import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * The factory of the SAX wrappers of XML documents: their XMLDSS schema is built while a SAX
 * parser reads the document (XMLDSSSAX).
 */
public class SAXWrapperFactory extends XMLWrapperFactory {

	protected XMLWrapper newXMLWrapper(Schema s, AccessMethod accessMethod) throws Exception {
		return new SAXWrapper(s, accessMethod, this);
	}
}
