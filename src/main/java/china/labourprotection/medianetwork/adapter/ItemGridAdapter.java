/*
 * Shows a grid of product items from a list passed in by the caller, with each item's image, name
 * and price after a yuan sign. The list methods read straight from that list. getView fills one
 * cell and reuses recycled views through a ViewHolder kept in the view's tag.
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

public class ItemGridAdapter extends BaseAdapter {

	private ArrayList<ItemsEntity> items2 = new ArrayList<ItemsEntity>();
	private Context ctx;
	public int width;

	public ItemGridAdapter(Context ctx, ArrayList<ItemsEntity> items2, int width) {

		this.ctx = ctx;
		this.items2 = items2;
		this.width = width;
		WindowManager wm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);
		// The width argument is replaced by a third of the display width, e.g. 1080 px gives 360.
		this.width = wm.getDefaultDisplay().getWidth() / 3;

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
		// Ids are strings parsed as longs, so an id that is not a number throws
		// NumberFormatException.
		return Long.parseLong(items2.get(position).getId());
	}

	AsyncBitmapLoader asyncImageLoader = AsyncBitmapLoader.getInstance();

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// No recycled cell is available, so inflate one and store its three child views in a tag,
		// letting later reuse skip findViewById.
		if (view == null) {
			holder = new ViewHolder();
			view = View.inflate(ctx, R.layout.rexiao_cp, null);
			holder.imgsrc = (ImageView) view.findViewById(R.id.rxcp_found);
			holder.item_name = (TextView) view
					.findViewById(R.id.rxcp_found_name);
			holder.price = (TextView) view.findViewById(R.id.rxcp_jiage);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// A path that is null or shorter than two characters gets the placeholder icon, which also
		// clears any image left over from a recycled cell.
		if (items2.get(position).imgsrc != null
				&& items2.get(position).imgsrc.length() >= 2) {
			ImageLoader.getInstance().displayImage(
					Urls.productImg + items2.get(position).imgsrc,
					holder.imgsrc);
		} else {
			holder.imgsrc.setImageResource(R.drawable.head_icon);
		}
		holder.item_name.setText(items2.get(position).name);
		holder.price.setText("￥" + items2.get(position).price);

		return view;
	}

	class ViewHolder {
		private ImageView imgsrc;
		private TextView item_name;
		private TextView price;
	}
}
