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

	private int cid;
	private int position;
	private boolean inKey;

	/**
	 * Sets where the scheme is stored: its construct and position, and whether it is in the key
	 */
	ConstructScheme at(int cid, int position, boolean inKey) {
		this.cid = cid;
		this.position = position;
		this.inKey = inKey;
		return this;
	}

	/**
	 * Returns the id of the construct the scheme belongs to
	 */
	public int getCID() {
		return cid;
	}

	public int getPosition() {
		return position;
	}

	public char getKind() {
		return kind;
	}

	/**
	 * Returns the id of the construct a reference scheme refers to, or 0
	 */
	public int getRefCID() {
		return refCid;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public boolean isKey() {
		return inKey;
	}

	/**
	 * Makes the scheme refer to objects of the given construct
	 */
	public void setArgConstruct(Construct construct) {
		Model.update("update construct_scheme set ref_cid = ? where cid = ? and position = ?", construct.getCID(), cid, position);
	}
}
