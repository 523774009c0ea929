/*
 * Shows a MainFrame whose selected item is cast to SchemaDescription and handed to one of three
 * application actions, with a Refresh button.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import uk.ac.ic.doc.automed.p2p.directory.SchemaDescription;

/**
 * The public schemas of the directory.
 */
public class AllSchemasFrame extends MainFrame {

	public AllSchemasFrame(PeerApplication app) {
		super(app);
		// Each cast expects the application to fill this window's list with SchemaDescription
		// objects; any other item throws ClassCastException.
		addSelectionButton("Get schema", s -> app.getSchema((SchemaDescription) s));
		addSelectionButton("Advertise", s -> app.advertizePath((SchemaDescription) s));
		addSelectionButton("Show peers", s -> app.showSchema((SchemaDescription) s));
		addRefreshButton();
	}
}
