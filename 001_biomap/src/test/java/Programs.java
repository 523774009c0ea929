import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs an example program's main and returns what it printed.
 */
class Programs {

	interface Main {
		void run(String[] args) throws Exception;
	}

	static String run(Main main, String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			main.run(args);
		} finally {
			System.setOut(out);
		}
		out.print(buffer);
		return buffer.toString();
	}

	/**
	 * Runs an example program in a JVM of its own, for programs that end by System.exit, and
	 * returns its exit status followed by a newline and what it printed
	 */
	static String exec(String main, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), main));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String printed = new String(p.getInputStream().readAllBytes());
		return p.waitFor() + "\n" + printed;
	}
}
