package uk.ac.evmerel.dcs.automed.xml.wrappers;

import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * The factory of the DOM wrappers of XML documents, which read the whole document into a DOM
 * tree (DOMWrapper).
 */
public class DOMWrapperFactory extends XMLWrapperFactory {

	protected XMLWrapper newXMLWrapper(Schema s, AccessMethod accessMethod) throws Exception {
		return new DOMWrapper(s, accessMethod);
	}
}
