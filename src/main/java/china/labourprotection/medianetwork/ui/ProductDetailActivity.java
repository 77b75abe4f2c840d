/*
 * Shows one product, chosen by the "pid" intent extra, and lets the user save it as a favourite or
 * chat with its seller. onCreate binds the views first, because initView needs the favourite and
 * chat views. initView then starts a background fetch, records pid in the shared browsing history
 * and sets the favourite icon. runnable_getInfo fills the product fields on a worker thread and
 * posts to the main-thread handler, which writes the text, gallery images and main image into the
 * views. Once the seller uid is known, it starts runnable_getInfo1, which fills uname and avatar
 * for the chat click to pass on.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.chat.ChatActivity;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.tools.AsyncImageLoader;
import china.labourprotection.medianetwork.widget.SquareLayout;

import org.json.JSONObject;

public class ProductDetailActivity extends Activity implements View.OnClickListener {
	/**
	 * Containers for gallery slots 1 to 5; each becomes visible only when the matching imgN URL is
	 * non-empty.
	 */
	SquareLayout R1;
	SquareLayout R2;
	SquareLayout R3;
	SquareLayout R4;
	SquareLayout R5;
	private ImageView new_product_img;
	private Intent getIntent;
	private TextView title, pic_introduce, shoucang, chat;
	/**
	 * img1 to img5 start as "" so the equals("") checks still work when the fetch fails or flag is
	 * not "1"; uname and avatar stay null until runnable_getInfo1 sets them.
	 */
	private String content, name, imgsrc, img1 = "", img2 = "", img3 = "", img4 = "", img5 = "", uid,
	        uname, avatar, pid;
	private TextView gj_price;
	/**
	 * Starts empty so the price view shows nothing if the fetch fails.
	 */
	private String price = "";
	
	private AsyncImageLoader asyncImageLoader = AsyncImageLoader.getInstance();
	/**
	 * Created as a field of the activity, which Android builds on the main thread, so posted
	 * runnables can touch views.
	 */
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_detail);
		// Cached here because initView reads pid from it.
		getIntent = getIntent();
		findViewById();
		initView();
	}
	
	private void findViewById() {
		R1 = (SquareLayout) findViewById(R.id.gj_cp_1);
		R2 = (SquareLayout) findViewById(R.id.gj_cp_2);
		R3 = (SquareLayout) findViewById(R.id.gj_cp_3);
		R4 = (SquareLayout) findViewById(R.id.gj_cp_4);
		R5 = (SquareLayout) findViewById(R.id.gj_cp_5);
		
		new_product_img = (ImageView) findViewById(R.id.new_product_img);
		title = (TextView) findViewById(R.id.title);
		pic_introduce = (TextView) findViewById(R.id.pic_introduce);
		shoucang = (TextView) findViewById(R.id.shoucang);
		chat = (TextView) findViewById(R.id.chat);
		gj_price = (TextView) findViewById(R.id.gj_xiangqing_jiage);
	}
	
	private void initView() {
		pid = getIntent.getStringExtra("pid");
		// The fetch runs while the history and icon code below carries on; its results reach the
		// views later through handler.
		new Thread(runnable_getInfo).start();
		
		// Browsing history: keep at most 10 recent product ids
		if (!GlobalValue.zujis.contains(pid)) {
			// The oldest id, at index 0, is dropped before the append, so the size stays at 10; a
			// revisited pid keeps its old position and is not moved to the end.
			if (GlobalValue.zujis.size() >= 10) {
				GlobalValue.zujis.remove(0);
			}
			GlobalValue.zujis.add(pid);
		}
		
		// Joins ids with "-", for example ids 5, 8 and 12 become "5-8-12".
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < GlobalValue.zujis.size(); i++) {
			if (i > 0) {
				buffer.append("-");
			}
			buffer.append(GlobalValue.zujis.get(i));
		}
		
		// With no editor the in-memory list is still updated, just not saved.
		if (GlobalValue.mSettingsEditor != null) {
			GlobalValue.mSettingsEditor.putString("zujis", buffer.toString());
			GlobalValue.mSettingsEditor.commit();
		}
		
		// The icon shows the state on opening: shoucang when pid is not a favourite, shoucang_end
		// when it is.
		if (!GlobalValue.favors.contains(pid)) {
			shoucang
			        .setCompoundDrawablesWithIntrinsicBounds(
			                null,
			                getResources()
			                        .getDrawable(R.drawable.shoucang), null,
			                null);
		} else {
			shoucang.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
			        .getDrawable(R.drawable.shoucang_end), null, null);
		}
		shoucang.setOnClickListener(this);
		chat.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.chat:
				// A null or empty user id means no one is logged in, so a toast is shown and the
				// chat does not open.
				if (UserInfo.userId == null || UserInfo.userId.length() < 1) {
					Toast.makeText(getApplicationContext(), "请先登录", Toast.LENGTH_SHORT)
					.show();
					return;
				}
				// Blocks chatting with oneself; while uid is still null this test is false.
				if (UserInfo.userId.equals(uid)) {
					Toast.makeText(getApplicationContext(), "不能跟自己聊天",
					        Toast.LENGTH_SHORT).show();
					return;
				}
				// If the product fetch has not finished or failed, uid is null and the click does
				// nothing.
				if (uid != null) {
					// Nulls become "" so ChatActivity always receives string extras, even when the
					// seller lookup has not finished.
					if (uname == null) {
						uname = "";
					}
					if (avatar == null) {
						avatar = "";
					}
					Intent intent = new Intent(this, ChatActivity.class);
					intent.putExtra("userId", uid);
					intent.putExtra("fname", uname);
					intent.putExtra("fava", avatar);
					startActivity(intent);
				}
				break;
			case R.id.shoucang:
				// Toggles pid in the shared favourites, swapping the icon the same way initView
				// picks it.
				if (!GlobalValue.favors.contains(pid)) {
					GlobalValue.favors.add(pid);
					shoucang.setCompoundDrawablesWithIntrinsicBounds(null,
					        getResources().getDrawable(R.drawable.shoucang_end),
					        null, null);
					Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
				} else {
					GlobalValue.favors.remove(pid);
					shoucang.setCompoundDrawablesWithIntrinsicBounds(null,
					        getResources().getDrawable(R.drawable.shoucang), null,
					        null);
					Toast.makeText(this, "删除收藏成功", Toast.LENGTH_SHORT).show();
				}
				// Saved in the same dash-joined form as the history, under the "favors" key.
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < GlobalValue.favors.size(); i++) {
					if (i > 0) {
						buffer.append("-");
					}
					buffer.append(GlobalValue.favors.get(i));
				}
				if (GlobalValue.mSettingsEditor != null) {
					GlobalValue.mSettingsEditor.putString("favors",
					        buffer.toString());
					GlobalValue.mSettingsEditor.commit();
				}
				break;
		}
	}
	
	String recmsg;
	
	/**
	 * Runs on a worker thread and makes a blocking GET; the reply is expected as
	 * {"flag":"1","info":{img,decp,name,uid,"0":{price,img1..img5}}}. A flag other than "1" leaves
	 * the fields untouched. Any exception, from the network or a missing key, is printed and
	 * swallowed, leaving whatever fields were set before it.
	 */
	private void getInfo() {
		String url = "http://www.shop-backend.example/laobao/app/appapi.php?apitype=queryProByID&pid="
		        + pid;
		try {
			String jsonstr = HttpAccUtils.getRequest(url);
			JSONObject object = new JSONObject(jsonstr);
			if ("1".equals(object.getString("flag"))) {
				JSONObject jsonObject = object.getJSONObject("info");
				imgsrc = jsonObject.getString("img");
				// A null decp becomes "", so content is non-null after a successful parse.
				content = jsonObject.isNull("decp") ? "" : jsonObject.getString("decp");
				name = jsonObject.getString("name");
				uid = jsonObject.getString("uid");
				JSONObject jsonObject1 = jsonObject.getJSONObject("0");
				// Prefixes the full-width yen sign, so "25" becomes "￥25".
				price = "￥" + jsonObject1.getString("price");
				img1 = jsonObject1.getString("img1");
				img2 = jsonObject1.getString("img2");
				img3 = jsonObject1.getString("img3");
				img4 = jsonObject1.getString("img4");
				img5 = jsonObject1.getString("img5");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	Runnable runnable_getInfo = new Runnable() {
		
		@Override
		public void run() {
			getInfo();
			// Every view update is posted so it runs on the main thread after getInfo returns.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					title.setText(name);
					gj_price.setText(price);
					// The seller lookup needs uid, so it starts only after the product fetch set
					// it.
					if (uid != null) {
						new Thread(runnable_getInfo1).start();
					}
					// content is null only when getInfo failed before reading decp; the gallery is
					// then skipped too, since it sits inside this block.
					if (content != null) {
						// decp is rendered as HTML markup.
						Spanned spanned = Html.fromHtml(content);
						pic_introduce.setText(spanned);
						// Each slot repeats one pattern: show its container and image view, then
						// load the URL asynchronously, with the callback setting the drawable.
						if (!img1.equals("")) {
							ImageView gj_xiangqing_tupian1 = (ImageView) findViewById(R.id.gj_xiangqing_tupian1);
							R1.setVisibility(View.VISIBLE);
							gj_xiangqing_tupian1.setVisibility(View.VISIBLE);
							asyncImageLoader.loadDrawable(img1,
							        gj_xiangqing_tupian1, GlobalValue.imgCaches,
							        new AsyncImageLoader.ImageCallback() {
								        @Override
								        public void imageLoaded(
								                Drawable imageDrawable,
								                ImageView imageView, String imageUrl) {
									        imageView.setImageDrawable(imageDrawable);
								        }
							        }, AsyncImageLoader.PROIMG);
						}
						if (!img2.equals("")) {
							ImageView gj_xiangqing_tupian2 = (ImageView) findViewById(R.id.gj_xiangqing_tupian2);
							R2.setVisibility(View.VISIBLE);
							gj_xiangqing_tupian2.setVisibility(View.VISIBLE);
							asyncImageLoader.loadDrawable(img2,
							        gj_xiangqing_tupian2, GlobalValue.imgCaches,
							        new AsyncImageLoader.ImageCallback() {
								        @Override
								        public void imageLoaded(
								                Drawable imageDrawable,
								                ImageView imageView, String imageUrl) {
									        imageView.setImageDrawable(imageDrawable);
								        }
							        }, AsyncImageLoader.PROIMG);
						}
						if (!img3.equals("")) {
							ImageView gj_xiangqing_tupian3 = (ImageView) findViewById(R.id.gj_xiangqing_tupian3);
							R3.setVisibility(View.VISIBLE);
							gj_xiangqing_tupian3.setVisibility(View.VISIBLE);
							asyncImageLoader.loadDrawable(img3,
							        gj_xiangqing_tupian3, GlobalValue.imgCaches,
							        new AsyncImageLoader.ImageCallback() {
								        @Override
								        public void imageLoaded(
								                Drawable imageDrawable,
								                ImageView imageView, String imageUrl) {
									        imageView.setImageDrawable(imageDrawable);
								        }
							        }, AsyncImageLoader.PROIMG);
						}
						if (!img4.equals("")) {
							ImageView gj_xiangqing_tupian4 = (ImageView) findViewById(R.id.gj_xiangqing_tupian4);
							R4.setVisibility(View.VISIBLE);
							gj_xiangqing_tupian4.setVisibility(View.VISIBLE);
							asyncImageLoader.loadDrawable(img4,
							        gj_xiangqing_tupian4, GlobalValue.imgCaches,
							        new AsyncImageLoader.ImageCallback() {
								        @Override
								        public void imageLoaded(
								                Drawable imageDrawable,
								                ImageView imageView, String imageUrl) {
									        imageView.setImageDrawable(imageDrawable);
								        }
							        }, AsyncImageLoader.PROIMG);
						}
						if (!img5.equals("")) {
							ImageView gj_xiangqing_tupian5 = (ImageView) findViewById(R.id.gj_xiangqing_tupian5);
							R5.setVisibility(View.VISIBLE);
							gj_xiangqing_tupian5.setVisibility(View.VISIBLE);
							asyncImageLoader.loadDrawable(img5,
							        gj_xiangqing_tupian5, GlobalValue.imgCaches,
							        new AsyncImageLoader.ImageCallback() {
								        @Override
								        public void imageLoaded(
								                Drawable imageDrawable,
								                ImageView imageView, String imageUrl) {
									        imageView.setImageDrawable(imageDrawable);
								        }
							        }, AsyncImageLoader.PROIMG);
						}
					}
					// Sits outside the content check, so the main image load is tried whatever the
					// fetch outcome.
					asyncImageLoader.loadDrawable(imgsrc, new_product_img,
					        GlobalValue.imgCaches, new AsyncImageLoader.ImageCallback() {
						        @Override
						        public void imageLoaded(
						                Drawable imageDrawable,
						                ImageView imageView, String imageUrl) {
							        imageView
							                .setImageDrawable(imageDrawable);
						        }
					        }, AsyncImageLoader.PROIMG);
				}
			});
		}
	};
	
	/**
	 * Looks up the seller's company info by uid and stores its img and name as avatar and uname
	 * for the chat intent; failures are printed and leave both null.
	 */
	Runnable runnable_getInfo1 = new Runnable() {
		
		@Override
		public void run() {
			try {
				String url = "http://www.shop-backend.example/laobao/app/appapi.php?apitype=compinfo_get&uid="
				        + uid;
				String jsonstr = HttpAccUtils.getRequest(url);
				JSONObject object = new JSONObject(jsonstr);
				System.out.println(object.toString());
				if ("1".equals(object.getString("flag"))) {
					JSONObject jsonObject = object.getJSONObject("info");
					avatar = jsonObject.getString("img");
					uname = jsonObject.getString("name");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Sends the same product query as getInfo but stores info's img and name into avatar and
	 * uname.
	 */
	Runnable runnable_getInfo2 = new Runnable() {
		
		@Override
		public void run() {
			try {
				String url = "http://www.shop-backend.example/laobao/app/appapi.php?apitype=queryProByID&pid="
				        + pid;
				String jsonstr = HttpAccUtils.getRequest(url);
				JSONObject object = new JSONObject(jsonstr);
				System.out.println(object.toString());
				if ("1".equals(object.getString("flag"))) {
					JSONObject jsonObject = object.getJSONObject("info");
					avatar = jsonObject.getString("img");
					uname = jsonObject.getString("name");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	};
	
}
