/*
 * Drives the XML Schema editor window through its menus, file choosers and tree, and checks the
 * schemas it stores, the log it writes and the files and tables it outputs. Helpers read the
 * editor's private fields by reflection (fileChooser, fileChooserOutput, textArea, leftTree) and
 * act on the Swing event thread with invokeAndWait, so each action has run before the test reads
 * its result. Each test starts its own editor window, loads a schema through the chooser, acts,
 * and disposes of the window at the end. outputRelational empties the output database first, so
 * tables left by another test never count.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.ac.evmerel.dcs.automed.qproc.ASG;
import uk.ac.evmerel.dcs.automed.qproc.Evaluator;
import uk.ac.evmerel.dcs.automed.qproc.FragmentProcessor;
import uk.ac.evmerel.dcs.automed.qproc.QueryReformulator;
import uk.ac.evmerel.dcs.automed.qproc.StandardFunctionTable;
import uk.ac.ic.doc.automed.editor.Gui;
import uk.ac.ic.doc.automed.editor.XMLSchemaEditor;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.xmlschema.transform.XMLSchemaTransform;
import uk.ac.ic.doc.automed.xmlschema.tree.BuildJTree;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.ComplexType;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Document;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Element;

/**
 * The XML Schema editor and the editor's main window, driven as a user runs them, on the
 * display that DISPLAY names (Xvfb; .ci/run starts one).
 */
class XMLSchemaEditorTest {

	/**
	 * Absolute path of the sample schema; its .xml sibling holds data that
	 * theMainWindowRunsTheXMLSchemaTool opens.
	 */
	static final String XSD = new File("src/main/resources/xmlschema/library.xsd").getAbsolutePath();

	@BeforeAll
	static void repository() throws Exception {
		// The repository must exist before any editor stores schemas in it.
		Programs.run(DefineRepository::main);
	}

	/**
	 * Starts the editor by its main and returns its window
	 */
	static XMLSchemaEditor start() throws Exception {
		// Frames present before the call are recorded, so a window left open by an earlier test is
		// not returned; null means main opened no new editor.
		Frame[] before = Frame.getFrames();
		SwingUtilities.invokeAndWait(() -> XMLSchemaEditor.main(new String[0]));
		for (Frame f : Frame.getFrames())
			if (f instanceof XMLSchemaEditor && !java.util.Arrays.asList(before).contains(f))
				return (XMLSchemaEditor) f;
		return null;
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so the field must be declared
		// there and not inherited; setAccessible lets private fields be read.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Clicks the menu item with the label, as a user does
	 */
	static void click(JMenuBar bar, String label) throws Exception {
		// Every menu is searched and every item with the label is clicked, on the event thread, so
		// the action has run when this returns; null items, which JMenu returns for components
		// that are not menu items, are skipped.
		SwingUtilities.invokeAndWait(() -> {
			for (int m = 0; m < bar.getMenuCount(); m++) {
				JMenu menu = bar.getMenu(m);
				for (int i = 0; i < menu.getItemCount(); i++)
					if (menu.getItem(i) != null && menu.getItem(i).getText().equals(label))
						menu.getItem(i).doClick();
			}
		});
	}

	/**
	 * Chooses the file in the editor's dialog, as the user does once the menu has shown it
	 */
	static void choose(XMLSchemaEditor editor, String chooser, String path) throws Exception {
		// approveSelection fires the chooser's approve action as the user's button would, and the
		// editor answers it by opening or writing the file.
		JFileChooser c = (JFileChooser) field(editor, chooser);
		SwingUtilities.invokeAndWait(() -> {
			c.setSelectedFile(new File(path));
			c.approveSelection();
		});
	}

	static String log(XMLSchemaEditor editor) throws Exception {
		return ((JTextArea) field(editor, "textArea")).getText();
	}

	/**
	 * Selects the tree's nodes with the given paths of labels below the root, as a user does
	 */
	static void select(XMLSchemaEditor editor, String... paths) throws Exception {
		// Each path is followed label by label from the root; a label with no matching child
		// leaves node where it is, and when several children match, the last one wins. For example
		// "xsbook_t/xstitle" goes from the root to xsbook_t, then to xstitle.
		JTree tree = (JTree) field(editor, "leftTree");
		TreePath[] selected = new TreePath[paths.length];
		for (int i = 0; i < paths.length; i++) {
			TreeNode node = (TreeNode) tree.getModel().getRoot();
			for (String label : paths[i].split("/")) {
				TreeNode parent = node;
				for (int c = 0; c < parent.getChildCount(); c++)
					if (parent.getChildAt(c).toString().equals(label))
						node = parent.getChildAt(c);
			}
			// The cast requires the tree model to be built of DefaultMutableTreeNode.
			selected[i] = new TreePath(((javax.swing.tree.DefaultMutableTreeNode) node).getPath());
		}
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPaths(selected));
	}

	/**
	 * Drags the node with the path of labels below the root onto the other (the root for ""),
	 * with the mouse, as a user does
	 */
	static void drag(XMLSchemaEditor editor, String from, String to) throws Exception {
		JTree tree = (JTree) field(editor, "leftTree");
		// getRowCount is read again on every pass, so rows that expanding a node adds below it are
		// expanded in the same loop, and every node gets bounds on screen.
		SwingUtilities.invokeAndWait(() -> {
			editor.toFront();
			for (int i = 0; i < tree.getRowCount(); i++)
				tree.expandRow(i);
		});
		Point[] at = new Point[2];
		// Each end is selected in turn so its bounds can be read; the point taken is the centre of
		// the node's label in screen coordinates, the source first and the target second.
		for (int i = 0; i < 2; i++) {
			select(editor, i == 0 ? from : to);
			Rectangle r = tree.getPathBounds(tree.getSelectionPath());
			at[i] = new Point(tree.getLocationOnScreen().x + r.x + r.width / 2, tree.getLocationOnScreen().y + r.y + r.height / 2);
		}
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		robot.mouseMove(at[0].x, at[0].y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// The pointer moves in ten equal steps, so the tree sees a drag and not a jump; for
		// example from x 100 to 200 it passes 110, 120 and so on up to 200.
		for (int i = 1; i <= 10; i++)
			robot.mouseMove(at[0].x + (at[1].x - at[0].x) * i / 10, at[0].y + (at[1].y - at[0].y) * i / 10);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// The drop is handled by events queued after the release; waiting for idle, pausing and
		// waiting again gives the editor time to finish before the tree is read.
		robot.waitForIdle();
		Thread.sleep(500);
		robot.waitForIdle();
	}

	/** Output Relational Schema into the emptied automedoutput, then the value each query gives there, a line each */
	static String outputRelational(XMLSchemaEditor editor, String... queries) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost/automedoutput", "automed", "")) {
			// Dropping and recreating the public schema removes every table, so the queries see
			// only what the menu command writes.
			c.createStatement().execute("drop schema public cascade; create schema public");
			click(editor.getJMenuBar(), "Output Relational Schema");
			String values = "";
			// Each query must return at least one row; only the first column of the first row is
			// kept, and the values are joined with newlines.
			for (String query : queries) {
				ResultSet rs = c.createStatement().executeQuery(query);
				rs.next();
				values += (values.isEmpty() ? "" : "\n") + rs.getString(1);
			}
			return values;
		}
	}

	/**
	 * Lists the subtree one node per line, two more spaces of indent per level; this is the form
	 * the tests compare against.
	 */
	static String tree(TreeNode node, String indent) {
		StringBuffer b = new StringBuffer(indent + node + "\n");
		for (int i = 0; i < node.getChildCount(); i++)
			b.append(tree(node.getChildAt(i), indent + "  "));
		return b.toString();
	}

	static String tree(XMLSchemaEditor editor) throws Exception {
		// The root's own label starts the listing with no indent.
		return tree((TreeNode) ((JTree) field(editor, "leftTree")).getModel().getRoot(), "");
	}

	@Test
	void opensTheFileTransformsAndOutputsIt() throws Exception {
		XMLSchemaEditor editor = start();
		assertEquals("XML Schema Editor", editor.getTitle());
		assertEquals("File Transform Output", editor.getJMenuBar().getMenu(0).getText() + " "
				+ editor.getJMenuBar().getMenu(1).getText() + " " + editor.getJMenuBar().getMenu(2).getText());
		// The file is opened twice, and the tree check below shows the second opening leaves a
		// single copy.
		for (int run = 0; run < 2; run++)
			choose(editor, "fileChooser", XSD);
		assertEquals("xslibrary_t\n  xsbook_t\n    xsisbn\n    xstitle\n    xsyear\n  xsloan_t\n    xsisbn\n    xsreader\n",
				tree(editor));
		// Opening stores two schemas: library_src with the xs-named objects and library with the
		// xml-named ones.
		assertTrue(Schema.getSchema("library_src").containsSchemaObject("<<xsbook_t_type,xsisbn>>"));
		assertEquals("library", editor.getSchema().getName());
		assertTrue(editor.getSchema().containsSchemaObject("<<_,xmllibrary,xmlbook>>"));

		// The conversion's printed output is captured and shown if the relational check below
		// fails.
		String out = Programs.run(a -> click(editor.getJMenuBar(), "XMLSchema to HDM"));
		assertTrue(editor.getSchema().containsSchemaObject("<<_,HDMbook,HDMtitle>>"));
		// After the conversion the schema holds the HDM objects in place of the XML ones.
		assertFalse(editor.getSchema().containsSchemaObject("<<xmlbook>>"));
		click(editor.getJMenuBar(), "HDM to Relational");
		assertTrue(editor.getSchema().containsSchemaObject("<<book,title>>"), out);
		// the foreign keys, and the key columns of a link table
		assertEquals("librarybook_link librarybook_link libraryloan_link libraryloan_link\nbook library", outputRelational(editor,
				"select string_agg(table_name, ' ' order by table_name) from information_schema.table_constraints where constraint_type = 'FOREIGN KEY'",
				"select string_agg(column_name, ' ' order by column_name) from information_schema.key_column_usage where constraint_name = 'librarybook_link_pk'"));

		// Writing the schema also writes a data file beside it, with the same name and .xml in
		// place of .xsd.
		File xsd = File.createTempFile("library", ".xsd");
		choose(editor, "fileChooserOutput", xsd.getPath());
		String written = Files.readString(xsd.toPath());
		assertTrue(written.contains("<xsd:complexType name=\"book_t\">"), written);
		assertTrue(written.contains("<xsd:key name=\"book_t_pk\"><xsd:selector xpath=\".//book\"/><xsd:field xpath=\"@isbn\"/>"), written);
		String data = Files.readString(Path.of(xsd.getPath().replace(".xsd", ".xml")));
		// The data must not use xsbook as an element name and must hold no null values.
		assertFalse(data.contains("<xsbook") || data.contains("null"), data);
		SwingUtilities.invokeAndWait(editor::dispose);
	}

	@Test
	void linksAndMakesKeysOrSaysWhyNot() throws Exception {
		XMLSchemaEditor editor = start();
		File bad = File.createTempFile("bad", ".xsd");
		// An unterminated start tag cannot be parsed, so the log reports the file and no _src
		// schema is made; the schema name would be the file name up to its first dot.
		Files.writeString(bad.toPath(), "<xsd:schema");
		choose(editor, "fileChooser", bad.getPath());
		assertTrue(log(editor).startsWith("Cannot read file:" + bad.getPath()), log(editor));
		assertFalse(Schema.exists(bad.getName().replaceFirst("\\..*", "") + "_src"));

		choose(editor, "fileChooser", XSD);
		// With nothing selected, Link and Make Primary Key each refuse and log how many elements
		// they need.
		click(editor.getJMenuBar(), "Link");
		assertTrue(log(editor).endsWith("Two elements must be selected for a link\n"), log(editor));
		click(editor.getJMenuBar(), "Make Primary Key");
		assertTrue(log(editor).endsWith("One element must be selected for a key\n"), log(editor));

		select(editor, "xsloan_t");
		click(editor.getJMenuBar(), "Make Primary Key");
		// For xsloan_t the editor finds no object to make a key, so the attempt fails and logs
		// which object is missing.
		assertTrue(log(editor).startsWith("Failed to make xsloan_t a primary key\nNo object <<_,"), log(editor));
		choose(editor, "fileChooserOutput", File.createTempFile("library", ".xsd").getPath());
		select(editor, "xsbook_t/xstitle");
		click(editor.getJMenuBar(), "Make Primary Key");
		// The numbers after # are removed before comparing; making title a key deletes its node
		// and adds one that holds it as a key, in that order.
		assertTrue(log(editor).replaceAll("#\\d+", "").endsWith("delete(library_src->library_src,<<xstitle,<<xsstring,anySimpleType>>>>,<<xstitle,<<xsstring>>>>)\n"
				+ "add(library_src->library_src,<<xsbook_t_type,<<xsbook_t_type,xstitle,<<xsstring,anySimpleType>>>>>>)\n"
				+ "Made xstitle a key.\n"), log(editor));
		// Two selections give Link its two ends: the loan's isbn is linked to the book's isbn.
		select(editor, "xsbook_t/xsisbn", "xsloan_t/xsisbn");
		click(editor.getJMenuBar(), "Link");
		assertTrue(log(editor).replaceAll("#\\d+", "").endsWith("add(library_src->library_src,<<<<xsloan_t_type,xsisbn,<<xsstring,anySimpleType>>>>,"
				+ "<<xsbook_t_type,<<xsbook_t_type,xsisbn,<<xsstring,anySimpleType>>>>>>>>)\nLinking xsisbn to xsisbn\n"), log(editor));

		// An output keeps the changed schema, cancelled dialogs open and write nothing, and the data
		// file is named after the file chosen
		String linked = editor.getSourceSchema().getName();
		Path dir = Files.createTempDirectory("out.d");
		// The chosen name has no .xsd extension, yet the data file is still library.xml beside it;
		// the schema file is then deleted so the check below can tell whether a cancel writes it
		// again.
		choose(editor, "fileChooserOutput", dir.resolve("library").toString());
		assertTrue(Files.exists(dir.resolve("library.xml")));
		Files.delete(dir.resolve("library"));
		// Cancelling each chooser acts as a user pressing Cancel; neither may change the source
		// schema or write the output file.
		for (String chooser : new String[] { "fileChooser", "fileChooserOutput" })
			SwingUtilities.invokeAndWait(((JFileChooser) field(editor, chooser))::cancelSelection);
		assertEquals(linked, editor.getSourceSchema().getName());
		assertFalse(Files.exists(dir.resolve("library")));
		SwingUtilities.invokeAndWait(editor::dispose);
	}

	@Test
	void dragsANodeIntoAnotherAndBack() throws Exception {
		XMLSchemaEditor editor = start();
		choose(editor, "fileChooser", XSD);
		// Dropping xsloan_t on xstitle makes it a child of xsbook_t where xstitle stood, and
		// xstitle no longer shows.
		drag(editor, "xsloan_t", "xsbook_t/xstitle");
		assertEquals("xslibrary_t\n  xsbook_t\n    xsisbn\n    xsloan_t\n      xsisbn\n      xsreader\n    xsyear\n", tree(editor));
		assertTrue(log(editor).replaceAll("#\\d+", "").matches("(?s)add\\(library_src->library_src,<<xsloan,xsloan_t_type>>,<<xstitle,.*"
				+ "contract\\(library_src->library_src,<<xsloan,xsoid,xsloan_t_type>>,Void\\)\n"), log(editor));
		// The empty target path selects the root, so the loan moves back to the top, now listed
		// first, and title stays gone.
		drag(editor, "xsbook_t/xsloan_t", "");
		assertEquals("xslibrary_t\n  xsloan_t\n    xsisbn\n    xsreader\n  xsbook_t\n    xsisbn\n    xsyear\n", tree(editor));
		assertTrue(log(editor).replaceAll("#\\d+", "").endsWith("add(library_src->library_src,<<_,xslibrary_t_type,<<xsloan,xsloan_t_type>>>>,"
				+ "[{y}|{x,y} <- <<_,xsbook_t_type,xsloan>>])\ndelete(library_src->library_src,<<_,xsbook_t_type,<<xsloan,xsloan_t_type>>>>,"
				+ "[{x,y}|{x,y} <- <<_,xsbook_t_type,xsloan>>])\n"), log(editor));

		// A failed nest leaves the tree; a type dropped on an only child takes its place
		File lib = File.createTempFile("lib", ".xsd");
		// The copy removes the attribute that follows the sequence holding reader, so in this tree
		// loan has only xsreader.
		Files.writeString(lib.toPath(), Files.readString(Path.of(XSD)).replaceFirst("(?s)(\"reader\".*?</xsd:sequence>)\\s*<xsd:attribute[^>]*>", "$1"));
		choose(editor, "fileChooser", lib.getPath());
		// Dropping a simple element on reader fails, and the tree is left as it was.
		drag(editor, "xsbook_t/xsyear", "xsloan_t/xsreader");
		assertEquals("xslibrary_t\n  xsbook_t\n    xsisbn\n    xstitle\n    xsyear\n  xsloan_t\n    xsreader\n", tree(editor));
		// Dropping a whole type on reader, the only child of loan, puts book in reader's place.
		drag(editor, "xsbook_t", "xsloan_t/xsreader");
		assertEquals("xslibrary_t\n  xsloan_t\n    xsbook_t\n      xsisbn\n      xstitle\n      xsyear\n", tree(editor));
		SwingUtilities.invokeAndWait(editor::dispose);

		// A type that contains itself is expanded once
		ComplexType part = new ComplexType("xspart_t");
		part.addChild(new Element("xsname", "xsstring"));
		part.addChild(new Element("xssub", "xspart_t_type"));
		Document d = new Document(new Element("xspart", "xspart_t_type"));
		d.addRootType(part);
		assertEquals("xspart_t\n  xsname\n  xssub\n", tree(new BuildJTree(d).createJTree(), ""));
	}

	@Test
	void opensTheDatabase() throws Exception {
		XMLSchemaEditor editor = start();
		click(editor.getJMenuBar(), "Open database");
		// The log holds only this line, so opening the database writes nothing else to it.
		assertEquals("Created schema automeddata from database jdbc:postgresql://localhost/automeddata", log(editor));
		assertTrue(tree(editor).contains("  xsbook_t\n    xsisbn\n    xstitle\n    xsaid\n"), tree(editor));

		// Opened again, it replaces its schemas; each HDM root is printed once; its relational
		// schema is output
		click(editor.getJMenuBar(), "Open database");
		assertEquals("Created schema automeddata from database jdbc:postgresql://localhost/automeddata", log(editor));
		Schema hdm = editor.getSchema();
		String roots = Programs.run(a -> new XMLSchemaTransform(hdm).hdmToXML());
		// Splitting on a newline followed by "/<<" gives one more piece than there are root lines,
		// so 2 means two roots were printed.
		assertEquals(2, roots.split("\n/<<").length - 1, roots);
		click(editor.getJMenuBar(), "HDM to Relational");
		// After the second open, the public schema holds exactly these two tables.
		assertEquals("author book", outputRelational(editor,
				"select string_agg(table_name, ' ' order by table_name) from information_schema.tables where table_schema = 'public'"));
		SwingUtilities.invokeAndWait(editor::dispose);
	}

	@Test
	void theMainWindowRunsTheXMLSchemaTool() throws Exception {
		XMLSchemaEditor editor = start();
		// The XML data file is opened through the same chooser as a schema.
		choose(editor, "fileChooser", XSD.replace(".xsd", ".xml"));
		SwingUtilities.invokeAndWait(Gui::openMainWindow);
		JFrame main = null;
		for (Frame f : Frame.getFrames())
			if (f.getTitle().equals("AutoMed Editor") && f.isVisible())
				main = (JFrame) f;
		@SuppressWarnings("unchecked")
		JList<String> schemas = (JList<String>) ((javax.swing.JScrollPane) main.getContentPane().getComponent(0)).getViewport().getView();
		SwingUtilities.invokeAndWait(() -> schemas.setSelectedValue("library_src", false));
		JMenuBar bar = main.getJMenuBar();
		// The command prints the schema and the data and writes test.xml in the working directory,
		// but no test.xsd; the test deletes the file so that later checks start without it.
		String out = Programs.run(a -> click(bar, "XML Schema"));
		assertTrue(out.contains("<xsd:complexType name=\"book_t\">\n    <xsd:sequence>\n      <xsd:element name=\"title\" type=\"xsd:string\"/>"), out);
		assertTrue(out.contains("<xslibrary xsisbn=\"0-14-143951-3\">\n<xstitle>Emma</xstitle>\n<xsyear>1815</xsyear>\n"
				+ "<xstitle>Dune</xstitle>\n<xsyear>1965</xsyear>\n"), out);
		String data = Files.readString(Path.of("test.xml"));
		assertTrue(data.contains("<xslibrary xsisbn=\"0-441-17271-7\">\n<xsreader>Ann</xsreader>\n"), data);
		assertFalse(Files.exists(Path.of("test.xsd")));
		Files.delete(Path.of("test.xml"));

		File xsd = File.createTempFile("library", ".xsd");
		choose(editor, "fileChooserOutput", xsd.getPath());
		String written = Files.readString(Path.of(xsd.getPath().replace(".xsd", ".xml")));
		assertTrue(written.contains("<xsbook>\n<xstitle>Emma</xstitle>\n<xsyear>1815</xsyear>\n</xsbook>\n"), written);
		assertTrue(written.contains(" xsisbn=\"0-441-17271-7\">\n<xsreader>Ann</xsreader>\n"), written);

		choose(editor, "fileChooser", XSD);
		click(bar, "XML Schema");
		// With the schema file opened in place of the data, the output holds three empty xslibrary
		// elements inside the root.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<xslibrary xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
				+ "xsi:noNamespaceSchemaLocation=\"test.xsd\">\n" + "<xslibrary>\n</xslibrary>\n".repeat(3) + "</xslibrary>",
				Files.readString(Path.of("test.xml")));
		Files.delete(Path.of("test.xml"));
		SwingUtilities.invokeAndWait(editor::dispose);
	}

	@Test
	void opensSchemasWithKeyRefsOtherTypesAndNamesUsedTwice() throws Exception {
		XMLSchemaEditor editor = start();
		String lib = Files.readString(Path.of(XSD));
		String loan = "<xsd:element name=\"reader\" type=\"xsd:string\"/>";
		// a change of library.xsd, then the schema (n: the file's name) that holds the object
		String[][] cases = {
				{"<xsd:key ", "<xsd:keyref name=\"r\" refer=\"bookKey\"><xsd:selector xpath=\"loan\"/><xsd:field xpath=\"@isbn\"/></xsd:keyref><xsd:key ", "n", "<<_,xmllibrary,xmlbook>>"},
				{"name=\"library\"", "name=\"library\" maxOccurs=\"unbounded\"", "n_src", "<<xslibrary,xsoid,xslibrary_t_type>>"},
				{"type=\"xsd:integer\"", "type=\"xsd:int\"", "n", "<<_,xmlbook,xmlyear>>"},
				{"name=\"isbn\" type=\"xsd:string\"", "name=\"isbn\" type=\"xsd:date\"", "n", "<<_,xmllibrary,xmlbook>>"},
				{loan, loan + "<xsd:element name=\"title\" type=\"xsd:string\"/>", "n_src", "<<_,xsloan_t_type,<<xstitle,xsstring>>>>"},
				{"<xsd:attribute name=\"isbn\" type=\"xsd:string\"/>\n          </xsd:complexType>\n        </xsd:element>\n      </xsd:sequence>",
						"<xsd:attribute name=\"title\" type=\"xsd:string\"/></xsd:complexType></xsd:element></xsd:sequence>", "n_src", "<<xsloan_t_type,xstitle>>"},
				{"@isbn\"/>\n    </xsd:key>", "title\"/></xsd:key><xsd:keyref name=\"r\" refer=\"bookKey\"><xsd:selector xpath=\"loan\"/><xsd:field xpath=\"@isbn\"/></xsd:keyref>", null, null}};
		// Each case replaces c[0] with c[1] in a copy of the library schema; c[2] names the schema
		// that must hold object c[3], with n standing for the copy's file name without .xsd, and a
		// null c[2] means the open must fail with a missing-key message.
		String[] names = new String[cases.length];
		for (int i = 0; i < cases.length; i++) {
			String[] c = cases[i];
			File f = File.createTempFile("lib", ".xsd");
			Files.writeString(f.toPath(), lib.replace(c[0], c[1]));
			choose(editor, "fileChooser", f.getPath());
			String n = names[i] = f.getName().replace(".xsd", "");
			if (c[2] == null)
				assertTrue(log(editor).startsWith("No object <<xstitle_pk,"), log(editor));
			else
				assertTrue(Schema.exists(c[2].replace("n", n)) && Schema.getSchema(c[2].replace("n", n)).containsSchemaObject(c[3]), c[1]);
			// Where the case checks the schema named n itself, the bare type object must not be in
			// it.
			if (c[2] != null && c[2].equals("n"))
				assertFalse(Schema.getSchema(n).containsSchemaObject("<<xsbook_t_type>>"), c[1]);
		}

		choose(editor, "fileChooser", XSD);
		// the nests of an element typed by a string key, and of one of type xsd:int, have their (empty) extents
		for (String[] q : new String[][] {{"library", "<<_,xmllibrary,xmlbook>>"}, {names[2], "<<_,xmlbook,xmlyear>>"}}) {
			ASG asg = new ASG(q[1]);
			new QueryReformulator(Schema.getSchema(q[0]), new Schema[] {Schema.getSchema(q[0] + "_src")}).reformulate(asg);
			new FragmentProcessor().process(asg);
			new Evaluator(new StandardFunctionTable()).evaluate(asg);
			assertEquals("[]", ASG.fromASG(asg));
		}
		SwingUtilities.invokeAndWait(editor::dispose);
	}

	@Test
	void outputsEveryRowOfADocumentOnce() throws Exception {
		XMLSchemaEditor editor = start();
		File xml = File.createTempFile("shelf", ".xml");
		// The data has books with and without a year and magazines with and without a title, so
		// rows with missing children must each be written once.
		Files.writeString(xml.toPath(), "<shelf><book><title>Emma</title></book><book><title>Dune</title><year>1965</year></book>"
				+ "<book><title>Ulysses</title><year>1922</year></book><book><title>Beloved</title><year>1987</year></book>"
				+ "<magazine><issue>3</issue></magazine><magazine><title>Wired</title><issue>4</issue></magazine></shelf>");
		choose(editor, "fileChooser", xml.getPath());
		File xsd = File.createTempFile("shelf", ".xsd");
		choose(editor, "fileChooserOutput", xsd.getPath());
		String data = Files.readString(Path.of(xsd.getPath().replace(".xsd", ".xml")));
		// The first book, which has no year, and the first magazine, which has no title, are
		// written with only the children they have.
		assertTrue(data.contains("<xsbook>\n<xstitle>Emma</xstitle>\n</xsbook>\n<xsmagazine>\n<xsissue>3</xsissue>\n</xsmagazine>\n</xsshelf_t>"), data);
		assertTrue(data.contains("<xstitle>Beloved</xstitle>"), data);
		SwingUtilities.invokeAndWait(editor::dispose);
	}
}
