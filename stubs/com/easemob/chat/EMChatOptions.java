// Stand-in for the Easemob 2.x chat SDK (com.easemob.chat.EMChatOptions).
package com.easemob.chat;

public class EMChatOptions {
	private boolean showNotificationInBackground = true;

	public void setShowNotificationInBackgroud(boolean show) {
		showNotificationInBackground = show;
	}
}
