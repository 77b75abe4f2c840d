/*
 * Shows a fixed two-cell grid of product thumbnails from a list passed in by the caller, and fills
 * a cell with image, name and bold price only when the list has an item at that position. getCount
 * always reports two, so getItem and getItemId check the index and return null or 0 past the
 * list's end. getView inflates a new cell on every call and loads the thumbnail through
 * ImageLoader from Urls.suoluetu.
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

public class ItemGridAdapter2 extends BaseAdapter {
	private ArrayList<ItemsEntity> items2 = new ArrayList<ItemsEntity>();
	private Context ctx;
	public int width;
	/**
	 * These hold only the most recently built cell's views, since each getView call overwrites
	 * them.
	 */
	private TextView textview_name, textview_price;

	public ItemGridAdapter2(Context ctx, ArrayList<ItemsEntity> items2,
			int width) {

		this.ctx = ctx;
		this.items2 = items2;
		this.width = width;
		WindowManager wm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);
		// Half the display width replaces the width argument, e.g. 1080 px gives 540.
		this.width = wm.getDefaultDisplay().getWidth() / 2;

	}

	@Override
	public int getCount() {
		// always two cells, filled only where items exist
		return 2;
	}

	@Override
	public Object getItem(int position) {
		return position < items2.size() ? items2.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// A position past the list, such as position 1 with a one-item list, gets id 0 without
		// parsing.
		return position < items2.size() ? Long
				.parseLong(items2.get(position).getId()) : 0L;
	}

	AsyncBitmapLoader asyncImageLoader = AsyncBitmapLoader.getInstance();

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		try {
			// convertView is ignored, so a cell past the list stays an empty layout and never
			// shows an item from a recycled view.
			view = View.inflate(ctx, R.layout.gj_price_x, null);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.gj_found_img);
			textview_name = (TextView) view.findViewById(R.id.gj_commodityname);
			textview_price = (TextView) view
					.findViewById(R.id.gj_commodityprice);
			if (position < items2.size()) {
				asyncImageLoader.width = width;

				textview_name.setText(items2.get(position).name);
				textview_price.setText("￥" + items2.get(position).price);

				// Fake bold draws the price bold through the paint without needing a bold
				// typeface.
				textview_price.getPaint().setFakeBoldText(true);
				ImageLoader.getInstance().displayImage(
						Urls.suoluetu + items2.get(position).imgsrc, imageView);
			}

		} catch (Exception e) {
			// Any failure while binding is printed and swallowed, and getView still returns a
			// view: the new layout if inflation worked, otherwise the one passed in.
			e.printStackTrace();
		}

		return view;
	}

}
