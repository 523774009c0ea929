package it.unibo.cs.belief;

/**
 * Stand-in for the proposition of the belief-function library it.unibo.cs.belief, which no Maven
 * registry serves: a subset of the elements of a frame, kept as a bit mask, empty when made.
 * Propositions order by their mask.
 */
public class Proposition implements Comparable<Proposition> {

	private final Frame frame;
	private int mask;

	public Proposition(Frame frame) {
		this.frame = frame;
	}

	/**
	 * Makes this the whole frame
	 */
	public void setAll() {
		mask = (1 << frame.size()) - 1;
	}

	/**
	 * Adds the element at the given index of the frame
	 */
	public void set(int index) {
		mask |= bit(index);
	}

	/**
	 * Removes the element at the given index of the frame
	 */
	public void unset(int index) {
		mask &= ~bit(index);
	}

	private int bit(int index) {
		if (index < 0 || index >= frame.size())
			throw new IndexOutOfBoundsException("No element " + index + " in the frame");
		return 1 << index;
	}

	Proposition copy() {
		Proposition p = new Proposition(frame);
		p.mask = mask;
		return p;
	}

	public int compareTo(Proposition p) {
		return Integer.compare(mask, p.mask);
	}

	public boolean equals(Object o) {
		return o instanceof Proposition && ((Proposition) o).frame == frame && ((Proposition) o).mask == mask;
	}

	public int hashCode() {
		return mask;
	}

	/**
	 * The names of the elements, as {Equivalence,Subset}
	 */
	public String toString() {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < frame.size(); i++)
			if ((mask & (1 << i)) != 0)
				b.append(b.length() > 1 ? "," : "").append(frame.getElementName(i));
		return b.append('}').toString();
	}
}
