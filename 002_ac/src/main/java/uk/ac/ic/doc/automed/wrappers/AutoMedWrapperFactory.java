package uk.ac.ic.doc.automed.wrappers;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Protocol;

/**
 * Makes the wrappers of one kind of data source, and the AutoMed model that their schemas are in.
 * The features are bits that choose which parts of a data source are wrapped.
 */
public abstract class AutoMedWrapperFactory {

	private int features = 0;
	private String modelBaseName;

	/**
	 * Puts the given feature bits in use, beside those already in use
	 */
	public void setFeatures(int features) throws IntegrityException {
		this.features |= features;
	}

	public boolean isFeatureInUse(int feature) {
		return (features & feature) == feature;
	}

	public int getFeatures() {
		return features;
	}

	/**
	 * Returns the start of the names of the models this factory makes, as sql for sql_22
	 */
	public String getModelBaseName() {
		return modelBaseName;
	}

	public void setModelBaseName(String modelBaseName) {
		this.modelBaseName = modelBaseName;
	}

	/**
	 * Returns the model of the schemas this factory's wrappers make
	 */
	public abstract Model getAutoMedModel();

	/**
	 * Wraps a data source that is not an SQL database reached by JDBC: makes its wrapper, and
	 * stores its source schema with the access method. AutoMedWrapper.selectNewAutoMedWrapper asks
	 * this first; null, as here, leaves the source to AutoMedWrapper's JDBC wrapping.
	 */
	protected AutoMedWrapper newAutoMedWrapper(String user, String password, Protocol protocol, String driver,
			String url, String sourceSchemaName) throws AutoMedException {
		return null;
	}

	/**
	 * Stores the structure of the source that the wrapper reaches in the wrapper's source schema;
	 * the JDBC wrappers read it themselves, so this does nothing
	 */
	protected void populateSchema(AutoMedWrapper wrapper) throws DataSourceException {
	}
}
