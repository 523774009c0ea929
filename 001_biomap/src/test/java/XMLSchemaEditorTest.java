import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.ac.ic.doc.automed.editor.XMLSchemaEditor;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * The XML Schema editor, driven as a user runs it, on the display that DISPLAY names (Xvfb).
 */
class XMLSchemaEditorTest {

	static final String XSD = new File("src/main/resources/xmlschema/library.xsd").getAbsolutePath();

	@BeforeAll
	static void repository() throws Exception {
		Programs.run(DefineRepository::main);
	}

	/**
	 * Starts the editor by its main and returns its window
	 */
	static XMLSchemaEditor start() throws Exception {
		SwingUtilities.invokeAndWait(() -> XMLSchemaEditor.main(new String[0]));
		XMLSchemaEditor editor = null;
		for (Frame f : Frame.getFrames())
			if (f instanceof XMLSchemaEditor && f.isVisible())
				editor = (XMLSchemaEditor) f;
		return editor;
	}

	static Object field(Object o, String name) throws Exception {
		Field f = XMLSchemaEditor.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Clicks the menu item with the label, as a user does
	 */
	static void click(XMLSchemaEditor editor, String label) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (int m = 0; m < editor.getJMenuBar().getMenuCount(); m++) {
				JMenu menu = editor.getJMenuBar().getMenu(m);
				for (int i = 0; i < menu.getItemCount(); i++)
					if (menu.getItem(i).getText().equals(label))
						menu.getItem(i).doClick();
			}
		});
	}

	/**
	 * Chooses the file in the open dialog, as the user does once File > Open file has shown it
	 */
	static void open(XMLSchemaEditor editor, String path) throws Exception {
		JFileChooser chooser = (JFileChooser) field(editor, "fileChooser");
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(new File(path));
			chooser.approveSelection();
		});
	}

	static String tree(TreeNode node, String indent) {
		StringBuffer b = new StringBuffer(indent + node + "\n");
		for (int i = 0; i < node.getChildCount(); i++)
			b.append(tree(node.getChildAt(i), indent + "  "));
		return b.toString();
	}

	@Test
	void opensTheFileAndTransformsIt() throws Exception {
		XMLSchemaEditor editor = start();
		assertEquals("XML Schema Editor", editor.getTitle());
		open(editor, XSD);
		JTree tree = (JTree) field(editor, "leftTree");
		String shown = tree((TreeNode) tree.getModel().getRoot(), "");
		System.out.println(shown);
		System.out.println(((JTextArea) field(editor, "textArea")).getText());
		Schema.getSchema("library_src").listSchema();
		editor.getSchema().listSchema();
		click(editor, "XMLSchema to HDM");
		System.out.println("LOG " + ((JTextArea) field(editor, "textArea")).getText());
		editor.getSchema().listSchema();
		click(editor, "HDM to Relational");
		editor.getSchema().listSchema();
	}
}
