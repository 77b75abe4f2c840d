// Stand-in for the Easemob 2.x chat SDK (com.easemob.util.EMLog): writes to android.util.Log.
package com.easemob.util;

import android.util.Log;

public class EMLog {
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
