/*
 * Process-wide mutable static state shared across the app: image caches, the preferences handle,
 * login flags, map coordinates, banner lists and favourites. No field here is filled in by this
 * class except through its initialisers. The caches, preferences and editor stay null until other
 * code assigns them, while the lists start empty. UserInfo.unReg reads mSettingsEditor and writes
 * to it only when it is not null.
 */
package china.labourprotection.medianetwork.global;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

import china.labourprotection.medianetwork.entities.BannerEntity;
import china.labourprotection.medianetwork.entities.CateEntity;

import java.util.ArrayList;

public class GlobalValue {
	public static boolean isOrder = false;
	// 是否微信支付成功
	public static boolean wxpaysuc = false;

	/**
	 * Both caches are null until assigned; a support LruCache evicts its least recently used
	 * entries when full.
	 */
	public static LruCache<String, Bitmap> mLruCache;
	public static LruCache<String, Drawable> imgCaches;

	public static int width;
	/**
	 * Name of the SharedPreferences file; only this field is final here.
	 */
	public final static String ConfigFile = "clpmncfgs";
	public static SharedPreferences mSettings;
	/**
	 * UserInfo.unReg writes through this editor only when it is non-null, so logout clears stored
	 * values only after it is set.
	 */
	public static SharedPreferences.Editor mSettingsEditor;

	public static boolean needlog;
	public static boolean logOk = false;
	public static String channelid;

	public static int mainPage = 0;
	public static int foundPage = 0;

	// 搜索坐标
	public static double LatSel = -1;
	/**
	 * The search coordinates start at -1, while Latitude and Longitude below start at 0.0.
	 */
	public static double LonSel = -1;
	// 当前位置
	public static double Latitude;
	public static double Longitude;
    public static String Location;

	public static String LocSel;
	public static String Poi;
	/**
	 * Created eagerly, so this and the lists below are empty rather than null at startup.
	 */
	public static ArrayList<CateEntity> cates = new ArrayList<CateEntity>();
    public static String user_no;
    public static int last_check;//后台根据登录状态算出来的值
    public static String last_check_i;//登陆商家id
    public static String last_check_r;//登陆权限
    public static String sign;

    public static ArrayList<BannerEntity> scroolList = new ArrayList<BannerEntity>();
    public static ArrayList<BannerEntity> scroolList2 = new ArrayList<BannerEntity>();
    public static ArrayList<BannerEntity> scroolList3 = new ArrayList<BannerEntity>();

    public static ArrayList<String> favors = new ArrayList<String>();
    public static ArrayList<String> zujis = new ArrayList<String>();

    //视频网址
    public static String videoUrl;

}
