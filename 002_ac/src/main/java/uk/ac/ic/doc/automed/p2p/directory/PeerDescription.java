package uk.ac.ic.doc.automed.p2p.directory;

import java.util.List;

/**
 * A peer as the directory knows it: its name and the address (host:port) it answers requests on.
 */
public class PeerDescription {

	public String name;
	public String url;

	public PeerDescription(String name, String url) {
		this.name = name;
		this.url = url;
	}

	/**
	 * Makes a peer from a row of values and the row's column names
	 */
	public static PeerDescription createFrom(List row, List metadataNames) {
		return new PeerDescription(SchemaDescription.get(row, metadataNames, "name"),
				SchemaDescription.get(row, metadataNames, "url"));
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name + " (" + url + ")";
	}
}
