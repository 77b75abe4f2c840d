/*
 * Binds a list of ItemsEntity records to the rows of a list, one row per record. Each row shows
 * the record's name, a picture, and its cont field rendered as HTML. The picture is loaded by
 * Universal Image Loader from Urls.userImg joined with the record's image path. getView reuses
 * recycled row views through a ViewHolder kept in the view's tag, so the three child lookups run
 * only when a row is first inflated. The adapter keeps the caller's list reference, so getCount
 * and getView always read the caller's current contents.
 */
package china.labourprotection.medianetwork.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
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

public class CompanysAdapter extends BaseAdapter{
	private Context context;
	private int resourse;
	private ArrayList<ItemsEntity> dataList ;
	private String currentId;
	private String recmsg;
	private int position;
	private Handler handler = new Handler();
	AsyncBitmapLoader asyncImageLoader = AsyncBitmapLoader.getInstance();
	ListView listView;
	public CompanysAdapter(Context context, int resourse,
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
		// Returns the position itself as the id, so an id belongs to a slot rather than to a
		// record and changes when the list is reordered.
		return id;
	}	
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// A null view means there is no recycled row to reuse, so the row is inflated with no
		// parent and its child views are cached in a new holder.
		if (view == null) {
			holder = new ViewHolder();
			view = View.inflate(context, resourse, null);
			holder.imgsrc = (ImageView) view.findViewById(R.id.imgsrc);
			holder.item_name = (TextView) view.findViewById(R.id.item_name);		
			holder.cont = (TextView) view.findViewById(R.id.cont);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		final ItemsEntity itemsEntity = dataList.get(position);
		String imgsrc = itemsEntity.imgsrc;
			holder.imgsrc.setTag(imgsrc);
			if (imgsrc != null && imgsrc.length() > 0) {
				// The placeholder is set before loading so a reused row does not show the previous
				// record's picture while the new one downloads.
				holder.imgsrc.setImageResource(R.drawable.head_icon);
				// The image path is always treated as relative: a path "a.jpg" is loaded from
				// Urls.userImg + "a.jpg".
				ImageLoader.getInstance().displayImage(Urls.userImg+imgsrc, holder.imgsrc);
			}else{
				holder.imgsrc.setImageResource(R.drawable.head_icon);
			}		
			holder.item_name.setText(itemsEntity.name);		
			try {
				// Any exception while converting the HTML leaves the row with empty text instead
				// of failing the whole list.
				Spanned sp = Html.fromHtml(itemsEntity.cont);
				holder.cont.setText(sp);
			} catch (Exception e) {
				holder.cont.setText("");
				e.printStackTrace();
			}			
		return view;
	}
	class ViewHolder {
		private ImageView imgsrc;
		private TextView item_name;
		private TextView cont;
	}
}
