/*
 * Tests that XML documents are wrapped as schemas by both the DOM and the SAX wrapper factories,
 * queried through IQL and written back out as XML. A static setup defines the repository and
 * copies biomap.xml into a temporary directory that all tests share. Each test wraps through the
 * private wrap helper, which retracts any schema of the same name first, so reruns and reused
 * names start from nothing. Queries go through query, which returns the text printed by the
 * querying run, and result keeps the first line of each block after an "After evaluator:" marker.
 * main lets one test wrap a document in a separate process.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import uk.ac.evmerel.dcs.automed.xml.DOMMaterialiser;
import uk.ac.evmerel.dcs.automed.xml.XMLException;
import uk.ac.evmerel.dcs.automed.xml.XMLNotFoundException;
import uk.ac.evmerel.dcs.automed.xml.XMLTransformer;
import uk.ac.evmerel.dcs.automed.xml.utilities.UIDUtility;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.evmerel.dcs.automed.xml.wrappers.DOMWrapper;
import uk.ac.evmerel.dcs.automed.xml.wrappers.DOMWrapperFactory;
import uk.ac.evmerel.dcs.automed.xml.wrappers.SAXWrapperFactory;
import uk.ac.evmerel.dcs.automed.xml.wrappers.XMLSchemaValidator;
import uk.ac.evmerel.dcs.automed.xml.wrappers.XMLWrapper;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

/**
 * XML documents wrapped as XMLDSS schemas by the DOM and SAX wrappers, queried through the
 * wrappers and materialised.
 */
class XMLWrappingTest {

	/**
	 * Static, so one directory serves every test in the class and the files written by one test
	 * stay visible to later ones.
	 */
	@TempDir
	static Path dir;
	static String biomap;

	@BeforeAll
	static void repository() throws Exception {
		// The repository must exist before any schema is wrapped or retracted.
		Programs.run(DefineRepository::main);
		Files.copy(XMLUtilities.class.getResourceAsStream("biomap.xml"), dir.resolve("biomap.xml"));
		biomap = "file://" + dir.resolve("biomap.xml");
	}

	@Test
	void theShippedDocumentsAreWrappedAndListedAgainOnARerun() throws Exception {
		Programs.run(XMLUtilities::main);
		String out = Programs.run(XMLUtilities::main);
		// Only the second run's output is checked; the slice relies on the global schema being
		// listed before the biomap one.
		String global = out.substring(out.indexOf("Schema global"), out.indexOf("Schema biomap"));
		assertTrue(global.contains("xmlAttribute <<entry$1,accession>>") && global.contains("text <<text>>")
				&& global.contains("xmlNestList <<3,entry$1,class$1>>") && global.contains("xmlNestList <<1,class$1,text>>"), out);
		assertTrue(out.contains("xmlElement <<domain$1>>\n  xmlNestList <<2,protein$1,domain$1>>"), out);
		// Splitting on "Schema " and subtracting one counts the schema headers, so exactly two
		// means the rerun listed the same schemas without adding any.
		assertEquals(2, out.split("Schema ").length - 1, out);
	}

	@Test
	void bothWrappersAnswerQueriesFromTheDocument() throws Exception {
		for (AutoMedWrapperFactory factory : new AutoMedWrapperFactory[] {new DOMWrapperFactory(), new SAXWrapperFactory()}) {
			wrap(biomap, "bio", factory);
			// Each of the four queries prints one "After evaluator:" block, so results[1] to
			// results[4] match the queries in order and results[0] is whatever came before.
			String out = query("bio", "<<code$1,text>>", "[x | {k,x} <- <<name$1,text>>]", "<<2,protein$1,domain$1>>", "<<protein$1,id>>");
			// Instance UIDs embed the schema id as "$sid$"; replacing it with "$N$" keeps the
			// expected text fixed, e.g. code$1$7$1 becomes code$1$N$1 when the id is 7.
			int sid = Schema.getSchema("bio").getSID();
			String[] results = out.split("After evaluator:");
			assertEquals("[{code$1$N$1,'1.10.490.10'},{code$1$N$2,'1.10.530.10'},{code$1$N$3,'3.30.70.270'}]",
					result(results[1]).replace("$" + sid + "$", "$N$"), out);
			assertEquals("['Haemoglobin','Lysozyme']", result(results[2]));
			assertEquals("[{protein$1$N$1,domain$1$N$1},{protein$1$N$2,domain$1$N$2},{protein$1$N$2,domain$1$N$3}]",
					result(results[3]).replace("$" + sid + "$", "$N$"));
			// The regex drops each "{key," and "}", so [{protein$1$5$1,'P1'},{protein$1$5$2,'P2'}]
			// becomes ['P1','P2'].
			assertEquals("['P1','P2']", result(results[4]).replaceAll("\\{[^,]*,|\\}", ""));
		}
	}

	@Test
	void aDocumentWrappedInAnotherRunIsReadAgainForItsQueries() throws Exception {
		// The schema "stored" is wrapped by main in another process, so the query below must read
		// the document again rather than use anything held in this JVM.
		assertEquals("0\n", Programs.exec("XMLWrappingTest", biomap, "stored"));
		assertEquals("['Haemoglobin','Lysozyme']", result(query("stored", "[x | {k,x} <- <<name$1,text>>]").split("After evaluator:")[1]));
	}

	/**
	 * Wraps the document at args[0] as the schema args[1] with the DOM wrapper, in a run of its own
	 */
	public static void main(String[] args) throws Exception {
		wrap(args[0], args[1], new DOMWrapperFactory());
	}

	@Test
	void anElementNumberedPastNineIsFoundFromItsInstances() throws Exception {
		StringBuilder doc = new StringBuilder("<r>");
		// Builds a1 to a10, each holding an n element, so the tenth n is numbered 10 and its UID
		// carries a two-digit number.
		for (int i = 1; i <= 10; i++)
			doc.append("<a").append(i).append("><n>v").append(i).append("</n></a").append(i).append(">");
		Path file = Files.writeString(dir.resolve("ten.xml"), doc.append("</r>"));
		wrap("file://" + file, "ten", new DOMWrapperFactory());
		String out = query("ten", "[x | {k,x} <- <<n$10,text>>]");
		assertEquals("['v10']", result(out.split("After evaluator:")[1]));
	}

	@Test
	void aMaterialisedSchemaHoldsTheDocument() throws Exception {
		DOMWrapper w = (DOMWrapper) wrap(biomap, "mat", new DOMWrapperFactory());
		new DOMMaterialiser(w, dir + "/", "mat", new String[] {"mat"}).materialiseSchema(null);
		String source = Files.readString(Path.of(biomap.substring(7)));
		// Drops everything before <biomap> and the whitespace between tags, because the
		// materialised file is compared as one unbroken line.
		source = source.substring(source.indexOf("<biomap>")).replaceAll(">\\s+<", "><").trim();
		assertEquals("<AutoMedGenericRoot>" + source + "</AutoMedGenericRoot>", Files.readString(dir.resolve("mat.xml")).trim());
		assertEquals(3, Schema.getSchema("mat").getType());
		// No schema named "none" exists, so building a materialiser for it must fail.
		assertThrows(Exception.class, () -> new DOMMaterialiser(w, dir + "/", "none", new String[] {"none"}));
		// a schema with no pathway to it answers no query
		wrap(biomap, "unrelated", new DOMWrapperFactory());
		assertNull(new DOMMaterialiser(w, dir + "/", "unrelated", new String[] {"unrelated"}).materialiseSchema(null));
	}

	@Test
	void anAttributeSomeElementsLackIsMaterialisedOnTheOthers() throws Exception {
		// The first p has no id attribute, so the output must add the attribute only where the
		// source had it.
		Path file = Files.writeString(dir.resolve("opt.xml"), "<r><p>a</p><p id=\"2\">b</p></r>");
		DOMWrapper w = (DOMWrapper) wrap("file://" + file, "opt", new DOMWrapperFactory());
		new DOMMaterialiser(w, dir + "/", "optmat", new String[] {"opt"}).materialiseSchema(null);
		assertEquals("<AutoMedGenericRoot><r><p>a</p><p id=\"2\">b</p></r></AutoMedGenericRoot>", Files.readString(dir.resolve("optmat.xml")).trim());
	}

	@Test
	void aGlobalSchemaIsMaterialisedFromItsSourceAlongThePathway() throws Exception {
		Path file = Files.writeString(dir.resolve("glob.xml"), "<biomap><protein id=\"P\"><name>n</name><note>x</note></protein></biomap>");
		XMLWrapper s = (XMLWrapper) wrap(biomap, "msrc", new DOMWrapperFactory());
		DOMWrapper g = (DOMWrapper) wrap("file://" + file, "mglob", new DOMWrapperFactory());
		XMLTransformer t = new XMLTransformer(s.getSchema(), s.getSchemaUIDDoc(), g.getSchema(), g.getSchemaUIDDoc());
		t.transform(false, false, false);
		new DOMMaterialiser(g, dir + "/", "mglob2", new String[] {"msrc"}).materialiseSchema(null);
		assertEquals("<AutoMedGenericRoot><biomap><protein id=\"P1\"><name>Haemoglobin</name></protein><protein id=\"P2\"><name>Lysozyme</name></protein></biomap></AutoMedGenericRoot>",
				Files.readString(dir.resolve("mglob2.xml")).trim());
		String listed = Programs.run(a -> XMLUtilities.listTransformationPathway("msrc", "mglob"));
		assertEquals(Programs.run(a -> t.listTransformationPathway()).trim(), listed.trim());
	}

	@Test
	void aDocumentThatCannotBeReadLeavesNoSchema() throws Exception {
		Path bad = Files.writeString(dir.resolve("bad.xml"), "<r><a></r>");
		// Each factory is tried with an unsupported URL scheme and with a malformed file.
		for (String url : new String[] {"ftp://host/a.xml", "file://" + bad})
			for (AutoMedWrapperFactory factory : new AutoMedWrapperFactory[] {new DOMWrapperFactory(), new SAXWrapperFactory()}) {
				DataSourceException e = assertThrows(DataSourceException.class, () -> wrap(url, "bad", factory));
				// Only the malformed file is required to surface a SAXException as the cause.
				assertTrue(url.startsWith("ftp") || e.getCause() instanceof SAXException, url);
				// A failed wrap must not leave the schema behind.
				assertFalse(Schema.exists("bad"), url);
			}
	}

	@Test
	void aDocumentIsValidatedAgainstItsXMLSchema() throws Exception {
		Files.writeString(dir.resolve("r.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
				+ "<xs:element name='r'><xs:complexType><xs:attribute name='n' type='xs:int'/></xs:complexType></xs:element></xs:schema>");
		String head = "<r xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='r.xsd' n=";
		Path valid = Files.writeString(dir.resolve("valid.xml"), head + "'1'/>");
		Path invalid = Files.writeString(dir.resolve("invalid.xml"), head + "'x'/>");
		// The valid document raises nothing, whereas n='x' is not an xs:int and must be rejected.
		new XMLSchemaValidator().validateSchema(valid.toString());
		assertThrows(XMLException.class, () -> new XMLSchemaValidator().validateSchema(invalid.toString()));
		assertEquals("r", XMLUtilities.parseFile(valid.toString(), true).getDocumentElement().getNodeName());
		assertThrows(RuntimeException.class, () -> XMLUtilities.parseFile(invalid.toString(), true));
		// each write closes its file
		Document doc = XMLUtilities.parseFile(valid.toString(), false);
		// Counts this process's open descriptors through /proc/self/fd, which exists on Linux;
		// twenty writes must add fewer than ten.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++)
			XMLUtilities.writeDOM(doc, dir + "/written.xml");
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}

	@Test
	void repeatedElementsWithTextHaveOneTextMarker() throws Exception {
		Path file = Files.writeString(dir.resolve("rep.xml"), "<r><b>x</b><b>y &amp; z</b></r>");
		for (AutoMedWrapperFactory factory : new AutoMedWrapperFactory[] {new DOMWrapperFactory(), new SAXWrapperFactory()}) {
			XMLWrapper w = (XMLWrapper) wrap("file://" + file, "rep", factory);
			// However many b instances there are, the schema document gives b a single "text"
			// child.
			assertEquals("text", w.getSchemaUIDDoc().getElementsByTagName("b").item(0).getTextContent());
		}
	}

	@Test
	void elementsAreFoundByTheirUIDs() throws Exception {
		// Both e elements carry the same UID.
		Path file = Files.writeString(dir.resolve("uids.xml"), "<g AutoMedID=\"\"><e AutoMedID=\"s$e$1\"/><e AutoMedID=\"s$e$1\"/></g>");
		Document doc = XMLUtilities.parseFile(file.toString(), false);
		assertEquals(2, UIDUtility.getElementsByUID(doc, "s$e").size());
		// Two elements share "s$e$1", so the lookup for a single element throws instead of
		// returning one of them.
		assertThrows(XMLNotFoundException.class, () -> UIDUtility.getElementByUID(doc, "s$e$1"));
	}

	private static AutoMedWrapper wrap(String url, String name, AutoMedWrapperFactory factory) throws Exception {
		// Retracting first lets a name be wrapped again within one run or across tests.
		Schema.retract(name);
		return AutoMedWrapper.selectNewAutoMedWrapper("", "", null, "org.w3c.dom", url, name, factory);
	}

	private static String query(String schema, String... queries) throws Exception {
		return Programs.run(a -> {
			// All queries run in order on one querying object for the named schema.
			UniversityDatabaseQuerying q = new UniversityDatabaseQuerying(Schema.getSchema(schema));
			for (String query : queries)
				q.runQuery(query);
		});
	}

	private static String result(String printed) {
		// The printed block must contain a newline, since the result is taken from its first line.
		return printed.substring(0, printed.indexOf('\n'));
	}
}
