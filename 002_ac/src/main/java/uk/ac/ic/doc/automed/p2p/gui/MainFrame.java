package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Collection;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * A window of the peer application: a list that the application fills, with buttons under it.
 */
public abstract class MainFrame extends JFrame {

	protected final PeerApplication app;
	protected final JList list = new JList();
	private final JPanel buttons = new JPanel(new GridLayout(0, 3));

	public MainFrame(PeerApplication app) {
		this.app = app;
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(700, 320);
	}

	/**
	 * Shows the title and the objects the application gives for this window
	 */
	public void setTitleAndObjects() {
		setTitle(app.getTitleFor(this));
		Collection objects = app.getObjectsFor(this);
		list.setListData(objects == null ? new Object[0] : objects.toArray());
	}

	protected void addButton(String label, Runnable action) {
		JButton button = new JButton(label);
		button.setName(label);
		button.addActionListener(e -> action.run());
		buttons.add(button);
	}

	/**
	 * Adds a button that acts on the selected object
	 */
	protected void addSelectionButton(String label, Consumer action) {
		addButton(label, () -> {
			if (list.getSelectedValue() == null)
				P2PGui.inform(this, label, "Select an item first");
			else
				action.accept(list.getSelectedValue());
		});
	}

	protected void addRefreshButton() {
		addButton("Refresh", () -> {
			app.refreshFor(this);
			setTitleAndObjects();
		});
	}
}
