package uk.ac.ic.doc.automed.editor;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import uk.ac.ic.doc.automed.reps.Schema;

/**
 * The editor's main window: the schemas of the repository, and the Tools menu, whose items run a
 * tool's static entry point <code>UserActionResult name(Object[] args)</code> with the selected
 * schema as args[0].
 */
public class Gui {

	/** The tools: menu label, class and static entry point */
	static final String[][] TOOLS = {
		{"XML Schema", "uk.ac.ic.doc.automed.editor.XMLSchemaEditor", "loadSchema"},
		{"P2P Peer", "uk.ac.ic.doc.automed.p2p.gui.PeerApplication", "getTool"},
	};

	private static Gui mainWindow;

	private final JFrame frame = new JFrame("AutoMed Editor");
	private final JList<String> schemas = new JList<String>();

	private Gui() {
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		schemas.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		frame.getContentPane().add(new JScrollPane(schemas));
		JMenuBar menuBar = new JMenuBar();
		JMenu schemaMenu = new JMenu("Schema");
		JMenuItem refresh = new JMenuItem("Refresh");
		refresh.addActionListener(e -> refresh());
		schemaMenu.add(refresh);
		menuBar.add(schemaMenu);
		JMenu toolMenu = new JMenu("Tools");
		for (String[] tool : TOOLS) {
			JMenuItem item = new JMenuItem(tool[0]);
			item.addActionListener(e -> runTool(tool[1], tool[2]));
			toolMenu.add(item);
		}
		menuBar.add(toolMenu);
		frame.setJMenuBar(menuBar);
		frame.setSize(400, 300);
	}

	/**
	 * Shows the main window, made the first time, with the schemas now in the repository
	 */
	public static void openMainWindow() {
		if (mainWindow == null)
			mainWindow = new Gui();
		mainWindow.refresh();
		mainWindow.frame.setVisible(true);
	}

	public static void main(String[] args) {
		openMainWindow();
	}

	public JFrame getFrame() {
		return frame;
	}

	/**
	 * Keeps the program running when the window is closed, as a peer that opened it does
	 */
	public void protect() {
		frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
	}

	private void refresh() {
		schemas.setListData(Schema.getSchemaNames());
	}

	/**
	 * Runs a tool's entry point on the selected schema; its failures are reported
	 */
	private void runTool(String className, String method) {
		try {
			if (schemas.getSelectedValue() == null)
				throw new IllegalStateException("Select a schema first");
			Object[] args = {Schema.getSchema(schemas.getSelectedValue())};
			Class.forName(className).getMethod(method, Object[].class).invoke(null, (Object) args);
		} catch (InvocationTargetException e) {
			GUITool.reportException(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
		} catch (Exception e) {
			GUITool.reportException(e);
		}
	}
}
