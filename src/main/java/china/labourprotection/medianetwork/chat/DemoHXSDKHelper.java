/*
 * Adds to the SDK helper a list of activities kept newest first. pushActivity puts an activity at
 * the front only if it isn't there already, so pushing it again leaves it in its old place.
 */
package china.labourprotection.medianetwork.chat;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class DemoHXSDKHelper extends HXSDKHelper {
	/** 前台显示过的 Activity，最近的在前 */
	private final List<Activity> activityList = new ArrayList<Activity>();

	public void pushActivity(Activity activity) {
		if (!activityList.contains(activity)) {
			activityList.add(0, activity);
		}
	}
}
