/*
 * Plain data holder with no checks: each getter returns exactly what its setter last stored, so
 * string fields read as null and int fields as 0 until set, and nothing here converts or validates
 * a value before it is written or read back.
 */
package panda0.natalia.crasher.android.db;

/**
 * One crash or exception as stored in crashtable. The report parameters are kept in column cpun,
 * the call's extra text in uuid and the status in crashed_num; the other columns are abbreviations
 * of the field names.
 */
public class Record {
	/**
	 * Free text; nothing in this class limits it to a fixed set of kinds.
	 */
	private String type;
	/**
	 * Held as text rather than a number, with no parsing or format check here.
	 */
	private String timeStamp;
	private String tag;
	private String sdkInfo;
	private String appInfo;
	private String deviceStatus;
	private String netInfo;
	private String activityName;
	private String message;
	private String exceptionName;
	private String logs;
	private String stackTraces;
	private String breadcrumbs;
	/**
	 * Stored as given; any joining of several values into this one string is done by the caller.
	 */
	private String param;
	private String config;
	/**
	 * No range is enforced; a new Record reports 0 until setStatus is called.
	 */
	private int status;
	/**
	 * Like every int field it starts at 0, so a caller that never sets it reads a limit of 0, not
	 * any configured default.
	 */
	private int maxUploadNum;
	/**
	 * Written through setCt only; this class has no getter for it, so its value is reachable only
	 * inside the class.
	 */
	private int ct;
	/**
	 * Likewise write-only here and 0 until set.
	 */
	private int id;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * Reads the same field that setTAG writes; the accessor pair is spelled in capitals while the
	 * field is not.
	 */
	public String getTAG() {
		return tag;
	}

	public void setTAG(String tag) {
		this.tag = tag;
	}

	public String getSdkInfo() {
		return sdkInfo;
	}

	public void setSdkInfo(String sdkInfo) {
		this.sdkInfo = sdkInfo;
	}

	public String getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(String appInfo) {
		this.appInfo = appInfo;
	}

	public String getDeviceStatus() {
		return deviceStatus;
	}

	public void setDeviceStatus(String deviceStatus) {
		this.deviceStatus = deviceStatus;
	}

	public String getNetInfo() {
		return netInfo;
	}

	public void setNetInfo(String netInfo) {
		this.netInfo = netInfo;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getExceptionName() {
		return exceptionName;
	}

	public void setExceptionName(String exceptionName) {
		this.exceptionName = exceptionName;
	}

	public String getLogs() {
		return logs;
	}

	public void setLogs(String logs) {
		this.logs = logs;
	}

	public String getStackTraces() {
		return stackTraces;
	}

	public void setStackTraces(String stackTraces) {
		this.stackTraces = stackTraces;
	}

	public String getBreadcrumbs() {
		return breadcrumbs;
	}

	public void setBreadcrumbs(String breadcrumbs) {
		this.breadcrumbs = breadcrumbs;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getMaxUploadNum() {
		return maxUploadNum;
	}

	public void setMaxUploadNum(int maxUploadNum) {
		this.maxUploadNum = maxUploadNum;
	}

	public void setCt(int ct) {
		this.ct = ct;
	}

	public void setId(int id) {
		this.id = id;
	}
}
