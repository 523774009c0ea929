/*
 * Runs the peer-to-peer jobs in a fixed order on one test instance, so state set up by earlier
 * tests carries into later ones. The directory server and peer alice run as child JVMs, and bob
 * runs in this JVM. The @BeforeAll step writes the directory and peer configuration files to a
 * temporary directory and writes alice's repository settings. Bob works through his windows and
 * asks the directory questions through his peer's message handler. Alice is driven one line at a
 * time over her process's standard input, and each answer is read back from her ">> " output line.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.p2p.AutoMedPeer;
import uk.ac.ic.doc.automed.p2p.FailReplyException;
import uk.ac.ic.doc.automed.p2p.directory.PeerDescription;
import uk.ac.ic.doc.automed.p2p.directory.SchemaDescription;
import uk.ac.ic.doc.automed.p2p.gui.PeerApplication;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * The peer-to-peer jobs, in order: the directory server in a process of its own, peer alice (and
 * carol) in processes of their own with a second set of repositories, and peer bob in this JVM,
 * each driven through its windows.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class P2PTest {

	/**
	 * These window titles are used to find bob's main window, the directory view and the list of
	 * peers that publish a schema.
	 */
	static final String BOB = "AutoMed P2P Public Schemas", DIRECTORY = "AutoMed P2P Directory View",
			PEERS = "Peers publishing public schema";

	/**
	 * Every child JVM uses this temporary directory as its working directory, so the relative
	 * config file names resolve there.
	 */
	Path dir;
	/**
	 * The directory's TCP port. Its UDP port is always port + 1.
	 */
	int port;
	String aliceSettings;
	/**
	 * Every process started through start() is kept here so stop() can kill it.
	 */
	List<Process> processes = new ArrayList<Process>();
	Process directory, alice;
	/**
	 * Alice's standard output and standard input. Both are set in peersLogIn and used by alice().
	 */
	BufferedReader aliceOut;
	PrintStream aliceIn;

	@BeforeAll
	void settings() throws Exception {
		// The whole class is skipped when there is no display, because the peers open windows.
		assumeFalse(GraphicsEnvironment.isHeadless(), "the peers need a display");
		dir = Files.createTempDirectory("p2p");
		Files.writeString(dir.resolve("p2p_directory_repository.cfg"), "jdbcurl jdbc:h2:" + dir
				+ "/directory;DATABASE_TO_LOWER=TRUE\nusername p2p\npassword p2p\njdbcdriver org.h2.Driver\n");
		port = freePorts();
		// psActive, psInactive and psFlush set the status codes shown in rows such as "(alice,
		// ac)". The short hello, hold and flush times let stoppedPeerAged watch a peer become
		// inactive and then get flushed.
		Files.writeString(dir.resolve("p2p_directory_server.cfg"), "serverPort " + port + "\nudpServerPort " + (port + 1) + "\npsActive ac\n"
				+ "psInactive in\npsFlush fl\nhelloTime 2\nholdTime 2\nflushTime 1\nudpThreadInterval 100\n");
		Files.writeString(dir.resolve("p2p_peer.cfg"), "serverHost 127.0.0.1\nserverPort " + port + "\nudpServerHost 127.0.0.1\n"
				+ "udpServerPort " + (port + 1) + "\npeerHost 127.0.0.1\npacketBufferSize 512\nhelloTime 500\nupdateTime 1000\n");
		// alice's repositories: those of this JVM with a b after the prefix (automed_str: automedb_str)
		Properties p = new Properties();
		p.load(getClass().getResourceAsStream("/uk/ac/ic/doc/automed/repository.properties"));
		// Only the server key keeps its value. In every other value, a b is added before the first
		// underscore after which only word characters run to the end.
		for (String key : p.stringPropertyNames())
			if (!key.equals("server"))
				p.setProperty(key, p.getProperty(key).replaceAll("_(\\w+)$", "b_$1"));
		aliceSettings = dir.resolve("alice.properties").toString();
		p.store(Files.newOutputStream(Path.of(aliceSettings)), null);
	}

	/**
	 * The first TCP port from 47150 that is free with the UDP port after it (the system may have
	 * lent one to a connection)
	 */
	static int freePorts() {
		// Ports are tried in pairs, 47150/47151, 47152/47153 and so on, so that TCP and UDP sit
		// next to each other. The sockets are closed before the method returns, which lets the
		// directory bind the ports.
		for (int port = 47150;; port += 2)
			try (java.net.ServerSocket tcp = new java.net.ServerSocket(port); java.net.DatagramSocket udp = new java.net.DatagramSocket(port + 1)) {
				return port;
			} catch (java.io.IOException e) {
				// If the pair starting at 47182 also fails, the last exception is thrown.
				if (port > 47180)
					throw new RuntimeException(e);
			}
	}

	@AfterAll
	void stop() throws Exception {
		// Bob's peer exists only if peersLogIn got far enough to create it.
		if (AutoMedPeer.getAutoMedPeer() != null)
			AutoMedPeer.getAutoMedPeer().close();
		for (java.awt.Window w : java.awt.Window.getWindows())
			w.dispose();
		for (Process p : processes)
			p.destroyForcibly();
	}

	ProcessBuilder java(String main, String... args) {
		// The child JVM uses the same classpath and is given alice's repository settings, so every
		// child works on the second set of repositories.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Dautomed.repository=" + aliceSettings, main));
		command.addAll(Arrays.asList(args));
		// The child's error output goes straight to the test's stderr. The one-off runs in run()
		// merge it into their output instead.
		return new ProcessBuilder(command).directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT);
	}

	Process start(String main, String... args) throws Exception {
		Process p = java(main, args).start();
		processes.add(p);
		return p;
	}

	String run(String main, String... args) throws Exception {
		// All output is read before waitFor, so the process cannot block on a full pipe. A
		// non-zero exit status fails with that output as the message.
		Process p = java(main, args).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	/**
	 * Sends one command and returns the first line after it that starts with ">> ", with the
	 * prefix removed. Other lines are skipped. If alice's output ends first, an AssertionError is
	 * thrown.
	 */
	String alice(String command) throws Exception {
		aliceIn.println(command);
		aliceIn.flush();
		for (String line; (line = aliceOut.readLine()) != null;)
			if (line.startsWith(">> "))
				return line.substring(3);
		throw new AssertionError("alice stopped");
	}

	List<String> peersOf(String schema) throws Exception {
		List<String> names = new ArrayList<String>();
		// This asks the directory through bob's peer, so it works only after bob has logged in.
		for (Object pd : AutoMedPeer.getAutoMedPeer().getMessageHandler().getPeersImplementing(schema))
			names.add(((PeerDescription) pd).name);
		return names;
	}

	List<String> publicSchemas() throws Exception {
		List<String> rows = new ArrayList<String>();
		for (Object sd : AutoMedPeer.getAutoMedPeer().getMessageHandler().getAllPublicSchemas())
			rows.add(sd.toString());
		return rows;
	}

	/** The directory's tables are made and the directory serves */
	@Test
	@Order(1)
	void directoryStarts() throws Exception {
		// Creates the directory's tables, and the query below checks that all five exist.
		run("uk.ac.ic.doc.automed.p2p.directory.P2PDirectoryRepository");
		try (Connection c = DriverManager.getConnection("jdbc:h2:" + dir + "/directory;DATABASE_TO_LOWER=TRUE", "p2p", "p2p");
				ResultSet rs = c.createStatement().executeQuery("select count(*) from information_schema.tables where table_name in "
						+ "('peer_info','public_schema_info','peer_schema','model','schema_profile')")) {
			rs.next();
			assertEquals(5, rs.getInt(1));
		}
		directory = start("uk.ac.ic.doc.automed.p2p.directory.P2PDirectory");
		BufferedReader out = new BufferedReader(new InputStreamReader(directory.getInputStream()));
		String line;
		// Skips the directory's startup lines until the listening line appears.
		while (!(line = out.readLine()).startsWith("P2PDirectory listening"))
			;
		assertEquals("P2PDirectory listening on TCP port " + port + " and UDP port " + (port + 1), line);
		// A background thread keeps reading the directory's output, so the process cannot stall on
		// a full pipe.
		new Thread(() -> out.lines().count()).start();
	}

	/** Alice and bob log in and register; an illegal name is refused */
	@Test
	@Order(2)
	void peersLogIn() throws Exception {
		// These runs are child JVMs, so they prepare alice's repositories and leave bob's alone.
		run("DefineRepository");
		run("UniversityDatabaseWrapping", "-schema", "uni_s1");
		run("UniversityDatabaseWrapping", "-schema", "uni_s2");
		alice = start("P2PPeerProcess", "p2p_peer.cfg");
		aliceOut = new BufferedReader(new InputStreamReader(alice.getInputStream()));
		aliceIn = new PrintStream(alice.getOutputStream(), true);
		// The peer process prints the dialog's answer only when the name has a space in it, so
		// this shows the refusal.
		assertEquals("Wrong Input: peer name is not a valid name", alice("login al ice"));
		assertTrue(alice("login alice").endsWith("(Peer alice)"));

		// Bob's own repository is set up in this JVM.
		Programs.run(DefineRepository::main);
		AppToolKit.getConfig(dir.resolve("p2p_peer.cfg").toString());
		new PeerApplication();
		Windows.type("AutoMed P2P Login", "Peer name", "bob");
		Windows.click("AutoMed P2P Login", "Log in");
		Windows.window(BOB + " from: ");
		assertEquals("bob", AutoMedPeer.getAutoMedPeer().getName());
	}

	/** Alice publishes uni_s1; bob sees it, gets it with its model and implements it */
	@Test
	@Order(3)
	void schemaShared() throws Exception {
		assertEquals("Success: The operation succeeded", alice("publish uni_s1 University one"));
		// Each row has the form "schema: description (peer, status)", and ac is the active status
		// from the server config.
		assertTrue(publicSchemas().contains("uni_s1: University one (alice, ac)"));
		// Asking for a schema that nobody has published fails with a FailReplyException.
		assertThrows(FailReplyException.class, () -> AutoMedPeer.getAutoMedPeer().getMessageHandler().getPublicSchema("uni_s9"));
		Windows.press(BOB, "Directory view");
		Windows.press(DIRECTORY, "Refresh");
		Windows.select(DIRECTORY, "uni_s1");
		Windows.click(DIRECTORY, "Get schema");
		assertEquals("Success: The operation succeeded", Windows.answer());
		// Getting the schema also brought its model into bob's repository.
		assertTrue(Model.exists("sql_22"));
		Windows.click(DIRECTORY, "Get schema");
		// A second get of the same schema is refused.
		assertTrue(Windows.answer().startsWith("Unable to get schema properly: FailedOperationException"));
		assertEquals(Schema.getSchema("uni_s1").getAllSchemeNamesString(false, -1, -1).length() > 100, true);
		Windows.click(DIRECTORY, "Advertise");
		assertEquals("Success: The operation succeeded", Windows.answer());
		Windows.press(BOB, "Refresh");
		Windows.await("uni_s1 in bob's schemas", () -> Windows.items(BOB).toString().contains("uni_s1") ? "" : null);
		Windows.press(DIRECTORY, "Show peers");
		// Only the first 18 characters are compared, because the port follows them and changes
		// between runs.
		assertEquals("[alice (127.0.0.1:", Windows.items(PEERS).toString().substring(0, 18));
		assertEquals(Arrays.asList("alice", "bob"), peersOf("uni_s1"));
	}

	/** Bob queries and brokers alice's data, builds her pathways and wraps her schema */
	@Test
	@Order(4)
	void requestsReachAlice() throws Exception {
		// Selects the names of the rows whose i is below 3. In alice's data those are Ann and Bob.
		String query = "[n | {i,n} <- <<staff,name>>; i < 3]";
		Windows.select(PEERS, "alice");
		Windows.click(PEERS, "Query...");
		Windows.fill("Query  peer alice", "Query", query);
		assertEquals("Got result: : ['Ann','Bob']", Windows.answer());
		Windows.click(PEERS, "Broker...");
		Windows.fill("Broker  peer alice", "Query", query);
		// The broker's answer puts each answering peer's name before its result and ends with a
		// newline.
		assertEquals("Got result: : alice: ['Ann','Bob']\n", Windows.answer());

		Windows.click(PEERS, "Path to source");
		assertEquals("Success: The operation succeeded", Windows.answer());
		// Path to source links bob's uni_s1 to uni_s1_src with an ident step.
		assertEquals("ident", Transformation.getTransformation(Schema.getSchema("uni_s1"), Schema.getSchema("uni_s1_src")).getKind());
		// Alice contracts the last object of her uni_s1 and names the result uni_s1_min.
		assertEquals("derived uni_s1_min", alice("derive uni_s1 uni_s1_min"));
		Windows.click(PEERS, "Pathway...");
		Windows.fill("Pathway Schemas from alice", "to schema", "uni_s1_min");
		assertEquals("Success: The operation succeeded", Windows.answer());
		// Bob's pathway to alice's uni_s1_min is a single contract step.
		assertEquals("contract", Transformation.getTransformation(Schema.getSchema("uni_s1"), Schema.getSchema("uni_s1_min")).getKind());

		assertEquals("Success: The operation succeeded", alice("publish uni_s2 University two"));
		Windows.press(DIRECTORY, "Refresh");
		Windows.select(DIRECTORY, "uni_s2");
		Windows.press(DIRECTORY, "Show peers");
		// Waits until the peers list, refreshed for uni_s2, shows alice.
		Windows.await("uni_s2's peers", () -> Windows.items(PEERS).toString().contains("alice") ? "" : null);
		Windows.select(PEERS, "alice");
		Windows.click(PEERS, "Wrap");
		assertEquals("Wrapper Created: Public schema uni_s2 wrapped from alice", Windows.answer());
		// This asks bob's repository directly with an empty peer list. The result shows that the
		// wrapped uni_s2 gives back alice's data.
		String result = new uk.ac.ic.doc.automed.p2p.BrokerRequestReceiver(new uk.ac.ic.doc.automed.p2p.messages.applicationlayer.BrokerAllQuery(
				new ArrayList(), "[n | {i,n} <- <<person,name>>; i < 7]", "uni_s2").getAbstractMessage()).getResultFromRepository();
		assertEquals("['Eve','Frank']", result);
	}

	/** A peer that stops is aged to inactive, then flushed */
	@Test
	@Order(5)
	void stoppedPeerAged() throws Exception {
		Process carol = start("P2PPeerProcess", "p2p_peer.cfg");
		PrintStream in = new PrintStream(carol.getOutputStream(), true);
		in.println("login carol");
		in.println("publish uni_s1 University one");
		// Carol publishes the same schema as alice. Her row moves from ac to in after she is
		// killed, and then disappears.
		Windows.await("carol active", () -> rows().contains("uni_s1: University one (carol, ac)") ? "" : null);
		carol.destroyForcibly();
		Windows.await("carol inactive", () -> rows().contains("uni_s1: University one (carol, in)") ? "" : null);
		Windows.await("carol flushed", () -> rows().toString().contains("carol") ? null : "");
		assertFalse(peersOf("uni_s1").contains("carol"));
		// Alice's row is still active, so the aging reached only the stopped peer.
		assertTrue(rows().contains("uni_s1: University one (alice, ac)"));
	}

	/**
	 * Wraps checked exceptions so the call can be used inside the await lambdas.
	 */
	List<String> rows() {
		try {
			return publicSchemas();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Alice's query-cache viewer shows the queries she answered; Exit unregisters her */
	@Test
	@Order(6)
	void cacheViewedAndExit() throws Exception {
		// The cache holds the uni_s1 query and the uni_s2 query that alice answered.
		assertEquals("[uni_s1: [n | {i,n} <- <<staff,name>>; i < 3] = ['Ann','Bob'], "
				+ "uni_s2: [n | {i,n} <- <<person,name>>; i < 7] = ['Eve','Frank']]", alice("cache"));
		// Exit prints no ">> " line, so it is sent directly instead of through alice(), and the
		// exit status shows it ended normally.
		aliceIn.println("exit");
		assertEquals(0, alice.waitFor());
		Windows.await("alice flushed", () -> rows().toString().contains("alice") ? null : "");
		assertEquals(Arrays.asList("bob"), peersOf("uni_s1"));
	}

	/** A message with a schema's tree is written, read back and written again the same */
	@Test
	@Order(7)
	void messageRoundTrip() throws Exception {
		// The program writes XML_OUT.xml and XML_IN.xml to the working directory, which is the
		// temporary directory.
		run("uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage");
		String out = Files.readString(dir.resolve("XML_OUT.xml"));
		assertTrue(out.contains("<AutoMedTree>") && out.contains("<value>item3</value>"));
		assertEquals(out, Files.readString(dir.resolve("XML_IN.xml")));
	}

	/** Bob opens the editor, whose tool list starts another peer application */
	@Test
	@Order(8)
	void editorAndTool() throws Exception {
		Windows.press(BOB, "Open editor");
		Windows.select("AutoMed Editor", "uni_s1");
		javax.swing.JMenuBar bar = ((javax.swing.JFrame) Windows.window("AutoMed Editor")).getJMenuBar();
		// Searches every menu for the P2P Peer item and clicks it on the Swing event thread.
		for (int i = 0; i < bar.getMenuCount(); i++)
			for (int j = 0; j < bar.getMenu(i).getItemCount(); j++)
				if (bar.getMenu(i).getItem(j).getText().equals("P2P Peer"))
					javax.swing.SwingUtilities.invokeAndWait(bar.getMenu(i).getItem(j)::doClick);
		Windows.window("AutoMed P2P Login");
	}
}
