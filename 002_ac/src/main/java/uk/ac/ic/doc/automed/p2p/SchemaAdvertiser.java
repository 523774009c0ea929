package uk.ac.ic.doc.automed.p2p;

import java.io.IOException;

/**
 * Tells the directory that this peer implements a public schema.
 */
public class SchemaAdvertiser {

	private final AutoMedPeer peer;

	public SchemaAdvertiser(AutoMedPeer peer) {
		this.peer = peer;
	}

	public void advertiseSchema(String schemaName) throws IOException, UnsuccessfulReplyException {
		peer.getMessageHandler().implementSchema(peer.getName(), schemaName);
		peer.getCache().refreshMySchemas();
	}
}
