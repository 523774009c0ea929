package uk.ac.ic.doc.automed;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The data source repositories: each repository is a database on the PostgreSQL server that
 * repository.properties names. This class reads that settings file, keeps one connection per
 * repository and drops and creates the repository databases with their tables.
 */
public class DSR {

	private static Properties settings;
	private static final Map<String, Connection> connections = new HashMap<String, Connection>();

	/**
	 * Returns the value of a key of repository.properties
	 */
	protected static synchronized String getSetting(String key) {
		if (settings == null) {
			settings = new Properties();
			// the system property automed.repository names another settings file (a second peer's)
			String file = System.getProperty("automed.repository");
			try (InputStream in = file == null ? DSR.class.getResourceAsStream("repository.properties")
					: new java.io.FileInputStream(file)) {
				settings.load(in);
			} catch (IOException | NullPointerException e) {
				throw new InconsistentException("Cannot read repository.properties", e);
			}
		}
		return settings.getProperty(key);
	}

	/**
	 * Returns the open connection to the repository database with the given URI
	 */
	public static synchronized Connection getConnection(String uri) throws SQLException {
		Connection c = connections.get(uri);
		if (c == null || c.isClosed()) {
			c = DriverManager.getConnection(uri, getSetting("user"), getSetting("password"));
			connections.put(uri, c);
		}
		return c;
	}

	/**
	 * Prepares a statement on the repository with the given URI and sets its parameters
	 */
	public static PreparedStatement prepare(String uri, String sql, Object... params) throws SQLException {
		PreparedStatement st = getConnection(uri).prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			st.setObject(i + 1, params[i]);
		return st;
	}

	/**
	 * Drops the repository database whose URI is in args[1]
	 */
	public static void doDropdbCommand(String[] args) throws DSRException, SQLException {
		String uri = args[1];
		synchronized (DSR.class) {
			Connection c = connections.remove(uri);
			if (c != null)
				c.close();
		}
		try (Statement st = getConnection(getSetting("server")).createStatement()) {
			st.executeUpdate("DROP DATABASE IF EXISTS " + databaseName(uri) + " WITH (FORCE)");
		}
	}

	/**
	 * Creates the repository database whose URI is in args[1], with the tables of that repository
	 */
	public static void doCreatedbCommand(String[] args) throws DSRException, SQLException, IOException {
		String uri = args[1];
		try (Statement st = getConnection(getSetting("server")).createStatement()) {
			st.executeUpdate("CREATE DATABASE " + databaseName(uri));
		}
		String key = null;
		for (String k : settings.stringPropertyNames())
			if (uri.equals(settings.getProperty(k)) && !k.equals("server"))
				key = k;
		if (key == null)
			throw new DSRException("No repository has the URI " + uri);
		try (InputStream in = DSR.class.getResourceAsStream(key + ".sql")) {
			if (in == null)
				return;
			try (Statement st = getConnection(uri).createStatement()) {
				for (String sql : new String(in.readAllBytes(), "UTF-8").split(";"))
					if (sql.trim().length() > 0)
						st.executeUpdate(sql);
			}
		}
	}

	private static String databaseName(String uri) throws DSRException {
		String name = uri.substring(uri.lastIndexOf('/') + 1);
		if (!name.matches("[A-Za-z_][A-Za-z0-9_]*"))
			throw new DSRException("Not a repository database URI: " + uri);
		return name;
	}
}
