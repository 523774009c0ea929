package uk.ac.ic.doc.automed.p2p;

import java.util.ArrayList;
import java.util.List;

/**
 * The queries this peer has answered for other peers, each as "schema: query = result", in the
 * order they came.
 */
public class QueryCache {

	private final List<String> entries = new ArrayList<String>();
	private final List<QueryCacheListener> listeners = new ArrayList<QueryCacheListener>();

	public synchronized void addListener(QueryCacheListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeListener(QueryCacheListener listener) {
		listeners.remove(listener);
	}

	public void add(String schema, String query, String result) {
		List<QueryCacheListener> told;
		synchronized (this) {
			entries.add(schema + ": " + query + " = " + result);
			told = new ArrayList<QueryCacheListener>(listeners);
		}
		for (QueryCacheListener listener : told)
			listener.queryCacheChanged(this);
	}

	public synchronized List<String> getEntries() {
		return new ArrayList<String>(entries);
	}
}
