/*
 * Builds the peer's own window, with buttons for publishing, refreshing, opening the other views
 * and exiting.
 */
package uk.ac.ic.doc.automed.p2p.gui;

/**
 * The schemas this peer implements, with the peer's actions.
 */
public class MySchemasFrame extends MainFrame {

	public MySchemasFrame(PeerApplication app) {
		super(app);
		// After publishing, the list is reloaded at once, as Refresh would do.
		addButton("Publish schema...", () -> {
			app.publishSchema();
			app.refreshFor(this);
			setTitleAndObjects();
		});
		addRefreshButton();
		addButton("Directory view", app::showAllSchemas);
		addButton("Open editor", app::launchGui);
		addButton("Query cache viewer", app::showCacheViewer);
		addButton("Exit", () -> {
			// The application is closed before the JVM exits.
			app.close();
			System.exit(0);
		});
	}
}
