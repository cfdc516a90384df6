/*
 * Adapts the engine to its host. It writes fixed Settings values when the module initialises and
 * when the manager is requested, and returns a GameScreen as that manager. It answers named
 * function calls from a table keyed by string hash, including a device id that is kept through
 * DataStore.
 */
package emulator;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaManager;

import engine.Settings;
import engine.detail.JsValue;

import extend.DataStore;

import game.GameScreen;

import java.util.UUID;

public class Emulator extends AdaApplication {
	/**
	 * If selectData("unqueid") reports false, a random UUID is generated, stored under "id" and
	 * saved before being returned. Otherwise the store is loaded and "id" is read back. Any
	 * exception on either path returns an empty string.
	 */
	public String getDeviceUid() {
		try {
			if (!DataStore.selectData("unqueid")) {
				String deviceId = UUID.randomUUID().toString();
				DataStore.putValue("id", new JsValue(deviceId));
				DataStore.save();
				return deviceId;
			} else {
				DataStore.load();
				return DataStore.getValue("id").getString();
			}
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public AdaManager getAdaManager(AdaContext context) {
		// Both settings are written before GameScreen is constructed, so they are already set
		// while its constructor runs.
		Settings.setInt("Quality", 2);
		Settings.setInt("OS", 0);
		return new GameScreen(this, context);
	}

	@Override
	public void initModule() {
		Settings.setInt("Agent", 500);
		Settings.setInt("Channel", 1);
	}

	@Override
	public boolean invokeFunction(String name, Object args, Object result) {
		JsValue ret = (JsValue) result;
		switch (name.hashCode()) {
		case -849777381:
			ret.setString("");
			return true;
		case 44414001:
			ret.setNumber(999);
			return true;
		case 472058909:
			ret.setString("00000000-0000-0000-0000-000000000000");
			return true;
		case 491580797:
			ret.setString(getDeviceUid());
			return true;
		case -542156326:
			ret.assign(null);
			return true;
		case -1626702538:
			ret.setNumber(2);
			return true;
		case -1257113030:
			ret.setNumber(2);
			return true;
		case -65120089:
			// Reports the call as handled without writing anything to the result.
			return true;
		case 1958493066:
			ret.setString("00-00-00-00-00-00");
			return true;
		default:
			return false;
		}
	}
}
