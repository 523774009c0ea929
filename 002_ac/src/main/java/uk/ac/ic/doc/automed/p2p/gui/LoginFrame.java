/*
 * Takes a peer name, checks it with P2PProtocol, then asks the application to start the peer and
 * mark it logged in, showing any failure in an error box. The frame registers itself with the
 * state handler that it passes on, so each state change appears in its title.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import uk.ac.ic.doc.automed.p2p.protocol.P2PProtocol;
import uk.ac.ic.doc.automed.p2p.state.PeerStateHandler;
import uk.ac.ic.doc.automed.p2p.state.StateChangedListener;

/**
 * Asks for the name of the peer, starts the peer under that name and logs it in.
 */
public class LoginFrame extends JFrame implements StateChangedListener {

	private final PeerApplication app;
	private final PeerStateHandler handler;
	private final JTextField name = new JTextField(20);

	public LoginFrame(PeerApplication app, PeerStateHandler handler) {
		super("AutoMed P2P Login");
		this.app = app;
		this.handler = handler;
		handler.addListener(this);
		// Closing this window ends the JVM, unlike MainFrame windows, which only hide.
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		getContentPane().setLayout(new FlowLayout());
		getContentPane().add(new JLabel("Peer name"));
		name.setName("Peer name");
		getContentPane().add(name);
		JButton login = new JButton("Log in");
		login.setName("Log in");
		login.addActionListener(e -> login());
		getContentPane().add(login);
		pack();
	}

	private void login() {
		// Surrounding spaces are trimmed before the check, so " p1 " logs in as "p1".
		String peerName = name.getText().trim();
		if (!P2PProtocol.isLegalPeerName(peerName)) {
			P2PGui.error(this, "Wrong Input", "peer name is not a valid name");
			return;
		}
		try {
			// initPeer runs before loggedIn; if it throws, loggedIn is skipped and the frame stays
			// open for another try.
			app.initPeer(peerName, handler);
			app.loggedIn();
		} catch (Exception e) {
			P2PGui.error(this, "Unable to log in", e);
		}
	}

	public void performStateAction(int newState) {
		setTitle("AutoMed P2P Login (state " + newState + ")");
	}

	public void close() {
		dispose();
	}
}
