package panda0.natalia.crasher.android;

/**
 * One breadcrumb: a time-based id and its text.
 */
public class Breadcrumb {
	private final String uid;
	private final String log;

	public Breadcrumb(String uid, String log) {
		this.uid = uid;
		this.log = log;
	}

	public String uid() {
		return uid;
	}

	public String log() {
		return log;
	}
}
