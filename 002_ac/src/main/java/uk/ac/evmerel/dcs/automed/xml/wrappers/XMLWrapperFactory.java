package uk.ac.evmerel.dcs.automed.xml.wrappers;

import uk.ac.evmerel.dcs.automed.xml.XMLConstants;
import uk.ac.evmerel.dcs.automed.xml.XMLModel;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory;

/**
 * What the factories of the XML wrappers share: their schemas are XMLDSS schemas of the xml
 * model (XMLModel), which is defined the first time it is asked for.
 */
public abstract class XMLWrapperFactory extends AutoMedWrapperFactory {

	protected XMLWrapperFactory() {
		setModelBaseName(XMLConstants.model);
	}

	/**
	 * Returns the xml model, defining it first if it is not stored yet
	 */
	public Model getAutoMedModel() {
		new XMLModel();
		try {
			return Model.getModel(XMLConstants.model);
		} catch (NotFoundException e) {
			throw new InconsistentException("Cannot read the model " + XMLConstants.model, e);
		}
	}
}
