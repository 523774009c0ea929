package uk.ac.ic.doc.automed.wrappers;

/**
 * A number value, kept as the text it was given in.
 */
public class AutoMedFloat extends AutoMedType {

	public AutoMedFloat(String value) {
		super(value);
	}
}
