package uk.ac.ic.doc.automed.wrappers;

/**
 * A string value, or the name of a data type.
 */
public class AutoMedString extends AutoMedType {

	public AutoMedString(String value) {
		super(value);
	}
}
