package uk.ac.ic.doc.automed.util.queue;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Something that does the jobs taken from a Queue.
 */
public interface JobHandler {

	void handleJob(Job job) throws AutoMedException;
}
