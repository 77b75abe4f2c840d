/*
 * Static profile of the logged-in user, shared across the app. The fields hold whatever was last
 * assigned, and unReg puts most of them back to their starting values. When the shared preferences
 * editor exists, unReg also rewrites the stored login values.
 */
package china.labourprotection.medianetwork.global;

public class UserInfo {
	public static int statusint = -1;


	public static int userState;
	public static int ptime;
	public static int type;

	public static int star = -1;

	public static String userAvatar = "";
	public static String userName = ""; //注册名牌
	public static String nickName = "";
	public static String pwd = "";
	public static String sign = "";
	public static int gender;

	public static String tags = "";
	public static String addrstr = "";
	public static String pointstr = "";
	public static String userId = "";
	public static String phonestr = "";
	public static String fanweistr = "";
	public static String feestr = "";
	public static String noticestr = "";
	public static String tel = "";


	// 登录中断处理
	public static void unReg() {
		// Resets statusint and star to -1, matching their initialisers, and the other numbers to
		// 0; gender and tags are left as they are.
		userState = 0;
		ptime = 0;
		type = 0;
        statusint = -1;
        star = -1;

		userId = "";
        tel = "";
		noticestr = "";
		feestr = "";
		fanweistr = "";
		phonestr = "";

		pointstr = "";
		addrstr = "";
		userAvatar = "";
		userName = "";
		nickName = "";
		sign = "";
		pwd = "";
		
		// When the editor is null, only the in-memory values are cleared.
		if (GlobalValue.mSettingsEditor != null) {
			GlobalValue.mSettingsEditor.putInt("userstatus", 0);
			// The stored type becomes 1, while the in-memory type was set to 0 above.
			GlobalValue.mSettingsEditor.putInt("type", 1);
            // On a SharedPreferences editor, putting null for a string removes that key.
            GlobalValue.mSettingsEditor.putString("userId", null);

			GlobalValue.mSettingsEditor.putString("pwd", null);

			// commit writes synchronously and returns a success flag, which is ignored here.
			GlobalValue.mSettingsEditor.commit();
		}
	}
}
