package platform;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.sybeno.trackingcode.android.SybeNoTrackingCode;

import com.g02.expansionhelper.SampleDownloader;
import com.g02.expansionhelper.SimpleExpansionHelper;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.wallet.GooglePlayActivity;

import panda0.natalia.crasher.android.ReporterHandler;

/**
 * The bridge between the game and the SDKs it ships with. The activity forwards its lifecycle
 * ("Exit", "Result", "Destroy", "Intent", "Pause", "Resume", "Start", "Stop") and scripts send
 * their actions through {@link #doAction}; {@link #getState()} and {@link #getResult()} tell a
 * script how its last action ended.
 *
 * Script actions: "ObbState" gives the expansion file's download step, total and processed
 * length (in 256-byte units); "TrackEvent" (category, action[, label[, value]]) records a
 * tracking event; "Pay" (order id, item id, extra parameters, role id, role name) opens the pay
 * screen, and ends with its result code (2001 paid, 2002 failed, 2003 cancelled), the order id
 * and the message.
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

	/** The request code of the storage permission, answered by the launcher activity. */
	public static final int STORAGE_PERMISSION_REQUEST = 37779;
	/** The request code of the pay screen. */
	public static final int PAY_REQUEST = 20001;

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
		new ReporterHandler().start(activity.getApplicationContext());
		SybeNoTrackingCode.trackInit(activity);
		if (Build.VERSION.SDK_INT >= 23
				&& activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, STORAGE_PERMISSION_REQUEST);
		}
		if (startObbCheckDirectly) {
			restartOBBDownloader();
		}
	}

	private SampleDownloader obbDownloader() {
		return SimpleExpansionHelper.getInstance(activity).getOBBDownloader();
	}

	/** Checks the expansion file: downloads it when missing, unpacks it when present. */
	public void restartOBBDownloader() {
		SampleDownloader downloader = obbDownloader();
		downloader.onCreate(activity);
		if (downloader.getDownloadStep() == 3) {
			downloader.checkUnzipToResourceFolder();
		}
	}

	public void doAction(String action, Object[] args) {
		if ("Exit".equals(action)) {
			actionable.putAction(new Object[] { "ExitGame" });
			finish(STATE_DONE);
		} else if ("Start".equals(action)) {
			obbDownloader().onStart();
		} else if ("Stop".equals(action)) {
			obbDownloader().onStop();
		} else if ("ObbState".equals(action)) {
			SampleDownloader downloader = obbDownloader();
			finish(STATE_DONE, String.valueOf(downloader.getDownloadStep()), String.valueOf(downloader.getTotalLength()),
					String.valueOf(downloader.getProcessedLength()));
		} else if ("TrackEvent".equals(action) && args != null && args.length >= 2) {
			String label = args.length > 2 ? (String) args[2] : null;
			Integer value = args.length > 3 ? Integer.valueOf((String) args[3]) : null;
			SybeNoTrackingCode.trackEvent(activity, (String) args[0], (String) args[1], label, value);
			finish(STATE_DONE);
		} else if ("Pay".equals(action) && args != null && args.length >= 5) {
			pay(args);
		} else if ("Result".equals(action) && (Integer) args[0] == PAY_REQUEST) {
			Intent data = (Intent) args[2];
			int code = (Integer) args[1];
			String orderId = data == null ? "" : String.valueOf(data.getStringExtra("orderId"));
			String message = data == null || data.getStringExtra("msg") == null ? "" : data.getStringExtra("msg");
			finish(code == 2001 ? STATE_DONE : STATE_FAILED, String.valueOf(code), orderId, message);
		} else if (!isLifecycle(action)) {
			finish(STATE_FAILED, "Unknown action " + action);
		}
	}

	private void pay(Object[] args) {
		final Intent intent = new Intent(activity, GooglePlayActivity.class);
		intent.putExtra("orderInfo", new QGOrderInfo((String) args[0], (String) args[1], (String) args[2]));
		intent.putExtra("roleInfo", new QGRoleInfo((String) args[3], (String) args[4]));
		intent.putExtra("gamePackageName", activity.getPackageName());
		finish(STATE_RUNNING);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.startActivityForResult(intent, PAY_REQUEST);
			}
		});
	}

	private static boolean isLifecycle(String action) {
		return "Result".equals(action) || "Destroy".equals(action) || "Intent".equals(action) || "Pause".equals(action)
				|| "Resume".equals(action);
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
