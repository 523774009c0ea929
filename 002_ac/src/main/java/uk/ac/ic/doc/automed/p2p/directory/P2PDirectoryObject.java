package uk.ac.ic.doc.automed.p2p.directory;

import java.sql.SQLException;
import java.util.List;

/**
 * An object the directory stores: it can be saved, and sent as a row of values with their column
 * names.
 */
public interface P2PDirectoryObject {

	/**
	 * Saves the object in the directory's repository
	 */
	boolean persist() throws SQLException;

	/**
	 * Returns the values of the object, in the order of getMetaData
	 */
	List getAsList();

	/**
	 * Returns the column names of the values
	 */
	List getMetaData();
}
