package panda0.natalia.crasher.android.proto;

import org.json.JSONException;
import org.json.JSONObject;

import panda0.natalia.crasher.android.CrashExceptionHandler;

/**
 * The network at start: its type and whether it is connected, sent as "nwt".
 */
public class NetInfo {
	private String netType = "";
	private String netConnected = "";

	public void setNetType(String netType) {
		this.netType = netType;
	}

	public void setNetConnected(String netConnected) {
		this.netConnected = netConnected;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("nt", netType);
			json.put("nc", netConnected);
		} catch (JSONException e) {
			CrashExceptionHandler.reportException(e);
		}
		return json;
	}
}
