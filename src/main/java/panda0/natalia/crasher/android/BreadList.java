/*
 * Keeps a bounded list of timestamped breadcrumb messages and turns them into a JSON object keyed
 * by each breadcrumb's uid.
 */
package panda0.natalia.crasher.android;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BreadList extends ArrayList<Breadcrumb> {
	private static final long serialVersionUID = 1L;

	public BreadList(){
            super();
    }
	
	public boolean put(String msg){
		if (msg == null)
			msg = "null";
		LogUtil.Log("Breadcrumb: " + msg);

		// The uid is the wall-clock time in milliseconds times 1000000, plus System.nanoTime()
		// minus GlobalValue.lastSelfCpu.
		long now = System.currentTimeMillis() * 1000000L
				+ (System.nanoTime() - GlobalValue.lastSelfCpu);
		Breadcrumb crumb = new Breadcrumb(
				String.valueOf(now          ), msg);
		
		this.add(crumb);
		// Caps the list at 100 entries: adding the 101st drops index 0, the oldest.
		if(this.size()>100){
			LogUtil.Log("Breacrumbs list is bigger than 100 items remove the oldes one");
			this.remove(0);
		}
                return true;
	}

	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			for (Breadcrumb crumb : this) {
				// Entries with equal uids overwrite each other, so the JSON can hold fewer keys
				// than the list.
				json.put(crumb.uid(), crumb.log());
			}
		} catch (JSONException e) {
			LogUtil.Err("BreadcrumbsLimited", e.toString());
		}
		return json;
	}
}
