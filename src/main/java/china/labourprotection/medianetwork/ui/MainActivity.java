/*
 * Hosts the app's five-tab bottom navigation and reacts to chat SDK events. onCreate restores the
 * user id and type, binds the tab views, and then initView adds one activity per tab and registers
 * a connection listener. onClick moves the highlight from the previously selected tab (currIndex)
 * to the tapped one by swapping icon backgrounds and label colors. While the activity exists, each
 * new chat message becomes a status-bar notification that opens ChatActivity. A disconnection with
 * a recognised error code logs the user out and shows a blocking dialog that leads to
 * LoginActivity. The event listener is registered in onResume, and both listeners are removed in
 * onDestroy.
 */
package china.labourprotection.medianetwork.ui;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.CLPMNApplication;
import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.chat.ChatActivity;
import china.labourprotection.medianetwork.chat.DemoHXSDKHelper;
import china.labourprotection.medianetwork.chat.HXSDKHelper;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.https.HttpAccUtils;

import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.EMLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页
 *
 */
public class MainActivity extends TabActivity implements View.OnClickListener , EMEventListener{
	/**
	 * Each tag is also the tab's indicator text, and each is the string form of the tab's
	 * position, 0 to 4. These positions match the indexes of textViews and imgTextViews.
	 */
	public static final String TAB_1 = "0";// 首页
	public static final String TAB_2 = "1";// 商品
	public static final String TAB_3 = "2";// 消息
	public static final String TAB_4 = "3";// 资讯
	public static final String TAB_5 = "4";// 我的
	
	public static final 	String TAG = MainActivity.class.getSimpleName();
	private LinearLayout tab1, tab3, tab4, tab5;
	private RelativeLayout tab2;
	private List<View> lineViews = new ArrayList<View>();
	/**
	 * Static tab state. mTabHost is reassigned and the view lists are refilled in initView.
	 * currIndex is the selected position, and index is the value onClick computes before copying
	 * it into currIndex.
	 */
	public static TabHost mTabHost;
	public static int currIndex, index;// 底部tab角标
	/**
	 * Only ever written as 0, and onClick resets it on every tap.
	 */
	public static int markergj = 0;
	public static List<TextView> textViews = new ArrayList<TextView>();
	public static List<TextView> imgTextViews = new ArrayList<TextView>();
	
	/**
	 * True for 2.5 seconds after a first back press. A second press inside that window finishes
	 * the activity.
	 */
	private boolean clickedOnce = false;
	private TextView zhanhui, xiaoxi, faxian, fujin, wode;
	private TextView bottom1,bottom2,bottom3,bottom4,bottom5;
	/**
	 * True between onResume and onPause.
	 */
	public static boolean isForeground = false;
	Handler handler=new Handler();
	
		@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Restores the two UserInfo values saved in onSaveInstanceState. A missing userid string
		// or type key leaves the current UserInfo value untouched.
		if(savedInstanceState != null){
			if(savedInstanceState.getString("userid") != null)
				UserInfo.userId = savedInstanceState.getString("userid");
			if(savedInstanceState.containsKey("type"))
				UserInfo.type = savedInstanceState.getInt("type");
			
		}
		// Must be set before any onEvent call, because onEvent posts its notifications through
		// this manager.
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Position 0 counts as selected at start, so the first tap resets tab 0's icon and label
		// before highlighting the new tab.
		currIndex = 0;
		// Runs before initView because initView reads the tab and label fields bound here.
		findViewById();
		initView();
		
	}
	 
	@Override
	protected void onRestart() {
		
		super.onRestart();
	}

	@Override
	protected void onPause() {
		isForeground=false;
		super.onPause();
	}

	private void findViewById() {
		tab1 = (LinearLayout) findViewById(R.id.main_tab1);
		tab2 = (RelativeLayout) findViewById(R.id.main_tab2);
		tab3 = (LinearLayout) findViewById(R.id.main_tab3);
		tab4 = (LinearLayout) findViewById(R.id.main_tab4);
		tab5 = (LinearLayout) findViewById(R.id.main_tab5);
		
		zhanhui = (TextView) findViewById(R.id.zhanhui);
		xiaoxi = (TextView) findViewById(R.id.xiaoxi);
		faxian = (TextView) findViewById(R.id.faxian);
		fujin = (TextView) findViewById(R.id.fujin);
		wode = (TextView) findViewById(R.id.wode);

		bottom1=(TextView) findViewById(R.id.bottom1);
		bottom2=(TextView) findViewById(R.id.bottom2);
		bottom3=(TextView) findViewById(R.id.bottom3);
		bottom4=(TextView) findViewById(R.id.bottom4);
		bottom5=(TextView) findViewById(R.id.bottom5);
		
	}
	
	 /**
	  * Calls initLoc when run and prints a marker line.
	  */
	 Runnable runnable_loc = new Runnable() {  
		@Override
		public void run() { 
			initLoc();
			System.out.println("loc");
		}
	};
	private MyConnectionListener connectionListener;

	private void initView() {
		connectionListener = new MyConnectionListener();
		// Registered once per creation and removed in onDestroy using the same instance.
		EMChatManager.getInstance().addConnectionListener(connectionListener);
		mTabHost = getTabHost();
		
		Intent i_1 = new Intent(this, MainPageActivity.class);
		Intent i_2 = new Intent(this, ProductsAndQiuGouActivity.class);
		Intent i_3 = new Intent(this, MsgActivity.class);
		Intent i_4 = new Intent(this, MainNewsActivity.class);
		Intent i_5 = new Intent(this, MyActivity.class);
		
		// Each tab hosts its own activity. The order of these calls fixes positions 0 to 4, and
		// onClick depends on that order when it indexes the lists by currIndex.
		mTabHost.addTab(mTabHost.newTabSpec(TAB_1).setIndicator(TAB_1).setContent(i_1));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_2).setIndicator(TAB_2).setContent(i_2));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_3).setIndicator(TAB_3).setContent(i_3));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_4).setIndicator(TAB_4).setContent(i_4));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_5).setIndicator(TAB_5).setContent(i_5));


		mTabHost.setCurrentTabByTag(TAB_1);
        
		tab1.setOnClickListener(this);
		tab2.setOnClickListener(this);
		tab3.setOnClickListener(this);
		tab4.setOnClickListener(this);
		tab5.setOnClickListener(this);
			
		// 把所有tab添加集合（重建时换掉旧界面的tab）
		textViews.clear();
		imgTextViews.clear();
		lineViews.add(tab1);
		lineViews.add(tab2);
		lineViews.add(tab3);
		lineViews.add(tab4);
		lineViews.add(tab5);
		textViews.add(zhanhui);
		textViews.add(xiaoxi);
		textViews.add(faxian);
		textViews.add(fujin);
		textViews.add(wode);
		
		imgTextViews.add(bottom1);
		imgTextViews.add(bottom2);
		imgTextViews.add(bottom3);
		imgTextViews.add(bottom4);
		imgTextViews.add(bottom5);
	
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is handled here. The flag is cleared by a delayed runnable after 2500
		// ms, so two presses further apart than that only show the toast again.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!clickedOnce) {
				clickedOnce = true;
				Toast.makeText(this, "再按一次退出E展会", Toast.LENGTH_SHORT).show();
				new Handler().postDelayed(new Runnable() {
					public void run() {
						clickedOnce = false;
					}
				}, 2500);
			} else {
				finish();
			}
		}
		// Back is always consumed by returning true. Any other key falls through to the default
		// handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		markergj = 0;
		// Restores the normal icon of the tab being left. Positions 2 and 3 use drawables _4 and
		// _3, mirroring the hover drawables below. Example: leaving tab 0 for the fourth tab
		// resets bottom1 to dibu_normal_1, greys zhanhui, then sets bottom4 to dibu_hov_3, turns
		// textViews[3] orange and stores 3 in currIndex.
		switch (currIndex) {
		case 0:
			imgTextViews.get(currIndex).setBackgroundResource(R.drawable.dibu_normal_1);
			break;
		case 1:
			imgTextViews.get(currIndex).setBackgroundResource(R.drawable.dibu_normal_2);
			break;
		case 2:
			imgTextViews.get(currIndex).setBackgroundResource(R.drawable.dibu_normal_4);
			break;
		case 3:
			imgTextViews.get(currIndex).setBackgroundResource(R.drawable.dibu_normal_3);
			break; 
		case 4:
			imgTextViews.get(currIndex).setBackgroundResource(R.drawable.dibu_normal_5);
			break;
		default:
			break;
		}
        // Grey (#888888) marks an unselected label, and orange (#FFA500) marks the selected one.
        textViews.get(currIndex).setTextColor(Color.rgb(0x88, 0x88, 0x88));
		switch (view.getId()) {
		case R.id.main_tab1:
			mTabHost.setCurrentTabByTag(TAB_1);
			imgTextViews.get(0).setBackgroundResource(R.drawable.dibu_hov_1);
			// currIndex still holds the old position here, so this repeats the grey reset above.
			textViews.get(currIndex).setTextColor(Color.rgb(0x88, 0x88, 0x88));
			textViews.get(0).setTextColor(Color.rgb(0xff, 0xA5, 0x00));
			
			index = 0;
			break;
		case R.id.main_tab2:
			mTabHost.setCurrentTabByTag(TAB_2);
			imgTextViews.get(1).setBackgroundResource(R.drawable.dibu_hov_2);
			textViews.get(currIndex).setTextColor(Color.rgb(0x88, 0x88, 0x88));
			textViews.get(1).setTextColor(Color.rgb(0xff, 0xA5, 0x00));
			index = 1;
			break;
		case R.id.main_tab3:
			mTabHost.setCurrentTabByTag(TAB_3);
			imgTextViews.get(2).setBackgroundResource(R.drawable.dibu_hov_4);
			textViews.get(currIndex).setTextColor(Color.rgb(0x88, 0x88, 0x88));
			textViews.get(2).setTextColor(Color.rgb(0xff, 0xA5, 0x00));
			index = 2;
			break;
		case R.id.main_tab4:
			mTabHost.setCurrentTabByTag(TAB_4);
			imgTextViews.get(3).setBackgroundResource(R.drawable.dibu_hov_3);
			textViews.get(currIndex).setTextColor(Color.rgb(0x88, 0x88, 0x88));
			textViews.get(3).setTextColor(Color.rgb(0xff, 0xA5, 0x00));
			
			index = 3;
			markergj = 0;
			break;
		case R.id.main_tab5:
			mTabHost.setCurrentTabByTag(TAB_5);
			imgTextViews.get(4).setBackgroundResource(R.drawable.dibu_hov_5);
			textViews.get(currIndex).setTextColor(Color.rgb(0x88, 0x88, 0x88));
			textViews.get(4).setTextColor(Color.rgb(0xff, 0xA5, 0x00));
			
			index = 4;
			break;
		// For an unmatched view id, index keeps its last value, so currIndex stays the same even
		// though the old tab was already reset.
		default:
			break;
		
		}
		currIndex = index;
	}
	
	
	@Override
	protected void onDestroy() {
		// Removes the event listener added in onResume and the connection listener added in
		// initView.
		EMChatManager.getInstance().unregisterEventListener(this);
		EMChatManager.getInstance().removeConnectionListener(connectionListener);
		super.onDestroy();
	}
	
	/**
	 * Sends the user's id with GlobalValue.Longitude as map_x and GlobalValue.Latitude as map_y in
	 * a GET query through HttpAccUtils.getRequest, then prints the response. Any exception is
	 * printed and swallowed, so a failed update leaves no trace apart from the log.
	 */
	public void initLoc(){
		 String url="http://media.example/laobao/app/appapi.php?type=updateusermap&user_id="+UserInfo.userId+"&map_x="+GlobalValue.Longitude+"&map_y="+GlobalValue.Latitude;
		 System.out.println(url);
		   
		    String result;
			try {
				result = HttpAccUtils.getRequest(url);
				System.out.println(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
	    }

	/**
	 * Reacts only to disconnects. onConnected does nothing.
	 */
	private class MyConnectionListener implements EMConnectionListener {
		@Override
		public void onConnected() {
		}

		@Override
		public void onDisconnected(final int error) {
			final String st1 = getResources().getString(R.string.can_not_connect_chat_server_connection);
			final String st2 = getResources().getString(R.string.the_current_network);
			// The dialog work is posted to the main thread because dialogs and views must be
			// touched there. Any other error code shows nothing.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (error == -1023) {
						// 显示帐号已经被移除
						showAccountRemovedDialog();
					} else if (error == -1014) {
						// 显示帐号在其他设备登陆dialog
						showConflictDialog();
					}
				}
			});
		}
	}

	/**
	 * status of account removed,conflict
	 */
	private boolean isAccountRemovedDialogShow, isConflictDialogShow;
	/**
	 * account conflict, remove dialog
	 */
	private AlertDialog.Builder conflictBuilder, accountRemovedBuilder;
	/**
	 * Wraps an empty Intent with request code 1 and the given flags. onEvent replaces it with the
	 * chat intent before notifying.
	 */
	public PendingIntent getDefaultIntent(int flags){ 
		   return PendingIntent.getActivity(this, 1, new Intent(), flags); 
		} 
	public NotificationManager mNotificationManager;
	@SuppressWarnings("deprecation")
	@Override
	public void onEvent(EMNotifierEvent event) {
		switch (event.getEvent()) {
        case EventNewMessage: { //通知栏提示新消息
            NotificationCompat.Builder mBuilder =
            		new NotificationCompat.Builder(this);
            // These placeholder title, text, ticker and content-intent values are overwritten by
            // the later setters before build().
            mBuilder
        		.setContentTitle("标题")
        		.setContentText("消息")
        		.setContentIntent(getDefaultIntent(Notification.FLAG_AUTO_CANCEL))
        		.setTicker("消息")
        		.setWhen(System.currentTimeMillis())
        		.setOngoing(false)
        		.setSmallIcon(R.drawable.ic_launcher);
            
            EMMessage message = (EMMessage) event.getData();

            Intent intent = new Intent(MainActivity.this, ChatActivity.class);
            message.getChatType();
            
            // 按单聊打开
                intent.putExtra("userId", message.getFrom());
                intent.putExtra("chatType", 1);
                String fname=null;
                String	 avatar=null;
                // For messages this device sent, the peer's name and avatar come from the
                // nick2/avatar2 attributes. Otherwise they come from nick/avatar. A missing
                // attribute yields null.
                if(message.direct == EMMessage.Direct.SEND)
                {
                	 fname=message.getStringAttribute("nick2", null);
                	 avatar=message.getStringAttribute("avatar2", null);
                    
                }else{
                	       fname=message.getStringAttribute("nick", null);
                       	   avatar=message.getStringAttribute("avatar", null);	
                }
                
                // If fname is null, the notification text built below shows the word null in front
                // of the colon.
                intent.putExtra("fname", fname);
                intent.putExtra("fava", avatar);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
               String content="";
               // Text messages show their body. Other known types show a fixed phrase, and any
               // remaining type gets a generic one.
               switch(message.getType()){
               case TXT:
            	    //处理文字和聊天表情
            		TextMessageBody txtBody = (TextMessageBody) message.getBody();
            		content=txtBody.getMessage();
            		break;
            	case IMAGE:
            		content="给你发送了图片";
            		break;
            	case VIDEO:
            		content="给你发送了视频";
            		break;
            	case LOCATION:
            		content="给你发送了位置";
            		break;
            	case VOICE:
            		content="给你发送了语音";
            		break;
            	case FILE:
            		content="给你发送了文件";
            		break;
            	default:
            		content="给你发送了消息";
            		break;
            }
             // Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent and replaces
             // its extras. Tapping the notification therefore opens the chat of the most recent
             // sender.
             PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder
    		.setAutoCancel(true)
    		.setContentTitle("来自劳保传媒的消息")
			.setContentText(fname+":"+content)
			.setTicker(fname+":"+content);
            
             // The fixed id 5990 makes each new message replace the previous notification instead
             // of stacking.
             mNotificationManager.notify(5990,mBuilder.build());
             System.out.println("发通知后");

            //声音和震动提示
            HXSDKHelper.getInstance().getNotifier().viberateAndPlayTone(message);
            HXSDKHelper.getInstance().getNotifier().onNewMsg(message);
            break;
        }
		// EventOfflineMessage and EventConversationListChanged are registered in onResume but fall
		// through here with no action.
		default:
			break;
		}
		
	}
    @Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
        // The SDK is told the activity resumed only while neither the conflict dialog nor the
        // removed-account dialog has been shown.
        if (!isConflict && !isCurrentAccountRemoved) {
        	EMChatManager.getInstance().activityResumed();
        }
        DemoHXSDKHelper sdkHelper = (DemoHXSDKHelper) DemoHXSDKHelper.getInstance();
        sdkHelper.pushActivity(this);
        // Registered on each resume, and unregistered only in onDestroy, so events still arrive
        // while the activity is paused.
        EMChatManager.getInstance().registerEventListener(this, 
        		new EMNotifierEvent.Event[] { 
        		EMNotifierEvent.Event.EventNewMessage,
        		EMNotifierEvent.Event.EventOfflineMessage,
        		EMNotifierEvent.Event.EventConversationListChanged} 
        	);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public boolean isConflict = false;
	/**
	 * 帐号被移除
	 */
	private boolean isCurrentAccountRemoved = false;
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // userid and type are read back in onCreate. The two flags are stored alongside them.
        outState.putBoolean("isConflict", isConflict);
        outState.putString("userid", UserInfo.userId);
        outState.putInt("type", UserInfo.type);
        outState.putBoolean("account_removed", isCurrentAccountRemoved);
        super.onSaveInstanceState(outState);
    }

    /**
     * 显示帐号在别处登录dialog
     */
    private void showConflictDialog() {
        // Set before anything can fail, so onNewIntent will not open this dialog a second time.
        isConflictDialogShow = true;
        try {
			// Logout errors are caught and printed, so the dialog is still shown.
			CLPMNApplication.getInstance().logout(null);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

        String st = getResources().getString(R.string.Logoff_notification);
        // A finishing activity cannot host a dialog, so none is shown in that case.
        if (!this.isFinishing()) {
	        try {
	            if (conflictBuilder == null)
	                conflictBuilder = new AlertDialog.Builder(this);
	            conflictBuilder.setTitle(st);
	            conflictBuilder.setMessage(R.string.connect_conflict);
	            conflictBuilder.setPositiveButton(R.string.ok,
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                        // Dropping the builder makes the next call build a fresh one.
	                        conflictBuilder = null;
	                        UserInfo.unReg();
	                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
	                    }
	                });
	            conflictBuilder.setCancelable(false);
	            conflictBuilder.create().show();
	            // Set only after the dialog shows. If building it throws, the error is logged and
	            // isConflict stays false.
	            isConflict = true;
	        } catch (Exception e) {
	        	EMLog.e(TAG, "---------color conflictBuilder error" + e.getMessage());
	
	        }
        }
    }

    /**
     * 帐号被移除的dialog
     */
    private void showAccountRemovedDialog() {
        isAccountRemovedDialogShow = true;
        CLPMNApplication.getInstance().logout(null);
        String st5 = getResources().getString(R.string.Remove_the_notification);
        if (!this.isFinishing()) {
	        try {
	            if (accountRemovedBuilder == null)
	                accountRemovedBuilder = new AlertDialog.Builder(this);
	            accountRemovedBuilder.setTitle(st5);
	            accountRemovedBuilder.setMessage(R.string.em_user_remove);
	            accountRemovedBuilder.setPositiveButton(R.string.ok,
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                        accountRemovedBuilder = null;
	                        // Ends this activity before opening the login screen.
	                        finish();
	                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
	                    }
	                });
	            accountRemovedBuilder.setCancelable(false);
	            accountRemovedBuilder.create().show();
	            // Blocks activityResumed in onResume from then on.
	            isCurrentAccountRemoved = true;
	        } catch (Exception e) {
	        	EMLog.e(TAG, "---------color userRemovedBuilder error" + e.getMessage());
	        }
        }
    }

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The conflict extra is checked first, so an intent carrying both extras shows only the
		// conflict dialog. Each dialog is skipped once its shown flag is set.
		if (intent.getBooleanExtra("conflict", false) && !isConflictDialogShow) {
			showConflictDialog();
		} else if (intent.getBooleanExtra("account_removed", false) && !isAccountRemovedDialogShow) {
			showAccountRemovedDialog();
		}
	}
}
