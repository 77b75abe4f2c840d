/*
 * Shows a grid of product items from a list passed in by the caller, and fills each cell with
 * image, name and yuan-prefixed price. The list methods read straight from that list. getView
 * inflates a new found_gridview_bd cell on every call instead of reusing convertView.
 */
package china.labourprotection.medianetwork.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.entities.ItemsEntity;
import china.labourprotection.medianetwork.https.Urls;
import china.labourprotection.medianetwork.tools.AsyncBitmapLoader;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ItemGridBDAdapter extends BaseAdapter {
	
	private ArrayList<ItemsEntity> items2 = new ArrayList<ItemsEntity>();
	private Context ctx;
	public int width;
	public ItemGridBDAdapter(Context ctx, ArrayList<ItemsEntity> items2,int width) {

		this.ctx = ctx;
		this.items2 = items2;
		this.width = width;
		WindowManager wm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);
		// Half the display width replaces the width argument, e.g. a 720 px display gives 360.
		this.width = wm.getDefaultDisplay().getWidth() / 2;

	}

	@Override
	public int getCount() {
		return items2.size();
	}

	@Override
	public Object getItem(int position) {
		return items2.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The string id must parse as a long, otherwise NumberFormatException is thrown.
		return Long.parseLong(items2.get(position).getId());
	}

	AsyncBitmapLoader asyncImageLoader = AsyncBitmapLoader.getInstance();
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

			// Each call builds a fresh cell, so nothing carries over from a cell used for another
			// position.
			convertView = View.inflate(ctx, R.layout.found_gridview_bd, null);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.found);		
			TextView found_name = (TextView) convertView.findViewById(R.id.found_name);
			TextView found_cont = (TextView) convertView.findViewById(R.id.found_cont);
			// A path that is null or shorter than two characters shows the placeholder icon.
			// Longer paths are appended to Urls.productImg and loaded by ImageLoader.
			if(items2.get(position).imgsrc!=null&&items2.get(position).imgsrc.length()>=2){
				ImageLoader.getInstance().displayImage(Urls.productImg+items2.get(position).imgsrc, imageView);
			}else{
				imageView.setImageResource(R.drawable.head_icon);
			}
			found_name.setText(items2.get(position).name);
			found_cont.setText("￥"+items2.get(position).price);
		
		return convertView;
}
}
