/*
 * Acts as the startup screen: it sets up the map SDK, push service, in-memory image caches and the
 * stored user state, starts the chat login, and then checks the server version on a background
 * thread. If the server code is newer the user is asked to update; the download runs on a worker
 * thread and reports progress to the UI through handler1 until the package installer is launched.
 * Otherwise initView starts a chain in which each step does its network work on a new thread and
 * then posts the next step to the static handler: banners, then the user or company profile, then
 * the home items, and finally MainActivity. The steps share results through static fields in
 * GlobalValue and UserInfo, and the download state (fileSize, downLoadFileSize, iscancelup) is
 * shared between the download thread and the UI callbacks.
 */
package china.labourprotection.medianetwork.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.entities.BannerEntity;
import china.labourprotection.medianetwork.entities.ItemsEntity;
import china.labourprotection.medianetwork.entities.MainItemsEntity;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.push.Utils;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mapapi.SDKInitializer;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadingActivity extends Activity {
	/**
	 * Set by the progress dialog's cancel listener and checked before each read in down_file to
	 * stop the download loop.
	 */
	private boolean iscancelup = false;// 是否取消更新
	/**
	 * Total byte count taken from the response's Content-Length; down_file rejects values of zero
	 * or less before any progress message is sent.
	 */
	private int fileSize;// 文件大小
	private static Handler handler = new Handler();
	private ProgressDialog mpDialog;
	private int downLoadFileSize;
	private String filename;
	/**
	 * Last progress percentage computed by handler1 and passed to the progress dialog.
	 */
	private int result;
	Thread thread;
	private int version;
	/**
	 * Retry budget shared by loginEdc and regEdc: each failed registration lowers it, retries stop
	 * once it reaches 0, and a successful login resets it to 3.
	 */
	private int count=3;
	/**
	 * Default download address, replaced by getversion when the server's version reply parses.
	 */
	String down_url = "http://www.media-network.example/laobao/ChinaLabourProtectionMediaNetwork.apk";
	/**
	 * Receives the codes sent by sendMsg: -1 shows the "error" text from the message data, 0 sets
	 * the bar maximum and first value, 1 updates the percentage, and 2 closes the dialog and opens
	 * the downloaded package.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler1 = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case -1:
					String error = msg.getData().getString("error");
					Toast.makeText(LoadingActivity.this, error,
							Toast.LENGTH_SHORT).show();

					break;

				case 0:// 初始化
					mpDialog.setMax(100);
					// Example: 500,000 of 2,000,000 bytes gives 500,000 * 100 / 2,000,000 = 25
					// percent.
					result = (downLoadFileSize * 100) / fileSize;
					mpDialog.setProgress(result);
					break;
				case 1:// 正在下载
					result = (downLoadFileSize * 100) / fileSize;
					mpDialog.setProgress(result);
					break;
				case 2:// 下载完
					mpDialog.dismiss();
					// filename is assigned in down_file before any message is sent, so it is set
					// by the time code 2 arrives.
					installApk("/sdcard/" + filename);
					break;
				default:
					Toast.makeText(LoadingActivity.this, "未知错误",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The static values and caches are filled in initValues before the version thread starts,
		// so later steps in the chain read populated data.
		super.onCreate(savedInstanceState);
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_loading);
		// 0: 以api_key方式登录推送服务
		PushManager.startWork(getApplicationContext(),
				0,
				Utils.getMetaValue(LoadingActivity.this, "api_key"));
		// Subscribes this device to the push tag "company".
		List<String> tag=new ArrayList<>();
		tag.add("company");
		PushManager.setTags(LoadingActivity.this, tag);
		initValues();
		
		new Thread(runnable_get_version).start();
	}

	// 初始化值获取
	private void initValues() {
		// 初始化缓存大小
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// Both cache budgets are in bytes, because each sizeOf returns the bitmap's byte count;
		// with a 96 MB heap this gives 16 MB here and 9.6 MB for the second cache.
		int cacheSize = maxMemory / 6;
		GlobalValue.imgCaches = new LruCache<String, Drawable>(cacheSize) {
			@Override
			protected int sizeOf(String key, Drawable value) {
				// Only BitmapDrawable values may be stored; any other Drawable type makes this
				// cast throw ClassCastException.
				BitmapDrawable bitmapDrawable = (BitmapDrawable) value;
				return bitmapDrawable.getBitmap().getByteCount();

			}
		};
		cacheSize = maxMemory / 10;
		GlobalValue.mLruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}

			@Override
			protected void entryRemoved(boolean evicted, String key,
					Bitmap oldValue, Bitmap newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);

			}
		};

		WindowManager wManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dMetrics = new DisplayMetrics();
		wManager.getDefaultDisplay().getMetrics(dMetrics);
		GlobalValue.width = dMetrics.widthPixels;
		GlobalValue.mSettings = getSharedPreferences("clpmncfgs", MODE_APPEND);
		GlobalValue.mSettingsEditor = GlobalValue.mSettings.edit();
		// The chat login starts right after userId is read, so it depends only on the stored id
		// and not on the fields read after it.
		if (GlobalValue.mSettings != null) {
			UserInfo.userState = GlobalValue.mSettings.getInt("userstatus", 0);
			UserInfo.userId = GlobalValue.mSettings.getString("userId", null);
			loginEdc();
			UserInfo.type = GlobalValue.mSettings.getInt("type", 1);
			UserInfo.userAvatar = GlobalValue.mSettings.getString("userAvatar", null);
			UserInfo.nickName = GlobalValue.mSettings.getString("nickName", null);
			UserInfo.pwd = GlobalValue.mSettings.getString("pwd", null);
			String idsString = GlobalValue.mSettings.getString("favors", null);
			int i = 0;
			if (idsString != null) {
				// Favourites are stored as ids joined by '-'; a leading dash is removed so that
				// split does not yield an empty first id, e.g. "-12-34" becomes ["12", "34"], and
				// trailing empty pieces are dropped by split.
				if (idsString.startsWith("-")) {
					idsString = idsString.substring(1);
				}

				String ids[] = idsString.split("-");
				for (i = 0; i < ids.length; i++) {
					GlobalValue.favors.add(ids[i]);
				}
			}
			// Footprint ids use the same '-' joined format and parsing as the favourites.
			String zujiString = GlobalValue.mSettings.getString("zujis", null);
			if (zujiString != null) {
				if (zujiString.startsWith("-")) {
					zujiString = zujiString.substring(1);
				}
				String zujis[] = zujiString.split("-");
				for (i = 0; i < zujis.length; i++) {
					GlobalValue.zujis.add(zujis[i]);
				}
			}

		}
	}

	/**
	 * Starts the loading chain; it is reached after the version check finds no update, from the
	 * "暂不更新" button, or after a download is cancelled or fails.
	 */
	public void initView() {
		new Thread(runnable_viewFlipper).start();
	}

	/**
	 * First step of the chain: loads the banners off the UI thread, then posts the start of the
	 * profile fetch.
	 */
	Runnable runnable_viewFlipper = new Runnable() {

		@Override
		public void run() {
			initBanner();
			handler.post(new Runnable() {
				public void run() {
					new Thread(runnable_getInfo).start();
				}
			});
		}
	};
	/**
	 * Second step: refreshes the stored profile from the server, then always posts the home item
	 * step, even when the request or parsing throws.
	 */
	Runnable runnable_getInfo = new Runnable() {
		public void run() {
			try {
				String apitype;
				// Type 2 accounts use the company endpoint and fill tel and descp; all other types
				// use the user endpoint and fill sex. When no user id is stored, string
				// concatenation sends the literal text null as uid.
				if (UserInfo.type == 2) {
					apitype = "compinfo_get";
				} else {
					apitype = "userinfo_get";
				}
				String url = "http://www.media-network.example/laobao/app/appapi.php?apitype=" + apitype
						+ "&uid=" + UserInfo.userId;
				JSONObject object = new JSONObject(HttpAccUtils
						.getRequest(url));
				System.out.println(object.toString());
				String flagStr = object.getString("flag");
				// The profile fields are overwritten only when flag is "1"; otherwise the values
				// loaded from preferences are kept.
				if ("1".equals(flagStr)) {
					JSONObject object2 = object.getJSONObject("info");
					if (!object2.isNull("img")) {
						UserInfo.userAvatar = object2.getString("img");
					}
					UserInfo.phonestr = object2.getString("phone");
					UserInfo.nickName = object2.getString("name");
					if (UserInfo.type == 2) {
						UserInfo.tel = object2.getString("tel");
						UserInfo.noticestr = object2.getString("descp");
					} else {
						UserInfo.gender = object2.getInt("sex");
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				
			}
			handler.post(new Runnable() {

				@Override
				public void run() {
					thread = new Thread(runnable);
					thread.start();
				}
			});
			
		}
	};
	/**
	 * Final step: loads the home items, waits 1.5 s, then opens MainActivity with the list as the
	 * "items" extra and finishes so Back does not return to this screen.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			final ArrayList<MainItemsEntity> items = initkfc(0);
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			handler.post(new Runnable() {
				public void run() {
					Intent intent = new Intent(LoadingActivity.this,
							MainActivity.class);
					intent.putExtra("items", items);
					startActivity(intent);
					finish();

				}
			});

		}
	};

	/**
	 * Fetches the three banner groups in order into scroolList, scroolList2 and scroolList3. A
	 * null response ends the method and skips the remaining groups, while a parse error skips only
	 * that group. A global list is replaced only after its whole array parses, so a failure leaves
	 * the earlier value in place.
	 */
	private void initBanner() {
		String url;
		url = "http://www.media-network.example/laobao/app/appapi.php?apitype=getobanner1";
		try {
			String urlStr = HttpAccUtils
					.getRequestSW(url);
			if (urlStr == null) {
				return;
			}
			JSONObject object = new JSONObject(urlStr);
			System.out.println("object" + object.toString());
			JSONArray array = object.getJSONArray("info");
			final ArrayList<BannerEntity> scroolList = new ArrayList<BannerEntity>();
			BannerEntity scrollItem;
			for (int t = 0; t < array.length(); t++) {

				JSONObject jObject = array.getJSONObject(t);
				final String img = jObject.getString("pic");
				scrollItem = new BannerEntity();
				scrollItem.id = jObject.getInt("advid");
				scrollItem.url = img;
				scrollItem.remark = jObject.getString("adtype");
				scrollItem.content = jObject.getString("url");
				scroolList.add(scrollItem);
			}
			
			GlobalValue.scroolList = scroolList;
		}catch (Exception e) {
			e.printStackTrace();
		}
		url = "http://www.media-network.example/laobao/app/appapi.php?apitype=getobanner2";
		try {
			String urlStr = HttpAccUtils
					.getRequestSW(url);
			if (urlStr == null) {
				return;
			}
			JSONObject object = new JSONObject(urlStr);
			System.out.println("object" + object.toString());
			JSONArray array = object.getJSONArray("info");
			final ArrayList<BannerEntity> scroolList = new ArrayList<BannerEntity>();
			BannerEntity scrollItem;
			for (int t = 0; t < array.length(); t++) {

				JSONObject jObject = array.getJSONObject(t);
				final String img = jObject.getString("pic");
				scrollItem = new BannerEntity();
				scrollItem.id = jObject.getInt("advid");
				scrollItem.url = img;
				scrollItem.remark = jObject.getString("adtype");
				scrollItem.content = jObject.getString("url");
				scroolList.add(scrollItem);
			}
			
			GlobalValue.scroolList2 = scroolList;
		}catch (Exception e) {
			e.printStackTrace();
		}
		url = "http://www.media-network.example/laobao/app/appapi.php?apitype=getobanner3";
				try {
					String urlStr = HttpAccUtils
							.getRequestSW(url);
					if (urlStr == null) {
						return;
					}
					JSONObject object = new JSONObject(urlStr);
					System.out.println("object" + object.toString());
					JSONArray array = object.getJSONArray("info");
					final ArrayList<BannerEntity> scroolList = new ArrayList<BannerEntity>();
					BannerEntity scrollItem;
					for (int t = 0; t < array.length(); t++) {

						JSONObject jObject = array.getJSONObject(t);
						final String img = jObject.getString("pic");
						scrollItem = new BannerEntity();
						scrollItem.id = jObject.getInt("advid");
						scrollItem.url = img;
						scrollItem.remark = jObject.getString("adtype");
						scrollItem.content = jObject.getString("url");
						scroolList.add(scrollItem);
					}
					
					GlobalValue.scroolList3 = scroolList;
				}catch (Exception e) {
					e.printStackTrace();
				}

	}

	/**
	 * Returns the home sections, each with its nested ItemsEntity list. A section that fails to
	 * parse is skipped; a flag other than "1" or a failed request gives an empty list, never null.
	 */
	public ArrayList<MainItemsEntity> initkfc(int page) {
		String url = "http://www.media-network.example/laobao/app/appapi.php?apitype=homepro";
		ArrayList<MainItemsEntity> items = new ArrayList<MainItemsEntity>();
		System.out.println(url);
		try {
			String jsonstr = HttpAccUtils
					.getRequest(url);
			JSONObject object = new JSONObject(jsonstr);
			String recmsg = object.getString("flag");
			if ("1".equals(recmsg)) {
				JSONArray array = object.getJSONArray("info");
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject jsonObject = (JSONObject) array.get(i);
						String cont;
						// A missing or null "decp" gives an empty description instead of an
						// exception.
						if (!jsonObject.isNull("decp")) {
							cont = jsonObject.getString("decp");
						} else {
							cont = "";
						}
						JSONArray array2 = jsonObject.getJSONArray("item");
						ArrayList<ItemsEntity> liArrayList = new ArrayList<>();
						if (array2 != null && array2.length() > 0) {
							for (int l = 0; l < array2.length(); l++) {
								JSONObject jsonObject2 = (JSONObject) array2
										.get(l);
								ItemsEntity entity = new ItemsEntity(
										jsonObject2.getString("pid"),
										jsonObject2.getString("name"),
										jsonObject2.getString("img"), "",
										jsonObject2.getString("uid"));
								liArrayList.add(entity);
							}
						}

						MainItemsEntity kfcItemsEntity = new MainItemsEntity(
								jsonObject.getString("sid"),
								jsonObject.getString("decp"),
								jsonObject.getString("pic"),
								cont);
						kfcItemsEntity.items = liArrayList;
						items.add(kfcItemsEntity);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				return items;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	private void getversion() {
		String url = "http://www.media-network.example/laobao/app/appapi.php?apitype=version";
		System.out.println();
		try {
			JSONObject jsonObject = new JSONObject(
					HttpAccUtils
							.getRequest(url));
			version = jsonObject.getInt("code");
			down_url = jsonObject.getString("url");
			if (!down_url.startsWith("http")) {
				down_url = "http://" + down_url;
			}
			System.out.println(version);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the version request off the UI thread and posts the decision back through handler,
	 * because the update dialog must be shown from the UI thread.
	 */
	Runnable runnable_get_version = new Runnable() {
		public void run() {
			getversion();
			handler.post(new Runnable() {
				public void run() {
					boolean isupdate = needUpdate(version);
					if (isupdate) {
						showUpdateDialog(LoadingActivity.this, "您的版本不是最新，是否现在更新至最新版？建议在wifi下更新！");
					} else {
						initView();
					}
				}
			});

		}
	};

	/**
	 * 下载APK文件
	 * 
	 * @throws IOException
	 * 
	 */
	public void down_file(String url, String path) throws IOException {
		// Streams the file in 1 KB chunks to external storage, sending code 0 once and code 1
		// after each chunk. Code 2 is sent only when end of stream is reached without a cancel.
		// Exceptions propagate to runnableup1.
		filename = "ChinaLabourProtectionMediaNetwork.apk";

		URL myURL = new URL(url);
		URLConnection conn = myURL.openConnection();
		conn.connect();
		InputStream is = conn.getInputStream();
		// getContentLength returns -1 when the size is unknown; rejecting that and zero keeps the
		// percentage division in handler1 from dividing by zero.
		this.fileSize = conn.getContentLength();// 根据响应获取文件大小
		if (this.fileSize <= 0)
			throw new RuntimeException("无法获知文件大小 ");
		if (is == null)
			throw new RuntimeException("stream is null");
		FileOutputStream fos = new FileOutputStream(
				Environment.getExternalStorageDirectory().getPath() + "/"
						+ filename);
		byte buf[] = new byte[1024];
		downLoadFileSize = 0;
		sendMsg(0);
		while (!iscancelup) {// 点击取消就停止下载.
			// 循环读取
			int numread = is.read(buf);
			if (numread == -1) {
				break;
			}
			fos.write(buf, 0, numread);
			downLoadFileSize += numread;
			// 更新进度条
			sendMsg(1);
		}
		// On cancel the streams are closed and code 2 is never sent, so no install starts; the
		// cancel listener has already deleted the file and resumed the loading chain.
		if (iscancelup) {
			try {
				is.close();
			} catch (Exception ex) {
				Log.e("tag", "error: " + ex.getMessage(), ex);
			}
			try {
				fos.close();
			} catch (Exception ex) {
				Log.e("tag", "error: " + ex.getMessage(), ex);
				fos.close();
			}
			return;
		} else {

			sendMsg(2);
			try {
				is.close();
			} catch (Exception ex) {
				Log.e("tag", "error: " + ex.getMessage(), ex);
			}
			try {
				fos.close();
			} catch (Exception ex) {
				Log.e("tag", "error: " + ex.getMessage(), ex);
			}
		}

	}

	/**
	 * Runs the download; any failure posts mpDialog.cancel(), which fires the cancel listener so
	 * the partial file is deleted and the loading chain continues.
	 */
	Runnable runnableup1 = new Runnable() {
		public void run() {
			try {
				down_file(down_url, Environment
						.getExternalStorageDirectory().getPath() + "/");
			} catch (Exception e) {
				e.printStackTrace();
				handler.post(new Runnable() {
					public void run() {
						mpDialog.cancel();// 下载失败：同取消，删除已下载部分并进入首页
					}
				});
			}

		}
	};

	// 通知handler
	private void sendMsg(int flag) {
		// A new Message is used for each call; handler1 handles it on the looper it was created
		// with.
		Message msg = new Message();
		msg.what = flag;
		handler1.sendMessage(msg);
	}

	/**
	 * 更新dialog
	 * 
	 * @param context
	 * @param msg
	 */
	public void showUpdateDialog(Context context, String msg) {
		// The dialog cannot be dismissed without a choice. "立即更新" creates the progress dialog
		// before starting the download thread, so mpDialog exists when handler1 receives its first
		// message; "暂不更新" continues the loading chain.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg);
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				showProgressBar();
				// 开启更新
				new Thread(runnableup1).start();
			}

		});
		builder.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				initView();
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		builder.create().show();
	}

	// 安装下载后的apk文件
	private void installApk(String filename) {
		// Opens the file with ACTION_VIEW and the package-archive MIME type, which passes it to
		// the system installer, then finishes this screen so the loading chain is not started.
		File file = new File(filename);
		Intent intent = new Intent();

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 执行动作
		intent.setAction(android.content.Intent.ACTION_VIEW);

		// 执行的数据类型
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
		finish();
		Log.e("success", "the end");

		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(
					"china.labourprotection.medianetwork", 0);
			Log.i("version", String.valueOf(pInfo));
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * 删除文件
	 * 
	 * @param file
	 */
	public void deleteFile(File file) {
		// Deletes recursively: each child of a directory is removed first, then the directory
		// itself; a path that does not exist is ignored.
		if (file.exists()) { // 判断文件是否存在
			if (file.isFile()) { // 判断是否是文件
				file.delete(); // 删除文件
			} else if (file.isDirectory()) { // 否则如果它是一个目录
				File files[] = file.listFiles(); // 声明目录下所有的文件 files[];
				for (int i = 0; i < files.length; i++) { // 遍历目录下所有的文件
					this.deleteFile(files[i]); // 把每个文件用这个方法进行迭代
				}
			}
			file.delete(); // 删除文件夹
		}
	}

	/**
	 * 判断版本
	 * 
	 * @param svr_version_code
	 * @return
	 */
	private boolean needUpdate(int svr_version_code) {
		// Returns true only when the server code is strictly greater than the installed
		// versionCode, e.g. server 12 against installed 11. Equal or lower codes, and a failed
		// package lookup, return false.
		try {
			// 获取packagemanager的实例
			PackageManager packageManager = getPackageManager();
			// getPackageName()是当前应用的包名
			PackageInfo packInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			int version_code = packInfo.versionCode;
			if (svr_version_code > version_code) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * show progress
	 */
	private void showProgressBar() {
		// The dialog is cancelable, so Back runs the cancel listener: it shows a toast, deletes
		// the partial package, sets iscancelup to stop the read loop, and resumes the loading
		// chain.
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mpDialog.setTitle("提示");
		mpDialog.setMessage("正在下载中，请稍后");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(true);
		mpDialog.setProgress(0);
		// After setProgress(0) this moves the bar to 1 before any download message arrives.
		mpDialog.incrementProgressBy(1);
		mpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				Toast.makeText(LoadingActivity.this, "已取消更新",
						Toast.LENGTH_SHORT).show();
				File file = new File(Environment.getExternalStorageDirectory()
						.getPath() + "/ChinaLabourProtectionMediaNetwork.apk");// 删除已下载文件
				deleteFile(file);
				iscancelup = true;
				mpDialog.dismiss();
				initView();
			}
		});
		mpDialog.show();
	}

	/**
	 * Tries to create a chat account that uses the user id as both name and password. Every
	 * failure code lowers count, and -1015 (account exists) also logs in at once while budget
	 * remains. After any outcome a login attempt is posted through handler.
	 */
	private void regEdc() {
		if (UserInfo.userId != null && UserInfo.userId.length()>0) {
			new Thread(new Runnable() {
				public void run() {
					try {
						String userName=UserInfo.userId;
						EMChatManager.getInstance().createAccountOnServer(
								""+userName, ""+userName);
					} catch (EaseMobException e) {
						if (e.getErrorCode() == -1001) {// 无网络
							
							System.out.println("网络异常，请检查网络！");
							count--;
						} else if (e.getErrorCode() == -1015) {// 用户已存在
							System.out.println("用户已存在！");
							if (count>0) {
								count--;
								loginEdc();
							}
						} else if (e.getErrorCode() == -1021) {// 无权限
							
							System.out.println("注册失败，无权限！");
							count--;
						} else {
							count--;
							System.out.println("注册失败: ");
						}
					}
					handler.post(new Runnable() {
						public void run() {
							loginEdc();
						}
					});
				}
			}).start();

		}
	}
	/**
	 * Logs in to chat with the user id as both name and password. On success it loads
	 * conversations on a new thread, turns off background notifications, sets logOk and resets
	 * count. On error it tries registration while count is above 0; e.g. from 3, three failed
	 * registrations bring count to 0 and stop the retries.
	 */
	private void loginEdc() {
		if (UserInfo.userId != null && UserInfo.userId.length()>0) {
			// 调用sdk登陆方法登陆聊天服务器
			EMChatManager.getInstance().login(UserInfo.userId, UserInfo.userId, new EMCallBack() {

				@Override
				public void onSuccess() {
					new Thread(new Runnable() {
						public void run() {
							EMChatManager.getInstance().loadAllConversations();
							// 关闭通知
							EMChatManager.getInstance().getChatOptions().setShowNotificationInBackgroud(false);
							GlobalValue.logOk=true;
							count=3;
							System.out.println("登陆聊天服务器成功！");
						}
					}).start();
				}

				@Override
				public void onProgress(int progress, String status) {

				}

				@Override
				public void onError(int code, String message) {
					System.out.println(code);
					System.out.println(message);
					if (count>0) {
						regEdc();
					}
				}

			});
		}

	}
}
