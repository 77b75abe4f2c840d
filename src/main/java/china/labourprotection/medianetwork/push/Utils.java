/*
 * Reads a string from the meta-data on the application element of this app's own manifest. Returns
 * null when the manifest has no meta-data or the key is absent.
 */
package china.labourprotection.medianetwork.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Utils {
	/** 清单中application的meta-data值，没有则返回null */
	public static String getMetaValue(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			// Bundle.getString also gives null when the key holds a value that isn't a string.
			return meta == null ? null : meta.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
