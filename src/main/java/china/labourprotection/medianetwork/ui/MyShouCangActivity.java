/*
 * Shows the user's saved favourites as a grid and lets them be opened or deleted. Each time the
 * screen resumes, a background thread joins the ids in GlobalValue.favors with dashes, requests
 * the matching items from the server, and posts them back through the main-thread handler into
 * newpList and the adapter. The del label toggles the adapter's deling mode: the first tap enters
 * it, and the second asks for confirmation before removing the marked ids and reloading. When the
 * activity is destroyed, the remaining ids are written back to settings under "favors".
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
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.entities.ItemsEntity;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.https.HttpAccUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyShouCangActivity extends Activity implements View.OnClickListener{
    private GridView newplistView;
    private GJ_gridview_Adapter adapter;
    private ProgressDialog dialog;
    /**
     * Backing list shared with the adapter. It is cleared and refilled in place so the adapter
     * keeps pointing at the same object.
     */
    private ArrayList<ItemsEntity> newpList=new ArrayList<ItemsEntity>();
    private Handler handler=new Handler();//主线程handler用于刷新UI界面
    /**
     * Holds the last "flag" value returned by the server, set from the loading thread.
     */
    private String recmsg;
    private TextView del;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myshoucang);
        findViewById();
        initView();
    }

    private void findViewById(){
        newplistView=(GridView)this.findViewById(R.id.newplistView);
        del=(TextView)this.findViewById(R.id.del);
    }

    private void initView(){
        newplistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos,
                                    long id) {
                // The grid's items are the ItemsEntity objects in newpList, so the clicked one can
                // be cast directly.
                ItemsEntity shopsEntity=(ItemsEntity)adapterView.getItemAtPosition(pos);
                Intent intent=new Intent(MyShouCangActivity.this,ProductDetailActivity.class);
                intent.putExtra("pid",shopsEntity .getId());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Joins the favourite ids with "-", so ids 7 and 12 become "7-12". This matches the format
        // that the list request sends.
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<GlobalValue.favors.size();i++){
            if(i>0){
                sb.append("-");
            }
            sb.append(GlobalValue.favors.get(i));
        }
        String favors=sb.toString();
        // A leading dash appears only if the first stored id is empty or starts with a dash. It is
        // trimmed so the saved string does not begin with a separator.
        if(favors.startsWith("-")){
            favors=favors.substring(1);
        }
        // The editor may not have been set up, so the save is skipped rather than failing with a
        // null pointer.
        if(GlobalValue.mSettingsEditor!=null){
            GlobalValue.mSettingsEditor.putString("favors", favors);
            GlobalValue.mSettingsEditor.commit();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.del:
                // adapter.deling marks whether the grid is in selection mode.
                // notifyDataSetInvalidated redraws every cell so each one can show or hide its
                // selection state.
                if(adapter.deling){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("删除").setMessage("确认删除选中的收藏项吗？");

                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            del();
                            adapter.deling=false;
                            adapter.notifyDataSetInvalidated();
                            del.setText("编辑");
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            adapter.deling=false;
                            adapter.notifyDataSetInvalidated();
                            del.setText("编辑");
                            dialog.dismiss();
                        }
                    }).show();
                }else{
                    // The first tap only switches into selection mode and relabels the button.
                    // Deletion happens on a later tap, after confirmation.
                    adapter.deling=true;
                    adapter.notifyDataSetInvalidated();
                    del.setText("删除");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs off the main thread because initFavorList makes a blocking network call. Only the
     * handler-posted block touches the views and newpList.
     */
    Runnable runnable=new Runnable() {
        @Override
        public void run() {
            StringBuffer sb=new StringBuffer();
            for(int i=0;i<GlobalValue.favors.size();i++){
                if(i>0){
                    sb.append("-");
                }
                sb.append(GlobalValue.favors.get(i));
            }
            // list is final so the posted Runnable can read it. It is never null, and a failed
            // request yields an empty list.
            final ArrayList<ItemsEntity> list=initFavorList(sb.toString());
            /**
             * 刷新UI，此段代码为界面主线程执行的 是在界面UI主线程中更新执行得到的结果
             */
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An empty result, whether from no favourites, a non-"1" flag or a network
                    // error, leaves the grid unchanged and shows a "no data" toast.
                    if(list!=null&&list.size()>0){
                        newpList.clear();
                        if(adapter!=null){
                            adapter.notifyDataSetChanged();
                        }
                        newpList.addAll(list);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        } else {
                            // The adapter is created lazily on the first non-empty load and reused
                            // after that.
                            adapter = new GJ_gridview_Adapter(MyShouCangActivity.this, R.layout.gj_gridview, newpList);
                            newplistView.setAdapter(adapter);
                        }
                        // The delete listener is attached only here, after the adapter exists, so
                        // onClick can dereference adapter without a null check.
                        del.setOnClickListener(MyShouCangActivity.this);
                    }else{
                        Toast.makeText( MyShouCangActivity.this, "未获取到数据", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    /**
     *获取收藏列表
     */
    public ArrayList<ItemsEntity> initFavorList(String str) {
        ArrayList<ItemsEntity> list=new ArrayList<ItemsEntity>();
        // The joined id string is sent as the list query parameter.
        String url = "http://www.api-server.example/laobao/app/appapi.php?apitype=favor&list=" + str;
        System.out.println(url);
        String responseText=null;
        try {
            responseText=HttpAccUtils. getRequest(url);
            JSONObject json=new JSONObject(responseText);
            recmsg=json.getString("flag");
            // Items are parsed only when flag is "1". Any other flag returns an empty list.
            if("1".equals(recmsg)){
                recmsg="1";
                JSONArray jsonarr = json.getJSONArray("info");
                for (int i = 0; i < jsonarr.length(); i++) {
                    // The inner try means one malformed entry is skipped without dropping the rest
                    // of the list.
                    try {
                        JSONObject jsObj = (JSONObject) jsonarr.get(i);
                        String decp="";
                        // decp is optional: a missing or null value becomes an empty string.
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

    private void del(){
        // Removes from the shared favourites each entry recorded in adapter.delids during
        // selection mode.
        for(int i=0;i<adapter.delids.size();i++){
            GlobalValue.favors.remove(adapter.delids.get(i));
        }
        adapter.notifyDataSetInvalidated();
        // Clears the visible list at once and then reloads from the server with the reduced set of
        // ids.
        if(newpList!=null){
            newpList.clear();
            adapter.notifyDataSetChanged();
            new Thread(runnable).start();
        }
        // Drops the stored "favors" key. onDestroy later writes the current ids back under the
        // same key.
        if(GlobalValue.mSettingsEditor!=null){
            GlobalValue.mSettingsEditor.remove("favors");
            GlobalValue.mSettingsEditor.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing before the reload means a returning user sees a fresh list, reflecting
        // favourites that may have changed on other screens.
        if(newpList!=null) newpList.clear();
        new Thread(runnable).start();
        if(adapter!=null&&newpList!=null&&newplistView!=null){
            adapter.notifyDataSetInvalidated();
            newplistView.invalidate();
        }
    }
}
