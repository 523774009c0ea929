/*
 * Builds a modal form of label and value rows: read-only rows from a map, then one 30-column text
 * field per editable label. OK or Cancel hides the dialog and records which was pressed. Because
 * the dialog is modal, setVisible(true) returns only once it is hidden, after which the caller
 * checks isOK and reads each field by its label.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A modal dialog that shows fixed values and asks for others, each with its label.
 */
public class InputDialog extends JDialog {

	private final Map<String, JTextField> fields = new HashMap<String, JTextField>();
	private boolean ok;

	public InputDialog(Frame owner, PeerApplication app, String title, String[] editableLabels) {
		this(owner, app, title, new HashMap(), editableLabels);
	}

	public InputDialog(Frame owner, PeerApplication app, String title, Map fixed, String[] editableLabels) {
		super(owner, title, true);
		// Zero rows with two columns lets the grid grow by one row per label pair.
		JPanel form = new JPanel(new GridLayout(0, 2));
		// Fixed rows come first, in the map's own iteration order.
		for (Iterator iter = fixed.keySet().iterator(); iter.hasNext();) {
			Object label = iter.next();
			form.add(new JLabel(label.toString()));
			form.add(new JLabel(String.valueOf(fixed.get(label))));
		}
		for (String label : editableLabels) {
			JTextField field = new JTextField(30);
			field.setName(label);
			// A repeated label replaces the earlier field in the map, so getField returns the last
			// one although both are shown.
			fields.put(label, field);
			form.add(new JLabel(label));
			form.add(field);
		}
		JPanel buttons = new JPanel();
		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> close(true));
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> close(false));
		buttons.add(okButton);
		buttons.add(cancel);
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
	}

	private void close(boolean ok) {
		this.ok = ok;
		setVisible(false);
	}

	public void setVisible(boolean visible) {
		// Resetting on each showing makes a close from the window frame, which bypasses close,
		// count as Cancel.
		if (visible)
			ok = false;
		super.setVisible(visible);
	}

	public boolean isOK() {
		return ok;
	}

	public String getField(String label) {
		// Throws NullPointerException for a label that was not among the editable labels.
		return fields.get(label).getText();
	}
}
