package extend;

/**
 * The script log: lines go to standard output, where a run shows what the game printed.
 */
public final class Logger {
	public static void log(String text) {
		System.out.println(text);
	}
}
