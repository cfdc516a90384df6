package platform;

import android.app.Activity;

/**
 * The bridge between the game and the SDKs it ships with. The activity forwards its lifecycle
 * ("Exit", "Result", "Destroy", "Intent", "Pause", "Resume", "Start", "Stop") and scripts send
 * their actions through {@link #doAction}; {@link #getState()} and {@link #getResult()} tell a
 * script how its last action ended.
 */
public class Platform {
	/** No action yet. */
	public static final int STATE_NONE = 0;
	/** The action runs; ask again later. */
	public static final int STATE_RUNNING = 1;
	/** The action ended; its result is ready. */
	public static final int STATE_DONE = 2;
	/** The action failed or is unknown. */
	public static final int STATE_FAILED = 3;

	public static boolean startObbCheckDirectly;
	public static Platform GlobalPlatform;

	protected final Activity activity;
	protected final Actionable actionable;
	private volatile int state = STATE_NONE;
	private volatile String[] result = new String[0];

	public Platform(Activity activity, Actionable actionable) {
		this.activity = activity;
		this.actionable = actionable;
		GlobalPlatform = this;
	}

	public void restartOBBDownloader() {
	}

	public void doAction(String action, Object[] args) {
		if ("Exit".equals(action)) {
			actionable.putAction(new Object[] { "ExitGame" });
			finish(STATE_DONE);
		} else if (!isLifecycle(action)) {
			finish(STATE_FAILED, "Unknown action " + action);
		}
	}

	private static boolean isLifecycle(String action) {
		return "Result".equals(action) || "Destroy".equals(action) || "Intent".equals(action) || "Pause".equals(action)
				|| "Resume".equals(action) || "Start".equals(action) || "Stop".equals(action);
	}

	/** Ends the script's current action with a state and its result strings. */
	protected void finish(int state, String... result) {
		this.result = result;
		this.state = state;
	}

	public int getState() {
		return state;
	}

	/** Never null. */
	public Object[] getResult() {
		return result;
	}
}
