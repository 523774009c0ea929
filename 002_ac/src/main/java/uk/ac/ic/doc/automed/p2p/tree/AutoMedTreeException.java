/*
 * Checked exception for tree-building failures, carrying an optional message, cause, or both.
 */
package uk.ac.ic.doc.automed.p2p.tree;

public class AutoMedTreeException extends Exception
{
	public AutoMedTreeException(){}
	public AutoMedTreeException(String message){ super(message); }
	/**
	 * Used by createModel to wrap any failure while building a model.
	 */
	public AutoMedTreeException(Throwable cause){ super(cause); }
	public AutoMedTreeException(String message, Throwable cause){ super(message, cause); }
}
