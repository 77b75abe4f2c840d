/*
 * Binds ItemsEntity records to list rows showing a thumbnail, the name, a price and the decp text.
 * The mode value x, fixed by the constructor, controls two things. When x is 11, thumbnails load
 * from Urls.suoluetu1 instead of Urls.suoluetu. When x is 0, the row's separator view is hidden.
 * The four-argument constructor leaves x at its default of 0, so those adapters use Urls.suoluetu
 * and hide the separator. Rows are recycled through a static ViewHolder kept in the view tag.
 */
package china.labourprotection.medianetwork.adapter;

import android.app.ActionBar;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.entities.ItemsEntity;
import china.labourprotection.medianetwork.https.Urls;
import china.labourprotection.medianetwork.tools.AsyncBitmapLoader;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ItemsAdapter extends BaseAdapter{
	private Context context;
	private int resourse;
	private ArrayList<ItemsEntity> dataList ;
	private String currentId;
	private String recmsg;
	private Handler handler = new Handler();
	/**
	 * Mode selector read in getView; only the values 11 and 0 have effects here.
	 */
	int x = 0;
	int ne=0;
	AsyncBitmapLoader asyncImageLoader = AsyncBitmapLoader.getInstance();
	ListView listView;
	public ItemsAdapter(Context context, int resourse,
			ArrayList<ItemsEntity> dataList,int x,ListView listView) {
		this.context = context;
		this.resourse = resourse;
		this.dataList = dataList;
		this.x = x;
		this.listView = listView;
	}
	
	ActionBar.LayoutParams lp;
	
	/**
	 * Leaves x at 0, which makes every row load from Urls.suoluetu and hide its separator.
	 */
	public ItemsAdapter(Context context, int resourse,
			ArrayList<ItemsEntity> dataList,ListView listView) {
		this.context = context;
		this.resourse = resourse;
		this.dataList = dataList;
		this.listView = listView;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int index) {		
		return dataList.get(index);
	}

	@Override
	public long getItemId(int id) {		
		// The position is returned as the id, so ids follow slots rather than records.
		return id;
	}	
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = View.inflate(context, resourse, null);
			holder.imgsrc = (ImageView) view.findViewById(R.id.imgsrc);
			holder.item_name = (TextView) view.findViewById(R.id.item_name);		
			holder.cont = (TextView) view.findViewById(R.id.cont);
			holder.gj_ItemsAdapter_Textview=(TextView) view.findViewById(R.id.gj_ItemsAdapter_Textview);
			holder.fengexian_view=view.findViewById(R.id.fengexian_view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		final ItemsEntity itemsEntity = dataList.get(position);
		String imgsrc = itemsEntity.imgsrc;
			holder.imgsrc.setTag(imgsrc);
			// The placeholder is set before any load so a reused row never keeps the prior
			// record's thumbnail while the new one arrives.
			holder.imgsrc.setImageResource(R.drawable.head_icon);
			if (imgsrc != null && imgsrc.length() > 0) {
				// Only mode 11 uses the alternate thumbnail base; every other mode, including 0,
				// uses Urls.suoluetu.
				if(x==11){
					ImageLoader.getInstance().displayImage(Urls.suoluetu1+imgsrc, holder.imgsrc);
				}else{
					ImageLoader.getInstance().displayImage(Urls.suoluetu+imgsrc, holder.imgsrc);
				}
			}else{
				holder.imgsrc.setImageResource(R.drawable.head_icon);
			}		
			holder.item_name.setText(itemsEntity.name);	
			// price must not be null because equals is called on it; an empty price blanks the
			// label, while "12.5" is shown as "￥12.5".
			if(itemsEntity.price.equals("")){
				holder.gj_ItemsAdapter_Textview.setText("");
			}else{
				holder.gj_ItemsAdapter_Textview.setText("￥"+itemsEntity.price);
			}
		
			// The second text line shows decp, not cont as in the other adapters.
			holder.cont.setText(itemsEntity.decp);
			// The separator is only ever hidden here and never set back to visible, so its state
			// depends on x alone.
			if(x == 0){
				holder.fengexian_view.setVisibility(View.GONE);
			}
		return view;
	}
	static class ViewHolder {
		private ImageView imgsrc;
		private TextView item_name;
		private TextView cont;
		private TextView gj_ItemsAdapter_Textview;
		private View fengexian_view;
	}

	
}
