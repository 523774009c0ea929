package uk.ac.ic.doc.automed.wrappers;

import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.reps.Model;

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

	// Added for the wrappers of sources other than JDBC databases

	/**
	 * Stores the structure of the source that the wrapper reaches in the wrapper's source schema;
	 * the JDBC wrappers read it themselves, so this does nothing
	 */
	protected void populateSchema(AutoMedWrapper wrapper) throws DataSourceException {
	}
}
