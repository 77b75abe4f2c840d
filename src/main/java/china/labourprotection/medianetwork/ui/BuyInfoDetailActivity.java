/*
 * Shows a purchase-request detail screen built from the launching Intent's extras: publisher name,
 * phone, HTML content and up to five image paths. onCreate caches the Intent, findViewById looks
 * up the views and wires the consult button, and initView fills the text, reveals image slots and
 * starts a background thread. That thread fetches the publisher's profile and stores its avatar in
 * a field. The consult button later reads the field, so the avatar reaches ChatActivity only if
 * the fetch finished before the tap; otherwise an empty string is sent.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.content.Intent;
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
import china.labourprotection.medianetwork.entities.ItemsEntity;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.https.Urls;
import china.labourprotection.medianetwork.tools.AsyncImageLoader;
import china.labourprotection.medianetwork.widget.SquareLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 求购详情
 * 
 */
public class BuyInfoDetailActivity extends Activity
 {
    private ItemsEntity productEntity;

    private AsyncImageLoader asyncImageLoader = AsyncImageLoader
            .getInstance();
    private Handler handler = new Handler();
    private TextView phone, buy_info_cont, title, gj_qiugouxiangqing_zixun;
    private ImageView img1, img2, img3, img4, img5;
    /**
     * Intent that started this screen, cached in onCreate before initView runs, because initView
     * reads every extra through this field.
     */
    private Intent getIntent;
    /**
     * avatar is written by the getqiugou background thread and read on the main thread by the
     * consult click handler.
     */
    private String url, uid, pid, name, tel, content, avatar;
    private JSONObject jsonObject;
    SquareLayout R1, R2, R3, R4, R5;
    private String owner;
	private ArrayList<String> imageUrls = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buyinfo_detail);
        getIntent = getIntent();
        // Must run before initView, which writes into the text views, image views and slot layouts
        // looked up here.
        findViewById();
        initView();
        
    }

    private void findViewById() {
        R1 = (SquareLayout) findViewById(R.id.qiugou_hw1);
        R2 = (SquareLayout) findViewById(R.id.qiugou_hw2);
        R3 = (SquareLayout) findViewById(R.id.qiugou_hw3);
        R4 = (SquareLayout) findViewById(R.id.qiugou_hw4);
        R5 = (SquareLayout) findViewById(R.id.qiugou_hw5);

        phone = (TextView) findViewById(R.id.phone);
        title = (TextView) findViewById(R.id.title);
        buy_info_cont = (TextView) findViewById(R.id.buy_info_cont);
      

        img1 = (ImageView) findViewById(R.id.gj_qiugouxiangqing_img1);
        img2 = (ImageView) findViewById(R.id.gj_qiugouxiangqing_img2);
        img3 = (ImageView) findViewById(R.id.gj_qiugouxiangqing_img3);
        img4 = (ImageView) findViewById(R.id.gj_qiugouxiangqing_img4);
        img5 = (ImageView) findViewById(R.id.gj_qiugouxiangqing_img5);
        gj_qiugouxiangqing_zixun = (TextView) findViewById(R.id.gj_qiugouxiangqing_zixun);
       
		// Read here so the click handler has them; initView reads both again from the same Intent.
		uid = getIntent().getStringExtra("uid");
		 name=getIntent().getStringExtra("name");
		
        gj_qiugouxiangqing_zixun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-empty UserInfo.userId counts as signed in; otherwise only a "please log
				// in" toast is shown.
				if (UserInfo.userId != null && UserInfo.userId.length() >= 1) {
					// The publisher uid equal to the signed-in id blocks chatting with oneself; a
					// null uid makes the tap do nothing.
					if(UserInfo.userId.equals(uid)){
						Toast.makeText(getApplicationContext(), "不能跟自己聊天", Toast.LENGTH_SHORT).show();
					}else if (uid != null) {
						// Null name or avatar becomes an empty string, so ChatActivity always
						// receives non-null extras.
						if(name==null){
							name="";
						}
						if(avatar==null){
							avatar="";
						}
								Intent intent = new Intent(BuyInfoDetailActivity.this, ChatActivity.class);
								intent.putExtra("userId", uid);
								intent.putExtra("fname", name);
								intent.putExtra("fava", avatar);
								startActivity(intent);
						}
					
				} else {
					Toast.makeText(getApplicationContext(), "请先登录",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
    }

    private void initView() {
    
 		tel=getIntent.getStringExtra("tel");
 		content=getIntent.getStringExtra("cont");
 		name=getIntent.getStringExtra("name");
		 uid=getIntent().getStringExtra("uid");
        // 获取发布者头像
        new Thread(getqiugou).start();
        title.setText(name);
        try {
            // The posted content is rendered as HTML, so tags show as formatting; on failure the
            // error is printed and the text stays empty.
            Spanned spanned = Html.fromHtml(content);
            buy_info_cont.setText(spanned);
        } catch (Exception e) {
            e.printStackTrace();
        }
        phone.setText("电话：" + tel);
        // Slots are revealed as a chain: slot n appears only when every earlier extra is
        // non-empty; e.g. img1="a.jpg", img2="", img3="c.jpg" shows slot 1 alone.
        if (!getIntent.getStringExtra("img1").equals("")) {
        	  R1.setVisibility(View.VISIBLE);
        	  setbitmap(getIntent.getStringExtra("img1"), img1);
        	 
            if (!getIntent.getStringExtra("img2").equals("")) {
            	R2.setVisibility(View.VISIBLE);
            	  setbitmap(getIntent.getStringExtra("img2"), img2);
            	 
                if (!getIntent.getStringExtra("img3").equals("")) {
                	R3.setVisibility(View.VISIBLE);
                	setbitmap(getIntent.getStringExtra("img3"), img3);
                	
                    if (!getIntent.getStringExtra("img4").equals("")) {
                    	R4.setVisibility(View.VISIBLE);
                    	setbitmap(getIntent.getStringExtra("img4"), img4);
                    	
                        if (!getIntent.getStringExtra("img5").equals("")) {
                        	R5.setVisibility(View.VISIBLE);
                        	setbitmap(getIntent.getStringExtra("img5"), img5);
                        	
                        }
                    }
                }
            }
        }

    }



 Runnable getqiugou = new Runnable() {

        @Override
        public void run() {
            try {
				// Asks the compinfo_get API for the publisher's profile, keyed by the uid taken
				// from the Intent.
				String url = "http://www.api-host.example/laobao/app/appapi.php?apitype=compinfo_get&uid=" + uid;
                 JSONObject jsonObject =new JSONObject(HttpAccUtils.getRequest(url));
    			System.out.println(jsonObject.toString());
    			                 
                 String flag = jsonObject.getString("flag"); 
                 // Only flag "1" counts as success, and then info.img becomes the avatar; any
                 // other flag or exception leaves avatar unchanged.
                 if("1".equals(flag)){
                 JSONObject json =jsonObject.getJSONObject("info");
                 avatar= json.getString("img");
               
                 }
            	
            	
            } catch (Exception e) {
                e.printStackTrace();
              
            }

        }
    };

	// 设置图片
	void setbitmap(String path, ImageView image) {
		// 设置图片，根据图片存在的地址和图片显示的控件，使用了Universal-Image-Loader框架加载图片
		ImageLoader.getInstance().displayImage(
				Urls.productImg+path,
				image);
		// The image is shown at once while Universal-Image-Loader fetches Urls.productImg plus the
		// relative path in the background.
		image.setVisibility(View.VISIBLE);
	}
}
