package uk.ac.evmerel.dcs.automed.xml.wrappers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.Cell;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * The queries of an XML wrapper, answered from the elements of its document in document order.
 * An element's instance UID is its schema UID, the schema id and its count among the elements of
 * that schema UID (book$1$7$3); UIDs are constants of the results, text and attribute values
 * quoted strings.
 */
abstract class XMLInstanceWrapper extends XMLWrapper {

	/**
	 * An element of the document
	 */
	static class Instance {
		String uid;
		String schemaUID;
		/** The instance and schema UID of the parent element, null for the document element */
		String parentUID;
		String parentSchemaUID;
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		/** The element's own text, null when it has none */
		String text;
	}

	protected XMLInstanceWrapper(Schema s, AccessMethod accessMethod) {
		super(s, accessMethod);
	}

	/**
	 * Returns the elements of the document, in document order
	 */
	abstract List<Instance> instances();

	protected ASG textQuery() {
		ArrayList<Cell> rows = new ArrayList<Cell>();
		for (Instance i : instances())
			if (i.text != null)
				rows.add(row(quoted(i.text)));
		return ASG.toASGList(rows);
	}

	protected ASG elementQuery(String element) {
		ArrayList<Cell> rows = new ArrayList<Cell>();
		for (Instance i : instances())
			if (i.schemaUID.equals(element))
				rows.add(row(i.uid));
		return ASG.toASGList(rows);
	}

	protected ASG elementPCDataQuery(String element) {
		ArrayList<Cell> rows = new ArrayList<Cell>();
		for (Instance i : instances())
			if (i.schemaUID.equals(element) && i.text != null)
				rows.add(row(i.uid, quoted(i.text)));
		return ASG.toASGList(rows);
	}

	/**
	 * The text of the element, which the index (its place among its parent's children in the
	 * schema) does not change
	 */
	protected ASG elementPCDataQuery(String element, int index) {
		return elementPCDataQuery(element);
	}

	protected ASG elementAttributeQuery(String element, String attribute) {
		ArrayList<Cell> rows = new ArrayList<Cell>();
		for (Instance i : instances())
			if (i.schemaUID.equals(element) && i.attributes.containsKey(attribute))
				rows.add(row(i.uid, quoted(i.attributes.get(attribute))));
		return ASG.toASGList(rows);
	}

	protected ASG elementElementQuery(String parent, String child) {
		ArrayList<Cell> rows = new ArrayList<Cell>();
		for (Instance i : instances())
			if (i.schemaUID.equals(child) && parent.equals(i.parentSchemaUID))
				rows.add(row(i.parentUID, i.uid));
		return ASG.toASGList(rows);
	}

	protected ASG elementElementQuery(String parent, String child, int index) {
		return elementElementQuery(parent, child);
	}

	private static String quoted(String value) {
		return "'" + value + "'";
	}

	private static Cell row(String... values) {
		ArrayList<Cell> row = new ArrayList<Cell>();
		for (String v : values)
			row.add(new Cell(Cell.constant, v));
		return ASG.toASGTuple(row).root();
	}
}
