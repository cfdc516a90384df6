/*
 * Connects the game engine to Android: script calls reach invokeFunction, which answers with
 * device, network and CPU facts or passes them to the Platform object. Actions that Platform posts
 * through putAction are queued and then run on the frame loop in beforeFrameProcess. Activity
 * lifecycle events are forwarded to Platform as named actions, and NotifyQueue sends notify URLs
 * on its own thread. The platform and notifyQueue fields stay null until initModule runs, so the
 * lifecycle hooks check for null first.
 */
package com.zenravio.s80;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaDownloader;
import adapter.AdaManager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import common.BufferUtils;
import common.DoublyLinkedList;
import common.ObjectList;

import engine.detail.JsValue;
import engine.Settings;

import extend.DataStore;

import game.GameScreen;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.UUID;

import platform.Actionable;
import platform.Platform;

public class Application extends AdaApplication implements Actionable {
	/**
	 * Set to 2 by onError and read back by one of the invokeFunction cases.
	 */
	public static int loadStatus;
	private Platform platform;
	private GameScreen gameScreen;
	public NotifyQueue notifyQueue;
	private DoublyLinkedList actions = new DoublyLinkedList();

	/**
	 * Returns null when the value is not an array, so callers such as Platform.doAction may get
	 * null args.
	 */
	private Object[] toStringArray(JsValue value) {
		Object[] array = null;
		// 5 is the array value type
		if (value.getType() != JsValue.JSARRY) {
			return array;
		}
		ObjectList args = value.getArray();
		array = new Object[args.size()];
		for (int i = 0; i < args.size(); ++i)
			array[i] = ((JsValue) args.get(i)).toString();
		return array;
	}

	/**
	 * Every element must be a String, or the cast throws ClassCastException.
	 */
	private JsValue toJsValue(Object[] array) {
		ObjectList args = new ObjectList();
		for (int i = 0; i < array.length; ++i)
			args.add(new JsValue((String) array[i]));
		return new JsValue(args);
	}

	public int networkType() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// No active network, or one that is not connected, reports 0.
		if (networkInfo == null || networkInfo.isConnected() == false)
			return 0;
		String type = networkInfo.getTypeName();
		int networkType = 0;
		// Result is 1 for mobile and 2 for wifi; any other type name, such as ethernet, stays 0.
		if (type.equalsIgnoreCase("MOBILE"))
			networkType = 1;
		if (type.equalsIgnoreCase("WIFI"))
			networkType = 2;
		return networkType;
	}

	protected void onError(int type, String message, boolean crashSoon, String trace) {
		loadStatus = 2;
	}

	public String deviceId() {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			String deviceId = tm.getDeviceId();
			// A null ID or one shorter than 15 characters falls through to the same fixed fallback
			// as any exception.
			if (deviceId == null || deviceId.length() < 15) {
				throw new RuntimeException();
			}

			return deviceId;
		} catch (Exception e) {
			return "000000000000000";
		}
	}

	public String deviceUid() {
		// The per-device key mixes the serial and deviceId, so a stored uid only passes on the
		// device that made it.
		String device = Build.SERIAL + deviceId();
		try {
			if (DataStore.selectData("uniqueid") == false) {
				String uid = UUID.randomUUID().toString();
				DataStore.putValue("md5", new JsValue(new String(BufferUtils.md5(uid + device))));
				DataStore.putValue("uid", new JsValue(uid));
				DataStore.save();
				return uid;
			}

			// the stored uid is only trusted when its hash matches this device
			DataStore.load();
			String md5Data = DataStore.getValue("md5").getString();
			String fileData = DataStore.getValue("uid").getString();
			if (BufferUtils.md5(fileData + device).equals(md5Data) == false) {
				DataStore.deleteData();
				// Deletes the stored data and calls this method again, so the second call takes
				// the branch that makes a new uid.
				return deviceUid();
			}

			return fileData;
		} catch (Exception e) {
			return "";
		}
	}

	public String macAddress() {
		try {
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			return wifi.getConnectionInfo().getMacAddress().replaceAll(":", "-");
		} catch (Exception e) {
			return "00-00-00-00-00-00";
		}
	}

	public int cpuLevel() {
		String cpuFreq = "";
		try {
			String[] args = { "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
			ProcessBuilder cmd = new ProcessBuilder(args);
			Process process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] re = new byte[24];
			while (in.read(re) != -1) {
				cpuFreq = cpuFreq + new String(re);
			}
			in.close();

			// cpuinfo_max_freq is in kHz, so dividing by 1000 gives MHz, and trim removes the zero
			// bytes and newline left by the fixed 24-byte buffer. For example, 1512000 gives 1512
			// and returns 1, 1000000 gives 1000 and returns 0, and 1200000 gives 1200, which
			// returns 1 only on SDK 14 or later.
			int level = Integer.parseInt(cpuFreq.trim()) / 1000;
			if (level >= 1300)
				return 1;
			if (level < 1100)
				return 0;
			return Build.VERSION.SDK_INT < 14 ? 0 : 1;
		} catch (Exception e) {
			// A failed read or parse counts as the higher level.
			return 1;
		}
	}

	/**
	 * Sends notify URLs one at a time, in FIFO order, on its own thread, so the caller never waits
	 * on the network.
	 */
	class NotifyQueue implements Runnable {
		private Thread thread;
		private LinkedList<String> queue = new LinkedList<String>();
		private volatile boolean running = true;

		public NotifyQueue() {
			thread = new Thread(this);
			thread.start();
		}

		private void notifyUrl(String url) {
			System.out.println("notify url " + url);
			AdaDownloader.httpNotify(url);
			System.out.println("notify ok");
		}

		public void stop() {
			synchronized (queue) {
				// Setting the flag and calling notify under the same lock wakes a waiting worker
				// so it can exit. URLs still queued at that point are not sent.
				running = false;
				queue.notify();
			}
		}

		public void enqueue(String url) {
			synchronized (queue) {
				queue.addLast(url);
				queue.notify();
			}
		}

		@Override
		public void run() {
			System.out.println("httpNotify start");
			while (running) {
				String url = null;
				try {
					synchronized (queue) {
						if (queue.size() > 0) {
							url = queue.removeFirst();
						} else if (running) {
							queue.wait();
						}
					}
				} catch (Exception e) {
				}

				// The request runs outside the lock, so enqueue does not block during network
				// calls.
				if (url != null)
					notifyUrl(url);
			}
			System.out.println("httpNotify stop");
		}
	}

	@Override
	protected void exitConfirm() {
		if (Settings.getBoolean("AppWillCheckExit"))
			platform.doAction("Exit", null);
		else
			super.exitConfirm();
		return;
	}

	@Override
	public AdaManager getAdaManager(AdaContext adaContext) {
		int cpuLevel = cpuLevel();
		// Quality takes the 0 or 1 from cpuLevel before GameScreen is built.
		Settings.setInt("Quality", cpuLevel);
		Settings.setInt("OS", 1);
		gameScreen = new GameScreen(this, adaContext);
		return gameScreen;
	}

	public void handleAction(Object[] data) {
		String what = (String) data[0];
		if (what.equals("InitializeConfig")) {
			// Arguments come in key, type, value triples after the command name. For example,
			// {"InitializeConfig","A","Number","3"} calls Settings.setInt("A", 3). Unknown types
			// are skipped, and a bad number throws.
			for (int i = 1; i < data.length; i += 3) {
				String key = (String) data[i + 0];
				String type = (String) data[i + 1];
				String value = (String) data[i + 2];
				if (type.equals("Boolean"))
					Settings.setBoolean(key, Boolean.parseBoolean(value));
				else if (type.equals("Number"))
					Settings.setInt(key, Integer.parseInt(value));
				else if (type.equals("String"))
					Settings.setString(key, value);
			}
		} else if (what.equals("RestartGame")) {
			gameScreen.reload();
		} else if (what.equals("ExitGame")) {
			gameScreen.exit();
		}
	}

	@Override
	public void initModule() {
		// Both the platform and the notify thread are created here, and every lifecycle hook below
		// checks for null until this has run.
		platform = new Platform(this, this);

		notifyQueue = new NotifyQueue();
	}

	@Override
	public boolean invokeFunction(String name, Object argList, Object resultValue) {
		JsValue[] args = (JsValue[]) argList;
		JsValue result = (JsValue) resultValue;
		// cases are hash codes of the function name
		switch (name.hashCode()) {
		// Names that match no case return false, so the caller handles them elsewhere.
		default:
			return false;
		case 2054217684:
			onError(args[0].getNumber(), args[1].getString(), args[2].isTrue(), args[3].getString());
			return true;
		case 472058909:
			result.setString(deviceId());
			return true;
		case 491580797:
			result.setString(deviceUid());
			return true;
		case 1958493066:
			result.setString(macAddress());
			return true;
		case -1990370973:
			notifyQueue.enqueue(args[0].getString());
			return true;
		case -2031559549:
			result.setNumber(networkType());
			return true;
		case -849777381:
			result.setString("");
			return true;
		case 1482933689:
			result.setNumber(loadStatus);
			return true;
		case -1626702538:
			result.setNumber(platform.getState());
			return true;
		case -542156326:
			result.assign(toJsValue(platform.getResult()));
			return true;
		case -65120089:
			platform.doAction(args[0].getString(), toStringArray(args[1]));
			return true;
		case -1257113030:
			result.setNumber(cpuLevel());
			return true;
		case 44414001:
			result.setNumber(5);
			return true;
		case 2142093539:
			result.setString(getResources().getConfiguration().locale.getLanguage());
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (platform != null)
			platform.doAction("Result", new Object[] { requestCode, resultCode, data });
	}

	@Override
	public void onDestroy() {
		if (platform != null)
			platform.doAction("Destroy", null);
		if (notifyQueue != null) {
			notifyQueue.stop();
			notifyQueue = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (platform != null)
			platform.doAction("Intent", new Object[] { intent });
	}

	@Override
	public void onPause() {
		super.onPause();
		if (platform != null)
			platform.doAction("Pause", null);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (platform != null)
			platform.doAction("Resume", null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (platform != null)
			platform.doAction("Start", null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (platform != null)
			platform.doAction("Stop", null);
	}

	@Override
	public void putAction(Object[] action) {
		synchronized (actions) {
			actions.addLast(action);
		}
	}

	@Override
	public void beforeFrameProcess() {
		// Actions run on the frame thread while the lock is held, so putAction blocks until the
		// queue is drained.
		synchronized (actions) {
			while (actions.size() > 0)
				handleAction((Object[]) actions.removeFirst());
		}
	}
}
