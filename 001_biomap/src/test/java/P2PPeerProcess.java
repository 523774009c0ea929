import java.io.BufferedReader;
import java.io.InputStreamReader;

import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.p2p.gui.PeerApplication;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * A peer application in a process of its own, for the tests: it reads the peer settings file
 * named by the argument, then does what each line of its input says through the peer's windows
 * and prints what they show.
 */
public class P2PPeerProcess {

	static final String MAIN = "AutoMed P2P Public Schemas";

	public static void main(String[] args) throws Exception {
		AppToolKit.getConfig(args[0]);
		new PeerApplication();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.split(" ", 3);
			if (w[0].equals("login")) {
				Windows.type("AutoMed P2P Login", "Peer name", line.substring(6));
				Windows.click("AutoMed P2P Login", "Log in");
				if (line.substring(6).contains(" "))
					System.out.println(">> " + Windows.answer());
				else
					System.out.println(">> " + ((java.awt.Frame) Windows.window(MAIN)).getTitle());
			} else if (w[0].equals("publish")) {
				Windows.click(MAIN, "Publish schema...");
				Windows.fill("Write Schema Name", "Schema Name", w[1], "Schema Description", w[2]);
				System.out.println(">> " + Windows.answer());
			} else if (w[0].equals("derive")) {
				SchemaObject[] objects = Schema.getSchema(w[1]).getSchemaObjects();
				Schema.getSchema(w[1]).applyContractTransformation(objects[objects.length - 1], null, null).setName(w[2]);
				System.out.println(">> derived " + w[2]);
			} else if (w[0].equals("cache")) {
				Windows.click(MAIN, "Query cache viewer");
				Windows.sleep(500);
				System.out.println(">> " + Windows.items("Query cache viewer"));
			} else if (w[0].equals("exit"))
				Windows.click(MAIN, "Exit");
			System.out.flush();
		}
	}
}
