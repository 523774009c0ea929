package uk.ac.ic.doc.automed.p2p;

/**
 * Told each time the query cache takes a new query.
 */
public interface QueryCacheListener {

	void queryCacheChanged(QueryCache cache);
}
