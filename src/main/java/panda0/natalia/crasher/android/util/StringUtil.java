package panda0.natalia.crasher.android.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtil {
	/**
	 * The throwable's stack trace: the reason on the first line, then a line per frame, causes
	 * included.
	 */
	public static String descStackTrace(Throwable t) {
		StringWriter text = new StringWriter();
		t.printStackTrace(new PrintWriter(text));
		String trace = text.toString();
		return trace.indexOf('\n') < 0 ? trace + "\n" : trace;
	}
}
