package uk.ac.ic.doc.automed.wrappers;

/**
 * A query in the language of a data source, which a wrapper runs as it is (executeLocalQuery).
 */
public class AutoMedQuery {
}
