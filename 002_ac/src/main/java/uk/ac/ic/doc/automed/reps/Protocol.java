package uk.ac.ic.doc.automed.reps;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import uk.ac.ic.doc.automed.DSR;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.STR;

/**
 * A named way of reaching data sources, as "jdbc", stored in the STR. Access methods record the
 * protocol they use.
 */
public class Protocol {

	private final String name;

	private Protocol(String name) {
		this.name = name;
	}

	/**
	 * Returns the stored protocol with the given name
	 */
	public static Protocol getProtocol(String name) throws NotFoundException {
		try (PreparedStatement st = DSR.prepare(STR.getDataSourceName(),
				"select name from protocol where name = ?", name); ResultSet rs = st.executeQuery()) {
			if (!rs.next())
				throw new NotFoundException("No protocol " + name);
			return new Protocol(name);
		} catch (SQLException e) {
			throw new InconsistentException("Cannot read protocol " + name, e);
		}
	}

	/**
	 * Returns the protocol with the given name, storing it first if it is not stored yet
	 */
	public static Protocol assertProtocol(String name) {
		Schema.update("insert into protocol (name) values (?) on conflict do nothing", name);
		return new Protocol(name);
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
