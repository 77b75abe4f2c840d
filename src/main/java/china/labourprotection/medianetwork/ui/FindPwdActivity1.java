/*
 * First step of password recovery: the user enters an 11-character phone number, requests an SMS
 * code, and continues once the typed code matches. The code request runs on a worker thread. The
 * server's reply supplies both the status and the code itself, stored in yzm, and the result is
 * applied on the main thread, where a 60-second countdown blocks repeat requests. The typed code
 * is compared locally with yzm, and on a match the code and phone are passed to FindPwdActivity2.
 * GlobalValue.logOk is cleared on creation and checked on every resume to decide whether to close
 * this screen.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.https.HttpAccUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class FindPwdActivity1 extends Activity implements OnClickListener {

    private Button regist_button;
    private EditText username, shortverify;
    private String captchaStr;/* 短信验证码 */
    private ProgressDialog dialog; // 建立一個Dialog對象
    private Handler handler = new Handler();
    private TextView getbtn;

    /**
     * regmsg is the toast text for the last code request; shortMsg is "1" only after a successful
     * request and tells the UI runnable to start the countdown.
     */
    private String regmsg, shortMsg;

    /**
     * Code taken from the server's "info" field; it stays null until a request succeeds, so any
     * confirm before then fails the comparison.
     */
    String yzm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findpwd1);
        // Cleared here so that onResume closes this screen only after logOk has been set true
        // again while the activity exists.
        GlobalValue.logOk = false;

        findViewById();
        initView();
    }




    private void findViewById() {
        getbtn = (TextView) findViewById(R.id.getbtn);
        username = (EditText) findViewById(R.id.username);// 手机
        shortverify = (EditText) findViewById(R.id.shortverify);// 短信验证码
        regist_button = (Button) findViewById(R.id.regist_button);
    }

    private void initView() {


        regist_button.setOnClickListener(this);
        getbtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.getbtn:
                // Only the length is checked: any 11 characters pass, and fewer or more are
                // rejected before a request is made.
                if (username.getText().length() != 11) {
                    Toast.makeText(this, "手机号不为11位!", Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog = ProgressDialog.show(this, null, "获取验证码中，请稍后...");
                new Thread(runnable_getCheckNo).start();
                break;
            case R.id.regist_button:
                captchaStr = shortverify.getText().toString();
                // equals(yzm) is false when yzm is null, so confirming before any code arrives
                // shows the error toast.
                if (shortverify.getText().toString() == null
                        || !shortverify.getText().toString().equals(yzm)) {
                    Toast.makeText(getApplicationContext(), "验证码不正确", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(FindPwdActivity1.this,
                            FindPwdActivity2.class);
                    // This activity stays open behind FindPwdActivity2 and finishes on return only
                    // if logOk has been set.
                    intent.putExtra("yzm", shortverify.getText().toString());
                    intent.putExtra("phone", username.getText().toString());
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Seconds shown on the countdown label; decremented on each tick and put back to 60 in
     * onFinish so the next countdown starts full.
     */
    private int timer = 60;

    /*
     * 通过线程发起get请求，获取验证码
     */
    Runnable runnable_getCheckNo = new Runnable() {
        @Override
        public void run() {

            String phone = username.getText().toString();
            // The phone number is appended to the query without URL encoding.
            String url = "http://www.media-network.example/laobao/app/appapi.php?&apitype=yphone&phone="
                    + phone;

            System.out.println(url);
            // Cleared before each request so an earlier success cannot start a countdown after
            // this request fails.
            shortMsg = null;
            try {
                JSONObject jsonObject = new JSONObject(
                        HttpAccUtils.getRequest(url));
                System.out.println(jsonObject.toString());
                int status = jsonObject.getInt("flag");
                // Only flag 1 counts as success; any other value, or a reply that is not JSON or
                // lacks flag, gives a failure message and no countdown.
                if (status == 1) {
                    shortMsg = String.valueOf(status);
                    regmsg = "获取验证码成功，请耐心等待验证短信";
                    yzm = jsonObject.getString("info");
                } else
                    regmsg = "获取验证码失败";
            } catch (JSONException e) {
                regmsg = "访问失败";
            }

            handler.post(new Runnable() {
                public void run() {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (shortMsg != null && shortMsg.length() > 0) {
                        // With timer at 60 this runs 60 seconds, ticking once a second; the label
                        // shows the timer field (60, 59, ...) rather than millisUntilFinished, and
                        // the button stays unclickable until onFinish.
                        CountDownTimer countDownTimer = new CountDownTimer(timer * 1000, 1000) {

                            public void onTick(long millisUntilFinished) {

                                // millisUntilFinished表示剩下的时间

                                getbtn.setText(timer + "秒后可再次获取");
                                getbtn.setTextColor(Color.WHITE);
                                getbtn.setBackgroundResource(R.drawable.rectanglecirnostroke_gray);
                                getbtn.setClickable(false);
                                timer--;
                            }

                            public void onFinish() {

                                getbtn.setText("获取验证码");
                                getbtn.setClickable(true);
                                // The listener is reattached along with setClickable so the button
                                // takes taps again after the countdown.
                                getbtn.setOnClickListener(FindPwdActivity1.this);
                                getbtn.setBackgroundResource(R.drawable.rectanglecirnostroke_cyan);
                                timer = 60;
                            }
                        };
                        countDownTimer.start();

                    }
                    Toast.makeText(FindPwdActivity1.this, regmsg, Toast.LENGTH_SHORT)
                            .show();
                }
            });
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // If logOk has been set true since onCreate, returning to this screen closes it and clears
        // the flag for the next use.
        if (GlobalValue.logOk) {
            this.finish();
            GlobalValue.logOk = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

}
