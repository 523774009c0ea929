package uk.ac.ic.doc.automed.util.queue;

/**
 * A piece of work that a JobHandler is given.
 */
public class Job {
}
