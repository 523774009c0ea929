import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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
}
