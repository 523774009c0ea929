/*
 * Holds what a peer last fetched from the directory through its message handler: its own schemas,
 * all public schemas and the peers of each schema asked about. The first two change only through
 * initialiseCache, the refresh methods or setPublicSchemas. The peers of a schema are fetched on
 * the first getPeerDescriptions call for it and kept until refreshPeersOf replaces them.
 */
package uk.ac.ic.doc.automed.p2p;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.p2p.directory.SchemaDescription;
import uk.ac.ic.doc.automed.p2p.util.Logger;

/**
 * What a peer last heard from the directory: the schemas it implements, the public schemas and the
 * peers of each schema it asked about.
 */
public class PeerCache {

	private final AutoMedPeer peer;
	private Collection mySchemas = new ArrayList();
	private Collection publicSchemas = new ArrayList();
	/**
	 * Keyed by schema name, and holds an entry only after a lookup has succeeded.
	 */
	private final Map peersOfSchema = new HashMap();

	public PeerCache(AutoMedPeer peer) {
		this.peer = peer;
	}

	public void initialiseCache() throws UnsuccessfulReplyException, IOException {
		refreshMySchemas();
		refreshPublicSchemas();
	}

	public Collection getMySchemas() {
		return mySchemas;
	}

	public Collection getPublicSchemas() {
		return publicSchemas;
	}

	public void setPublicSchemas(List schemas) {
		publicSchemas = schemas;
	}

	/**
	 * Returns the peers of the schema, asking the directory the first time
	 */
	public Collection getPeerDescriptions(SchemaDescription schema) {
		// A failed lookup is logged and answered with an empty list that is not cached, so the
		// next call asks the directory again.
		if (!isSchemaInfoCached(schema.name))
			try {
				refreshPeersOf(schema);
			} catch (Exception e) {
				Logger.error("Cannot get the peers of " + schema.name, e);
				return new ArrayList();
			}
		return (Collection) peersOfSchema.get(schema.name);
	}

	public boolean isSchemaInfoCached(String schemaName) {
		return peersOfSchema.containsKey(schemaName);
	}

	public void refreshMySchemas() throws UnsuccessfulReplyException, IOException {
		mySchemas = peer.getMessageHandler().getSchemasImplementedBy(peer.getName());
	}

	public void refreshPublicSchemas() throws UnsuccessfulReplyException, IOException {
		publicSchemas = peer.getMessageHandler().getAllPublicSchemas();
	}

	public void refreshPeersOf(SchemaDescription schema) throws UnsuccessfulReplyException, IOException {
		peersOfSchema.put(schema.name, peer.getMessageHandler().getPeersImplementing(schema.name));
	}
}
