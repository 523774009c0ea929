package uk.ac.ic.doc.automed.p2p.gui;

import uk.ac.ic.doc.automed.p2p.directory.PeerDescription;

/**
 * The peers of a public schema, with the requests that can be sent to them.
 */
public class SchemaInfoFrame extends MainFrame {

	public SchemaInfoFrame(PeerApplication app) {
		super(app);
		addSelectionButton("Broker...", p -> app.broker((PeerDescription) p));
		addSelectionButton("Query...", p -> app.query((PeerDescription) p));
		addSelectionButton("Wrap", p -> app.wrap((PeerDescription) p));
		addSelectionButton("Path to source", p -> app.getSourcePath((PeerDescription) p));
		addSelectionButton("Pathway...", p -> app.getPathway((PeerDescription) p));
		addRefreshButton();
	}
}
