/*
 * Grid adapter that shows each ItemsEntity as an image, a name and a price, and can switch into a
 * selection mode with checkboxes. Row views are reused through a ViewHolder kept in the view's
 * tag. The public deling flag shows or hides the checkboxes. The public delids list collects the
 * ids of checked items for the caller. Each item's check field remembers its own state, so a
 * reused row is restored to the right checked value.
 */
package china.labourprotection.medianetwork.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.entities.ItemsEntity;
import china.labourprotection.medianetwork.https.Urls;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GJ_gridview_Adapter extends BaseAdapter {
	
	private ArrayList<ItemsEntity> dataList;
	private int resourse;
	private Context context;
	/**
	 * When true, checkboxes are shown; the caller must call notifyDataSetChanged after changing it
	 * for visible rows to update.
	 */
	public boolean deling;
	private Handler handler = new Handler();
	/**
	 * Ids of currently checked items, added and removed only by the checkbox listener in getView.
	 */
	public ArrayList<String> delids = new ArrayList<String>();
	int s = 0;
	private String recmsg;
	public int[] marker = new int[100];
	private String currentId;
	private int position;
	
	/***
	 * @param context
	 * @param resourse item布局文件
	 * @param dataList
	 */
	public GJ_gridview_Adapter(Context context,int resourse,
			ArrayList<ItemsEntity> dataList) {
		super();
		this.context = context;
		this.resourse = resourse;
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int i) {
		return dataList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup viewGroup) {
		ViewHolder holder ;
		if (convertview == null) {
			holder = new ViewHolder();
			convertview = View.inflate(context, resourse, null);
			holder.imgsrc = (ImageView) convertview
					.findViewById(R.id.gj_gr_found);
			holder.item_name = (TextView) convertview
					.findViewById(R.id.gj_shangp_name);
			holder.select = (CheckBox) convertview
					.findViewById(R.id.gj_checkBox);
			holder.price = (TextView) convertview
					.findViewById(R.id.gj_shangp_jiage);
			convertview.setTag(holder);
		} else {
			holder = (ViewHolder) convertview.getTag();
		}
		final ItemsEntity item = dataList.get(position);
		// 赋值
		String imgsrc = item.imgsrc;
		holder.imgsrc.setTag(imgsrc);// 取得图片路径
		if (imgsrc != null && imgsrc.length() > 0) {
			// A path that does not start with "http" is treated as relative and prefixed with
			// Urls.suoluetu; a full URL is used unchanged.
			if(!imgsrc.startsWith("http")) {
				imgsrc = Urls.suoluetu + imgsrc;
			}
			ImageLoader.getInstance().displayImage(imgsrc, holder.imgsrc);
		} else {
			holder.imgsrc.setImageResource(R.drawable.head_icon);
		}
		holder.item_name.setText(item.name);
		holder.price.setText("￥" + item.price);
		// The listener is replaced before setChecked below, so a checked change on a reused row
		// updates this row's current item, not the item it showed before.
		holder.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if (!isChecked) {// 取消选择
					for (int i = 0; i < delids.size(); i++) {
						if (item.getId().equals(delids.get(i))) {
							// The i-- keeps the index on the element shifted into slot i, so every
							// copy of the id is removed; for example ["5","5"] becomes empty.
							delids.remove(i--);
						}
					}
					item.check = false;
				} else {// 选择
					// The id is added without checking for an existing copy, so it can appear
					// twice; the removal loop above clears all copies.
					delids.add(item.getId());
					item.check = true;
				}
			}
		});
		if (deling) {// 能够删除
			holder.select.setVisibility(View.VISIBLE);
			if (item.check) {
				holder.select.setChecked(true);
			} else {
				holder.select.setChecked(false);
			}
		} else {
			// Outside selection mode the checkbox is only hidden; its checked state and the item's
			// check field are left as they were.
			holder.select.setVisibility(View.GONE);
		}
		return convertview;
	}

	class ViewHolder {
		private ImageView imgsrc;
		private TextView item_name;
		private TextView price;
		private CheckBox select;
	}
}
