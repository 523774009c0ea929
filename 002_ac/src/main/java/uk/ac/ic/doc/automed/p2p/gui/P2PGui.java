/*
 * Static helpers that show modal message boxes centred over a parent component.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * The message boxes of the peer application.
 */
public class P2PGui {

	public static void error(Component parent, String title, String message) {
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Prints the stack trace to standard error, then shows the exception's simple class name and
	 * message, such as "SQLException: timeout"; a null message shows as "null".
	 */
	public static void error(Component parent, String title, Throwable e) {
		e.printStackTrace();
		error(parent, title, e.getClass().getSimpleName() + ": " + e.getMessage());
	}

	public static void inform(Component parent, String title, String message) {
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void informSuccess(Component parent) {
		inform(parent, "Success", "The operation succeeded");
	}
}
