/*
 * Process-wide application object: on creation it keeps itself in a static field for getInstance
 * and builds a DemoHXSDKHelper, whose constructor makes it the helper singleton, then initialises
 * it. logout passes straight to the chat manager.
 */
package china.labourprotection.medianetwork;

import android.app.Application;

import china.labourprotection.medianetwork.chat.DemoHXSDKHelper;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

public class CLPMNApplication extends Application {

	private static CLPMNApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		new DemoHXSDKHelper().onInit(this);
	}

	public static CLPMNApplication getInstance() {
		return instance;
	}

	/** 退出环信聊天帐号 */
	public void logout(EMCallBack callback) {
		EMChatManager.getInstance().logout(callback);
	}
}
