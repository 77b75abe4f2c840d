// Stand-in for the Easemob 2.x chat SDK (com.easemob.EMConnectionListener).
package com.easemob;

public interface EMConnectionListener {
	void onConnected();

	/** error: -1023 account removed, -1014 signed in on another device */
	void onDisconnected(int error);
}
