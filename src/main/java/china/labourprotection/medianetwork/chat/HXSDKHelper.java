/*
 * Process-wide helper whose getInstance returns the most recently constructed instance. onInit
 * must run before getNotifier returns anything but null, because the notifier is built there from
 * the application context and not from the caller's context.
 */
package china.labourprotection.medianetwork.chat;

import android.content.Context;

/**
 * 环信 SDK 帮助类（单例，由 CLPMNApplication 创建一个 DemoHXSDKHelper）
 */
public class HXSDKHelper {
	private static HXSDKHelper me;
	protected Context appContext;
	private HXNotifier notifier;

	public HXSDKHelper() {
		me = this;
	}

	public static HXSDKHelper getInstance() {
		return me;
	}

	public void onInit(Context context) {
		appContext = context.getApplicationContext();
		notifier = new HXNotifier(appContext);
	}

	public HXNotifier getNotifier() {
		return notifier;
	}
}
