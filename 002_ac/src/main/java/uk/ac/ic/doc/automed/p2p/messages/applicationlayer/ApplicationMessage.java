package uk.ac.ic.doc.automed.p2p.messages.applicationlayer;

import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;

/**
 * A message of the application layer, carried by an AbstractMessage.
 */
public interface ApplicationMessage {

	String getPerformative();

	String getContext();

	ApplicationMessage createFrom(AbstractMessage m);

	AbstractMessage getAbstractMessage();
}
