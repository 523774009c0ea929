package uk.ac.ic.doc.automed.qproc;

import java.util.List;

import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

/**
 * Rewrites an IQL query in terms of a list of views, each an IQL query: analyse the query and
 * the views first, then rewrite.
 */
public abstract class QueryRewriter {

	/**
	 * The IQL query to rewrite
	 */
	protected String query;

	/**
	 * The IQL queries of the views, as Strings
	 */
	protected List views;

	public abstract void analyse() throws QueryRewriterException, DataSourceException, NotFoundException;

	public abstract QueryRewriterResult rewrite() throws QueryRewriterException;
}
