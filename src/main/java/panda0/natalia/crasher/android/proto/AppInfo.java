/*
 * Holds app and device descriptors as strings that start empty, and renders them as a JSONObject
 * with short keys. Several setters are second names for the same field, so whichever of a pair is
 * called last decides the value that is sent.
 */
package panda0.natalia.crasher.android.proto;

import org.json.JSONException;
import org.json.JSONObject;

import panda0.natalia.crasher.android.CrashExceptionHandler;

public class AppInfo {
	private String userId = "";
	private String appVersion = "";
	private String packageName = "";
	private String osName = "";
	private String osVersion = "";
	private String mobileType = "";
	private String product = "";
	private String systemVersion = "";
	private String chid = "";

	/**
	 * The keys are und, av, pgn, on, ov, mt, pro, sv and chid. A field set to null makes put
	 * remove its key, so that key is missing from the output. A JSONException is reported and the
	 * partly filled object is still returned.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("und", userId);
			json.put("av", appVersion);
			json.put("pgn", packageName);
			json.put("on", osName);
			json.put("ov", osVersion);
			json.put("mt", mobileType);
			json.put("pro", product);
			json.put("sv", systemVersion);
			json.put("chid", chid);

		} catch (JSONException e) {
			CrashExceptionHandler.reportException(e);
		}
		return json;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getMobileType() {
		return mobileType;
	}

	public void setMobileType(String mobileType) {
		this.mobileType = mobileType;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setSystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setChannel(String channel) {
		this.chid = channel;
	}

	/**
	 * This setter and the four below it overwrite userId, appVersion, mobileType, product and
	 * systemVersion. These are the same fields that setUserId, setAppVersion, setMobileType,
	 * setProduct and setSystemVersion write.
	 */
	public void setDeviceCode(String deviceCode) {
		this.userId = deviceCode;
	}

	public void setVersionName(String versionName) {
		this.appVersion = versionName;
	}

	public void setDeviceModel(String deviceModel) {
		this.mobileType = deviceModel;
	}

	public void setInnerVersion(String innerVersion) {
		this.product = innerVersion;
	}

	public void setSdkVersion(String sdkVersion) {
		this.systemVersion = sdkVersion;
	}

	/** Not sent: the server sets the policy (ParamPref's po). */
	public void setUploadType(String uploadType) {
	}

}
