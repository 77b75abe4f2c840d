/*
 * Backs a grid of at most six entries, each showing a thumbnail and a name. Each cell is inflated
 * from found_gridview.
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

public class UserGridAdapter extends BaseAdapter
{
	private ArrayList<ItemsEntity> items2 = new ArrayList<ItemsEntity>();
	public int width;
	private AsyncBitmapLoader asyncImageLoader = AsyncBitmapLoader.getInstance();
	private Context ctx;
	public boolean deling;

	public UserGridAdapter(Context ctx, ArrayList<ItemsEntity> items2, int width) {
		this.ctx = ctx;
		this.items2 = items2;
		this.width = width;

		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		// The width passed in is overwritten here with one third of the display width.
		this.width = wm.getDefaultDisplay().getWidth() / 3;
	}

	@Override
	public int getCount() {
		// Caps the grid at six cells: 10 items show 6, and 4 items show 4.
		return Math.min(6, items2.size());
	}

	@Override
	public Object getItem(int position) {
		return items2.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item's id string is parsed as a long, so an id that is not numeric throws
		// NumberFormatException.
		return Long.parseLong(items2.get(position).getId());
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored, and a new cell is inflated on every call.
		View view = View.inflate(ctx, R.layout.found_gridview, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.found);
		TextView found_name = (TextView) view.findViewById(R.id.found_name);
		// A null imgsrc, or one shorter than two characters, shows head_icon instead of loading
		// the suoluetu1-prefixed URL.
		if (items2.get(position).imgsrc != null && items2.get(position).imgsrc.length() >= 2) {
			 ImageLoader.getInstance().displayImage(Urls.suoluetu1 + items2.get(position).imgsrc, imageView);
		} else {
			imageView.setImageResource(R.drawable.head_icon);
		}
		found_name.setText(items2.get(position).name);
		return view;
	}
}
