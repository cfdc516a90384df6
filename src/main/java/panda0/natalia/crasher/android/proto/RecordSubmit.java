/*
 * Collects the fields of one crash or exception record and renders them as JSON in two layouts:
 * toNormal, and toExcption, which leaves out uuid and oti. Several setters write the same field
 * under other names, so the later call wins.
 */
package panda0.natalia.crasher.android.proto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import panda0.natalia.crasher.android.CrashExceptionHandler;

public class RecordSubmit {
	private String act = "";
	private String eventType = "";
	private String log = "";
	private String uuid = "";
	private String type = "";
	private String message = "";
	private String time = "";
	private int count = 0;
	// a JSONArray, or JSONObject.NULL when set to null
	private Object csc = null;
	/**
	 * Works like csc. If it is never set it stays Java null and put drops the key from the output.
	 * A setter given null stores JSONObject.NULL instead, so the key is written as JSON null.
	 */
	private Object oti = null;

	/**
	 * This layout writes uuid and oti, and msg with the crash's stack text.
	 */
	public JSONObject toNormal() {
		JSONObject json = new JSONObject();
		try {
			json.put("act", act);
			json.put("et", eventType);
			json.put("log", log);
			json.put("uuid", uuid);
			json.put("ty", type);
			json.put("oti", oti);
			json.put("msg", message);
			json.put("csc", csc);
			json.put("tm", time);
			json.put("ct", count);
		} catch (JSONException e) {
			CrashExceptionHandler.reportException(e);
		}
		return json;
	}

	/**
	 * Writes the same keys and values as toNormal minus uuid and oti. A JSONException is reported
	 * and the partial object is returned.
	 */
	public JSONObject toExcption() {
		JSONObject json = new JSONObject();
		try {
			json.put("act", act);
			json.put("et", eventType);
			json.put("log", log);
			json.put("ty", type);
			json.put("msg", message);
			json.put("csc", csc);
			json.put("tm", time);
			json.put("ct", count);
		} catch (JSONException e) {
			CrashExceptionHandler.reportException(e);
		}
		return json;
	}


	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setAction(String action) {
		this.act = action;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setCsc(JSONArray csc) {
		if (csc != null) {
			this.csc = csc;
		} else {
			this.csc = JSONObject.NULL;
		}
	}

	public void setOti(JSONArray oti) {
		if (oti != null) {
			this.oti = oti;
		} else {
			this.oti = JSONObject.NULL;
		}
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * setActivityName, setLogs, setBreadcrumbs, setStackTraces, setTimeStamp and setExceptionName
	 * write act, log, oti, csc, time and eventType. These are the same fields their plainer
	 * counterparts above write.
	 */
	public void setActivityName(String activityName) {
		this.act = activityName;
	}

	public void setLogs(String logs) {
		this.log = logs;
	}

	public void setBreadcrumbs(JSONArray breadcrumbs) {
		setOti(breadcrumbs);
	}

	public void setStackTraces(JSONArray stackTraces) {
		setCsc(stackTraces);
	}

	public void setTimeStamp(String timeStamp) {
		this.time = timeStamp;
	}

	public void setExceptionName(String exceptionName) {
		this.eventType = exceptionName;
	}

	/** The call's extra text, sent as uuid. */
	public void setExtra(String extra) {
		this.uuid = extra;
	}

	/**
	 * setUuid, setExtra and setExceptionExtra all write uuid, which only toNormal sends.
	 */
	public void setExceptionExtra(String exceptionExtra) {
		this.uuid = exceptionExtra;
	}
}
