package uk.ac.ic.doc.automed.editor;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The window of a tool that the editor runs.
 */
public abstract class GUITool extends JFrame {

	/**
	 * Prints the exception and, when there is a display, shows its message in a dialog
	 */
	public static void reportException(Exception e) {
		e.printStackTrace();
		if (!GraphicsEnvironment.isHeadless())
			JOptionPane.showMessageDialog(null, String.valueOf(e.getMessage()), e.getClass().getSimpleName(),
					JOptionPane.ERROR_MESSAGE);
	}
}
