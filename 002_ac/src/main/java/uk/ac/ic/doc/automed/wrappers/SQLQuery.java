package uk.ac.ic.doc.automed.wrappers;

/**
 * The tokens of the SQL queries run on a data source: its comparison operators.
 */
public class SQLQuery {

	public static final AutoMedQueryToken EQUAL = new AutoMedQueryToken("=");
	public static final AutoMedQueryToken LESSTHAN = new AutoMedQueryToken("<");
	public static final AutoMedQueryToken GREATERTHAN = new AutoMedQueryToken(">");
	public static final AutoMedQueryToken LESSTHANEQUAL = new AutoMedQueryToken("<=");
	public static final AutoMedQueryToken GREATERTHANEQUAL = new AutoMedQueryToken(">=");
	public static final AutoMedQueryToken NOTEQUAL = new AutoMedQueryToken("<>");
}
