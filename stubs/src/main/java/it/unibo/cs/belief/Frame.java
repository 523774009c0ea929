package it.unibo.cs.belief;

/**
 * Stand-in for the frame of discernment of the belief-function library it.unibo.cs.belief, which
 * no Maven registry serves: a fixed list of named elements, at most 31, that propositions are
 * subsets of.
 */
public class Frame {

	private final String[] elementNames;

	public Frame(String[] elementNames) {
		if (elementNames.length > 31)
			throw new IllegalArgumentException("A frame holds at most 31 elements");
		this.elementNames = elementNames.clone();
	}

	int size() {
		return elementNames.length;
	}

	String getElementName(int index) {
		return elementNames[index];
	}
}
