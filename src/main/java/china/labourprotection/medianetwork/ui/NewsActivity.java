/*
 * Shows a paged news list in an XListView, filtered by the checked category radio button. Every
 * load runs runnable_news on a new thread: initkfc builds the newslist request from the shared
 * page counter and the checked button, and the parsed rows are posted to the main thread, appended
 * to newpList and shown through a TextTimeAdapter, after which onLoad ends the pull indicators.
 * Pull-to-refresh and a category change reset page to 0 and clear the list, while load-more
 * increments page and appends. Tapping a row opens NewsDetailActivity with the item's id.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.adapter.TextTimeAdapter;
import china.labourprotection.medianetwork.entities.TextTimeEntity;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.widget.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsActivity extends Activity implements View.OnClickListener,XListView.IXListViewListener {
    //得到控件
    private XListView newplistView;
    //设置适配器
    private TextTimeAdapter adapter;
    //弹出加载框
    private ProgressDialog dialog;
    private RadioGroup screen;
    private RadioButton pro_news,hot_news,kownlage,ind_news;
    private ArrayList<TextTimeEntity> newpList=new ArrayList<TextTimeEntity>();
    private Handler handler=new Handler();//主线程handler用于刷新UI界面
    private String recmsg;
    /**
     * Page counter read by runnable_news when the thread runs; 0 is the first page and each
     * load-more adds one.
     */
    int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        // Views must be found first because initData sets up newplistView and initkfc reads the
        // radio buttons.
        findViewById();
        initData();
        initView();
    }
    private void findViewById(){
        newplistView=(XListView)this.findViewById(R.id.newplistView);
        screen=(RadioGroup)findViewById(R.id.screen);
        pro_news=(RadioButton)findViewById(R.id.pro_news);
        hot_news=(RadioButton)findViewById(R.id.hot_news);
        kownlage=(RadioButton)findViewById(R.id.kownlage);
        ind_news=(RadioButton)findViewById(R.id.ind_news);
    }

    private void initData(){
        newplistView.setXListViewListener(this);
        newplistView.setPullRefreshEnable(true);
        newplistView.setPullLoadEnable(true);
        // The first-load dialog is dismissed by the posted update whether the fetch succeeds or
        // fails.
        dialog=ProgressDialog.show(this, null,"读取中，请稍后...");
        new Thread(runnable_news).start();
    }

    private void initView(){
        screen.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A category change shows a new progress dialog and reloads from page 0 through
                // onRefresh; the posted update dismisses it.
                dialog=ProgressDialog.show(NewsActivity.this, null,"读取中，请稍后...");
                onRefresh(newplistView);
            }
        });

        newplistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos,
                                    long id) {
                TextTimeEntity itemsEntity=(TextTimeEntity)adapterView.getItemAtPosition(pos);
                Intent intent=new Intent(NewsActivity.this,NewsDetailActivity.class);
                intent.putExtra("pid",itemsEntity .getId());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        //全局变量复位
        GlobalValue.LonSel=-1;
        GlobalValue.LatSel=-1;
        GlobalValue.LocSel="";
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loc:
                Intent intent = new Intent(NewsActivity.this,
                        LocMapActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    Runnable runnable_news=new Runnable() {
        @Override
        public void run() {
            // The page field is read here on the worker thread, so the request uses the value
            // onRefresh or onLoadMore set just before starting the thread.
            final ArrayList<TextTimeEntity> list=initkfc(page);
		/*
		 * 刷新UI，此段代码为界面主线程执行的 是在界面UI主线程中更新执行得到的结果
		 */
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(dialog!=null){
                        dialog.dismiss();
                    }
                    // A failed request or an empty "info" array only shows the toast and leaves
                    // the existing rows; onLoad runs in both cases so the refresh and load
                    // indicators always stop.
                    if(list!=null&&list.size()>0){
                        newpList.addAll(list);
                        // The adapter is created on the first non-empty batch and bound to
                        // newpList, so later batches only need a notify.
                        if (adapter == null) {
                            adapter=new TextTimeAdapter(NewsActivity.this,R.layout.text_time_item, newpList);
                            newplistView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }else{
                        Toast.makeText( NewsActivity.this, "未获取到数据", Toast.LENGTH_SHORT).show();
                    }
                    onLoad(newplistView);
                }
            });
        }
    };

    /**
     * Stops both indicators, whichever one started the load, and labels the last refresh time
     * "刚刚".
     */
    private void onLoad(XListView xListView) {
        xListView.stopRefresh();
        xListView.stopLoadMore();
        xListView.setRefreshTime("刚刚");
    }

    @Override
    public void onRefresh(XListView xListView) {
        // The page is reset and the list cleared before fetching so the first page replaces the
        // old rows; the adapter is notified at once so removed rows are not shown while the
        // request runs.
        page=0;
        newpList.clear();
        if(adapter!=null) adapter.notifyDataSetChanged();
        new Thread(runnable_news).start();
    }

    @Override
    public void onLoadMore(XListView xListView) {
        // Incremented before the fetch, so after the first load (page 0) the first load-more
        // requests start=1 and its rows are appended to the existing ones.
        page++;
        new Thread(runnable_news).start();
    }


    /**
     * 获取新闻列表的方法
     */
    public ArrayList<TextTimeEntity> initkfc(int page_load) {
        ArrayList<TextTimeEntity> list=new ArrayList<TextTimeEntity>();
        // start carries the page counter itself, with pagesize fixed at 15, e.g. the second
        // load-more sends start=2.
        String url = "http://www.api-server.example/laobao/app/appapi.php?apitype=newslist"
                + "&pagesize=15&start=" + page_load;
        // The buttons are tested in this order, so only the first checked one counts; with none
        // checked the request falls back to type 4, the same as kownlage.
        if(pro_news.isChecked()){
            url+="&type=1";
        }else if(hot_news.isChecked()){
            url+="&type=2";
        }else if(ind_news.isChecked()){
            url+="&type=3";
        }else if(kownlage.isChecked()){
            url+="&type=4";
        }else{
            url+="&type=4";
        }
        System.out.println(url);
        String responseText=null;
        try {
            responseText=HttpAccUtils. getRequest(url);
            JSONObject json=new JSONObject(responseText);
            recmsg=json.getString("flag");
            // Only flag "1" yields entries; any network or JSON failure before the loop goes to
            // the outer catch and an empty list is returned.
            if("1".equals(recmsg)){
                JSONArray jsonarr = json.getJSONArray("info");
                for (int i = 0; i < jsonarr.length(); i++) {
                    // Each entry is parsed in its own try, so one missing nid, name or time is
                    // skipped and the rest are kept.
                    try {
                        JSONObject jsObj = (JSONObject) jsonarr.get(i);
                        list.add(new TextTimeEntity(jsObj.getString("nid"), jsObj
                                .getString("name"), jsObj.getString("time")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return to this screen, the adapter's observers are told the data is invalid so the
        // rows are rebuilt.
        if(adapter!=null&&newpList!=null&&newplistView!=null){
            adapter.notifyDataSetInvalidated();
            newplistView.invalidate();
        }
    }
}
