package uk.ac.ic.doc.automed.reps;

/**
 * One scheme of a construct: a name, label, reference or constraint part of the values of its
 * objects, occurring from min to max times (max 0: no upper bound).
 */
public class ConstructScheme {

	public static final char NAME = 'n';
	public static final char LABEL = 'l';
	public static final char REFERENCE = 'r';
	public static final char CONSTRAINT = 'c';

	final char kind;
	final int refCid;
	final int min;
	final int max;

	ConstructScheme(char kind, int refCid, int min, int max) {
		this.kind = kind;
		this.refCid = refCid;
		this.min = min;
		this.max = max;
	}
}
