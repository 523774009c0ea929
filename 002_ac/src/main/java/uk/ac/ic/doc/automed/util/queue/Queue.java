package uk.ac.ic.doc.automed.util.queue;

/**
 * The queue of jobs that the directory hands to its helper threads.
 */
public class Queue {
}
