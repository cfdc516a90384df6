package panda0.natalia.crasher.android.proto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One element of an upload batch: its action ("submit", "exception" or "register") and the
 * data it carries.
 */
public class HttpSubmit {
	private String action = "";
	private String postData = "";

	public void setAction(String action) {
		this.action = action;
	}

	public void setPostData(String postData) {
		this.postData = postData;
	}

	/** {"ac": action, "data": postData} */
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("ac", action);
			json.put("data", postData);
		} catch (JSONException e) {
			// both values are strings: put cannot fail
		}
		return json;
	}
}
