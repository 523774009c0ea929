package uk.ac.ic.doc.automed;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * The template transformation repository. A query is run by makeQuery and its rows are read by
 * processResultSet.
 */
public class TemplateTransformationRepository extends DSR {

	private static ResultSet resultSet;

	/**
	 * Returns the URI of the repository database
	 */
	public static String getDataSourceName() {
		return getSetting("ttr");
	}

	/**
	 * Runs a query on the repository; its result is read by processResultSet
	 */
	protected static void makeQuery(String sql) throws RepositoryAccessException {
		try {
			Statement st = getConnection(getDataSourceName()).createStatement();
			st.closeOnCompletion();
			resultSet = st.executeQuery(sql);
		} catch (SQLException e) {
			throw new RepositoryAccessException("Query failed: " + sql, e);
		}
	}

	/**
	 * Reads the result of the last query as a Vector of rows, each a Vector of column values, or
	 * null when the query returned no rows
	 */
	protected static Vector processResultSet() throws RepositoryAccessException {
		try (ResultSet rs = resultSet) {
			Vector rows = new Vector();
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Vector row = new Vector();
				for (int i = 1; i <= columns; i++)
					row.addElement(rs.getObject(i));
				rows.addElement(row);
			}
			return rows.isEmpty() ? null : rows;
		} catch (SQLException e) {
			throw new RepositoryAccessException("Cannot read the query result", e);
		}
	}
}
