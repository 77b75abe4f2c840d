/*
 * Binds a list of TextTimeEntity items into rows inflated from a caller-given layout, copying each
 * entity's text and time fields into the views with ids text and time. Each inflated row keeps its
 * two looked-up views in a ViewHolder tag, so findViewById runs once per row rather than on every
 * bind.
 */
package china.labourprotection.medianetwork.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.entities.TextTimeEntity;

import java.util.ArrayList;

public class TextTimeAdapter extends BaseAdapter {
	private Context context;
	private int resource;
	private ArrayList<TextTimeEntity> dataList;

	/**
	 * The list is kept by reference, so the caller can change it and call notifyDataSetChanged.
	 * The layout must contain views with ids text and time.
	 */
	public TextTimeAdapter(Context context, int resource, ArrayList<TextTimeEntity> dataList) {
		this.context = context;
		this.resource = resource;
		this.dataList = dataList;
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
		// The row position doubles as its id.
		return id;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = View.inflate(context, resource, null);
			holder.text = (TextView) view.findViewById(R.id.text);
			holder.time = (TextView) view.findViewById(R.id.time);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		TextTimeEntity entity = dataList.get(position);
		holder.text.setText(entity.text);
		holder.time.setText(entity.time);
		return view;
	}

	class ViewHolder {
		private TextView text;
		private TextView time;
	}
}
