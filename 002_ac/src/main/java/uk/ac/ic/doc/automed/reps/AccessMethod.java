package uk.ac.ic.doc.automed.reps;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import uk.ac.ic.doc.automed.DSR;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.STR;

/**
 * How to reach the data source of a schema, stored in the STR with the schema: the URL, protocol,
 * driver, user and password of the source, and the features of the wrapper factory that wrapped
 * it. A wrapper of the source can be made again from it in a later run.
 */
public class AccessMethod {

	private final String url;
	private final String driver;
	private final String user;
	private final String password;
	private final int features;

	private AccessMethod(String url, String driver, String user, String password, int features) {
		this.url = url;
		this.driver = driver;
		this.user = user;
		this.password = password;
		this.features = features;
	}

	/**
	 * Stores an access method of the schema, with no password and no wrapper factory features
	 * @param protocol	the protocol, or null
	 */
	public static AccessMethod createAccessMethod(Schema schema, String url, Protocol protocol, String driver,
			String user) {
		return createAccessMethod(schema, url, protocol, driver, user, null, 0);
	}

	/**
	 * Stores an access method of the schema
	 * @param protocol	the protocol, or null
	 * @param password	the password, or null for none
	 * @param features	the features of the wrapper factory that wrapped the source
	 */
	public static AccessMethod createAccessMethod(Schema schema, String url, Protocol protocol, String driver,
			String user, String password, int features) {
		Schema.update("insert into access_method (sid, url, protocol, driver, username, password, features) " +
				"values (?,?,?,?,?,?,?)", schema.sid, url, protocol == null ? null : protocol.getName(), driver, user,
				password, features);
		return new AccessMethod(url, driver, user, password, features);
	}

	/**
	 * Returns the access methods of the schema in the order they were stored
	 */
	static AccessMethod[] getAccessMethods(Schema schema) {
		List<AccessMethod> found = new ArrayList<AccessMethod>();
		try (PreparedStatement st = DSR.prepare(STR.getDataSourceName(),
				"select url, driver, username, password, features from access_method where sid = ? order by amid",
				schema.sid); ResultSet rs = st.executeQuery()) {
			while (rs.next())
				found.add(new AccessMethod(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getInt(5)));
		} catch (SQLException e) {
			throw new InconsistentException("Cannot read the access methods of " + schema, e);
		}
		return found.toArray(new AccessMethod[0]);
	}

	/**
	 * Returns the feature bits of the wrapper factory that wrapped the source
	 */
	public int getAutoMedWrapperFactoryFeatures() {
		return features;
	}

	public String getURL() {
		return url;
	}

	public String getDriver() {
		return driver;
	}

	public String getUser() {
		return user;
	}

	/**
	 * Returns the password, or null for none
	 */
	public String getPassword() {
		return password;
	}
}
