/*
 * Publishes a locally stored schema to a group. The schema is loaded from the repository by name
 * and passed, with this peer's name and the group, to the peer's MessageHandler.
 */
package uk.ac.ic.doc.automed.p2p;

import java.io.IOException;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.reps.IllegalOperationException;
import uk.ac.ic.doc.automed.reps.Schema;

public class SchemaPublisher {
	AutoMedPeer peer;

	public SchemaPublisher(AutoMedPeer peer) {
		this.peer = peer;
	}
		
	public void publishSchema(String schemaName, String group) 
		throws UnsuccessfulReplyException, IOException, IllegalOperationException {
		try {
			MessageHandler messageHandler = peer.getMessageHandler();
	        Schema schema = Schema.getSchema(schemaName);
			messageHandler.publishSchema(peer.getName(), schema, group);
		} catch (AutoMedException e) {
			throw new IllegalOperationException("Unable get schema " 
					+ schemaName + " from repository", e);
		}
	}
}
