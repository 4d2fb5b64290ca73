/* Stand-in for the outside library system.io (not served by any registry): only the members this project calls. */
package system.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The process console: standard input and output.
 */
public final class Console {
	private Console() {
	}

	private static BufferedReader in;

	/**
	 * The next line typed, or null at the end of input.
	 */
	public static synchronized String readLine() throws IOException {
		if (in == null)
			in = new BufferedReader(new InputStreamReader(System.in));
		return in.readLine();
	}

	public static void WriteLine(String text) {
		System.out.println(text);
	}
}
