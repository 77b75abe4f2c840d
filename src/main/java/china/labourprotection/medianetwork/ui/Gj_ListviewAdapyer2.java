/*
 * Shows a list of GuangGao entries as rows that each hold one image, loaded with Universal Image
 * Loader from Urls.advImg joined with the entry's getPic() value. getView inflates the row layout
 * only when no recycled row is given, and keeps its ImageView in a ViewHoler stored as the row's
 * tag. The list given to the constructor is kept by reference, so getCount and getItem read its
 * current contents.
 */
package china.labourprotection.medianetwork.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.entities.GuangGao;
import china.labourprotection.medianetwork.https.Urls;
import china.labourprotection.medianetwork.tools.AsyncBitmapLoader;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class Gj_ListviewAdapyer2 extends BaseAdapter{
	private LayoutInflater mInflater;
	private ArrayList<GuangGao> list;
	private AsyncBitmapLoader asyncImageLoader = AsyncBitmapLoader.getInstance();
	private String str = "http://h.hiphotos.baidu.com/image/h%3D200/sign=e72c850a09f3d7ca13f63876c21fbe3c/"
			+ "a2cc7cd98d1001e9460fd63bbd0e7bec54e797d7.jpg";
	int width;

	@SuppressWarnings("deprecation")
	public Gj_ListviewAdapyer2(Context context, ArrayList<GuangGao> list) {
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Display.getWidth is deprecated, which is why the constructor suppresses deprecation
		// warnings.
		width = wm.getDefaultDisplay().getWidth();

	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so an item's id changes if items before it are added
		// or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoler holder = null;
		// Without a recycled row, the layout is inflated and its ImageView cached; otherwise the
		// cached holder is read back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listview2_adapyer, parent,
					false);
			holder = new ViewHoler();
			holder.image = (ImageView) convertView
					.findViewById(R.id.listview2_image1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHoler) convertView.getTag();
		}
		// 赋值
		holder.image.setTag(list.get(position).getPic());
		// Setting the placeholder first stops a recycled row from showing the previous item's
		// picture while the new one loads.
		holder.image.setImageResource(R.drawable.beijing);

		// For example, prefix "a/" and pic "b.jpg" give the URL "a/b.jpg".
		ImageLoader.getInstance().displayImage(Urls.advImg+list.get(position).getPic(), holder.image);

		return convertView;

	}

	private class ViewHoler {
		ImageView image;
	}
}
