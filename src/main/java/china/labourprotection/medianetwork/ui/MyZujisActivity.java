/*
 * Shows the products the user has viewed, whose ids are held in GlobalValue.zujis. On creation a
 * background thread joins those ids with dashes and initkfc fetches and parses the matching items
 * from the travel API. The result is posted back through the main-thread handler, which appends it
 * to newpList and creates or refreshes the ItemsAdapter. Tapping a row opens ProductDetailActivity
 * for that item. The del view asks for confirmation before clearing the ids in memory, the
 * on-screen list and the saved "zujis" setting.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.adapter.ItemsAdapter;
import china.labourprotection.medianetwork.entities.ItemsEntity;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.https.HttpAccUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyZujisActivity extends Activity implements View.OnClickListener{
    private ListView newplistView;
    private ItemsAdapter adapter;
    private ProgressDialog dialog;
    /**
     * Backing list handed to the adapter; it is changed only on the main thread (in the posted
     * update and in the clear dialog), so the adapter never sees it half-updated by the worker
     * thread.
     */
    private ArrayList<ItemsEntity> newpList=new ArrayList<ItemsEntity>();
    private Handler handler=new Handler();//主线程handler用于刷新UI界面
    private String recmsg;
    private TextView del;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myzujis);
        // Views must be found before initData starts the fetch, because the posted update binds
        // the adapter to newplistView; that update runs only after onCreate returns, so initView's
        // listeners are already set when rows appear.
        findViewById();
        initData();
        initView();
    }

    private void findViewById(){
        newplistView=(ListView)this.findViewById(R.id.newplistView);
        del=(TextView)this.findViewById(R.id.del);
    }

    private void initData(){
        new Thread(runnable).start();
    }
    private void initView(){
        del.setOnClickListener(this);

        newplistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos,
                                    long id) {
                ItemsEntity shopsEntity=(ItemsEntity)adapterView.getItemAtPosition(pos);
                Intent intent=new Intent(MyZujisActivity.this,ProductDetailActivity.class);
                // The row's item is an ItemsEntity from newpList, and its getId value travels to
                // the detail screen as the "pid" extra.
                intent.putExtra("pid",shopsEntity .getId());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.del:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("清空足迹").setMessage("确认清空足迹吗？");

                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing GlobalValue.zujis and removing the "zujis" key together empty
                        // the history both for this session and in stored settings; when no
                        // settings editor has been set up, only the in-memory copies are cleared.
                        GlobalValue.zujis.clear();
                        newpList.clear();
                        // The adapter stays null until the first non-empty fetch, so there may be
                        // nothing to notify yet.
                        if (adapter != null) adapter.notifyDataSetChanged();
                        if(GlobalValue.mSettingsEditor!=null){
                            GlobalValue.mSettingsEditor.remove("zujis");
                            GlobalValue.mSettingsEditor.commit();
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            default:
                break;
        }
    }

    Runnable runnable=new Runnable() {
        @Override
        public void run() {
            // Joins the ids with "-", e.g. [12, 7, 30] becomes "12-7-30"; an empty history gives
            // an empty string.
            StringBuffer sb=new StringBuffer();
            for(int i=0;i<GlobalValue.zujis.size();i++){
                if(i>0){
                    sb.append("-");
                }
                sb.append(GlobalValue.zujis.get(i));
            }
            // initkfc does a blocking network request, which is why it runs on this worker thread
            // and not on the main thread.
            final ArrayList<ItemsEntity> list=initkfc(sb.toString());
		/*
		 * 刷新UI，此段代码为界面主线程执行的 是在界面UI主线程中更新执行得到的结果
		 */
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // initkfc never returns null and returns an empty list on any failure, so a
                    // failed request and an empty result both end in the toast. The adapter is
                    // created once on the first data; later batches only notify it.
                    if(list!=null&&list.size()>0){
                        newpList.addAll(list);
                        if (adapter == null) {
                            adapter = new ItemsAdapter(MyZujisActivity.this,
                                    R.layout.items_item, newpList, newplistView);
                            newplistView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }else{
                        Toast.makeText( MyZujisActivity.this, "未获取到数据", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    /**
     * 获取足迹列表的方法
     */
    public ArrayList<ItemsEntity> initkfc(String str) {
        // If the first id is empty the joined string starts with a dash, e.g. ["", "7"] gives
        // "-7", which is trimmed to "7"; only one leading dash is removed.
        if(str.startsWith("-")){
            str=str.substring(1);
        }
        ArrayList<ItemsEntity> list = new ArrayList<ItemsEntity>();
        String url = "http://www.api-server.example/laobao/app/appapi.php?apitype=travel"
                + "&list=" + str;
        System.out.println(url);
        String responseText = null;
        try {
            // A failure in the request, in parsing the top-level JSON or in reading "flag" or
            // "info" lands in the outer catch before any entry is added, so the method then
            // returns an empty list.
            responseText = HttpAccUtils.getRequest(url);
            JSONObject json = new JSONObject(responseText);
            recmsg = json.getString("flag");
            // Entries are read only when flag is the string "1"; any other flag gives an empty
            // list.
            if ("1".equals(recmsg)) {
                recmsg = "1";
                JSONArray jsonarr = json.getJSONArray("info");
                for (int i = 0; i < jsonarr.length(); i++) {
                    // Each entry is parsed in its own try, so an entry missing pid, name, img or
                    // price is skipped while the others are kept.
                    try {
                        JSONObject jsObj = (JSONObject) jsonarr.get(i);
                        String decp="";
                        // decp is optional: isNull is true both when the key is absent and when it
                        // holds JSON null, and the empty string is used then.
                        if(!jsObj.isNull("decp")){
                            decp=jsObj.getString("decp");
                        }
                        ItemsEntity itemEntity=new ItemsEntity(jsObj.getString("pid"), jsObj
                                .getString("name"), jsObj.getString("img"), decp,jsObj
                                .getString("pid"));
                        itemEntity.decp=decp;
                        itemEntity.price=jsObj.getString("price");
                        list.add(itemEntity);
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
        // When the screen comes back to the front, the adapter's observers are told the data is
        // invalid so the rows are rebuilt.
        if(adapter!=null&&newpList!=null&&newplistView!=null){
            adapter.notifyDataSetInvalidated();
            newplistView.invalidate();
        }
    }
}
