// Stand-in for Baidu Cloud Push (com.baidu.android.pushservice.PushManager): keeps whether push is on, and the tags.
package com.baidu.android.pushservice;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PushManager {
	private static boolean started;
	private static final Set<String> tags = new LinkedHashSet<String>();

	public static void startWork(Context context, int loginType, String apiKey) {
		started = true;
	}

	public static void stopWork(Context context) {
		started = false;
	}

	public static boolean isPushEnabled(Context context) {
		return started;
	}

	/** Adds the tags (Baidu's setTags removes none). */
	public static synchronized void setTags(Context context, List<String> newTags) {
		tags.addAll(newTags);
	}

	public static synchronized Set<String> getTags(Context context) {
		return new LinkedHashSet<String>(tags);
	}
}
