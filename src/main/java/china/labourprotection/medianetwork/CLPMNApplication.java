package china.labourprotection.medianetwork;

import android.app.Application;

public class CLPMNApplication extends Application {

	private static CLPMNApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static CLPMNApplication getInstance() {
		return instance;
	}
}
