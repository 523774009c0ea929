package uk.ac.ic.doc.automed.wrappers;

/**
 * The factory of the wrappers of PostgreSQL databases. PostgreSQL gives its tables, columns and
 * keys through the standard JDBC metadata, so this factory makes the same sql models and schemas
 * as SQLWrapperFactory.
 */
public class PostgresWrapperFactory extends SQLWrapperFactory {
}
