/*
 * Shows a query cache's entries as strings in a scrolling list, filled once when the frame is
 * built and again whenever the cache reports a change through QueryCacheListener.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import uk.ac.ic.doc.automed.p2p.QueryCache;
import uk.ac.ic.doc.automed.p2p.QueryCacheListener;

/**
 * Shows the queries this peer has answered, as they come.
 */
public class CacheViewerFrame extends JFrame implements QueryCacheListener {

	private final JList<String> list = new JList<String>();

	public CacheViewerFrame(String title, QueryCache cache) {
		super(title);
		// Hiding rather than disposing lets display show this same frame again.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		getContentPane().add(new JScrollPane(list));
		setSize(600, 300);
		queryCacheChanged(cache);
	}

	public void queryCacheChanged(QueryCache cache) {
		// The update is queued on the Swing event thread, so this can be called from any thread;
		// the entries are read when the task runs, not when the call is made.
		SwingUtilities.invokeLater(() -> list.setListData(cache.getEntries().toArray(new String[0])));
	}

	public void display() {
		setVisible(true);
	}
}
