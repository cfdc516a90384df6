package cn.sybeno.trackingcode.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes an uncaught exception as one crash record of the current session to the panic file,
 * which the next start queues, then hands the exception on.
 */
class SybeNoCrashHandler implements Thread.UncaughtExceptionHandler {
	private final String panicPath;
	private final Thread.UncaughtExceptionHandler previous;
	private volatile String sessionId;

	SybeNoCrashHandler(String panicPath) {
		this.panicPath = panicPath;
		this.previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	void deleteFile() {
		new File(panicPath).delete();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			StringWriter stack = new StringWriter();
			ex.printStackTrace(new PrintWriter(stack));
			FileOutputStream out = new FileOutputStream(panicPath);
			out.write(RequstUtils.buildErrorMsg(sessionId, stack.toString()).getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			// nothing more can be done
		}
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
