package uk.ac.ic.doc.automed.p2p.directory;

import java.util.List;

/**
 * A public schema as the directory lists it: its name, description, the XML of its tree, and the
 * peer that publishes it with that peer's status.
 */
public class SchemaDescription {

	public String name;
	public String description;
	public String structure;
	public String peerName;
	public String status;

	/**
	 * Makes a schema from a row of values and the row's column names
	 */
	public static SchemaDescription createFrom(List row, List metadataNames) {
		SchemaDescription sd = new SchemaDescription();
		sd.name = get(row, metadataNames, "name");
		sd.description = get(row, metadataNames, "description");
		sd.structure = get(row, metadataNames, "automed_objects");
		sd.peerName = get(row, metadataNames, "peer_name");
		sd.status = get(row, metadataNames, "status");
		return sd;
	}

	/**
	 * Returns the value of the named column of a row, or null
	 */
	static String get(List row, List metadataNames, String column) {
		int i = metadataNames.indexOf(column);
		return i == -1 ? null : (String) row.get(i);
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name + (description == null ? "" : ": " + description) + (peerName == null ? "" : " (" + peerName + ", " + status + ")");
	}
}
