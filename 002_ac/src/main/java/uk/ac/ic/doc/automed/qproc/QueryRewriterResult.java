package uk.ac.ic.doc.automed.qproc;

import java.util.ArrayList;
import java.util.List;

/**
 * The rewritings of a query: sets of view queries, each set of views together answering the
 * query.
 */
public class QueryRewriterResult {

	private List<List<String>> viewSets = new ArrayList<List<String>>();

	public void addViewSet(List viewQueryStrings) {
		viewSets.add(viewQueryStrings);
	}

	public List<List<String>> getViewSets() {
		return viewSets;
	}

	public String toString() {
		return viewSets.toString();
	}
}
