/*
 * Builds one row per category for a main list: each row shows the category image and name plus a
 * nested non-scrolling list of that category's items. Rows come from dataList in order, and
 * getCount hides a trailing odd entry. Tapping the image or the header layout opens
 * ProductsActivity for the category. Tapping a nested item opens ProductDetailActivity for that
 * product. Views are recycled through a ViewHolder stored as the row's tag.
 */
package china.labourprotection.medianetwork.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.entities.ItemsEntity;
import china.labourprotection.medianetwork.entities.MainItemsEntity;
import china.labourprotection.medianetwork.https.Urls;
import china.labourprotection.medianetwork.ui.ProductDetailActivity;
import china.labourprotection.medianetwork.ui.ProductsActivity;
import china.labourprotection.medianetwork.widget.NoScrollListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class MainItemsAdapter extends BaseAdapter {
	private Context context;
	private int resourse;
	private ArrayList<MainItemsEntity> dataList;
	int width;
    private Handler handler=new Handler();
    
	public MainItemsAdapter(Context context, int resourse, ArrayList<MainItemsEntity> mylist) {
		this.context = context;
		this.resourse = resourse;
		this.dataList  = mylist;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
         width = wm.getDefaultDisplay().getWidth()/2;
	}

	@Override
	public int getCount() {
		// Only even counts are reported, so an odd last category is never shown: 5 entries give 4
		// rows, and 4 entries give 4.
		return dataList.size()%2==1 ? dataList.size()-1: dataList.size();
	}

	@Override
	public Object getItem(int index) {
		return dataList.get(index);
	}

	@Override
	public long getItemId(int id) {
		// The id is just the position, because entities carry no numeric key here.
		return id;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its child views are looked up once, then cached in the tag.
		// Recycled rows reuse that holder, so every field below must be reset on each bind.
		if (convertView == null) {
			holder=new ViewHolder();
			convertView=View.inflate(context, resourse, null);
			holder.main_type_img =(ImageView)convertView.findViewById(R.id.main_type_img);
			holder.main_type_txt =(TextView)convertView.findViewById(R.id.main_type_txt);
			holder.main_gridview =(NoScrollListView)convertView.findViewById(R.id.main_gridview);
			holder.main_type = (RelativeLayout)convertView.findViewById(R.id.main_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		final MainItemsEntity mainItemsEntity = dataList.get(position);
		// The image URL is the category image base from Urls followed by the entity's type_img.
		ImageLoader.getInstance().displayImage(Urls.sortImg+mainItemsEntity.type_img, holder.main_type_img);
		
		holder.main_type_txt.setText(mainItemsEntity.type_name);
		
		// One listener is shared by the image and the header layout, so both open the same
		// category screen with sid set to type_id and title set to name.
		View.OnClickListener onClickListener=new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, ProductsActivity.class);
				intent.putExtra("sid", mainItemsEntity.type_id);
				intent.putExtra("title", mainItemsEntity.name);
				context.startActivity(intent);
			}
		};
		
		holder.main_type_img.setOnClickListener(onClickListener);
		
		holder.main_type.setOnClickListener(onClickListener);
		
		// A fresh adapter is set on every bind, so a recycled row always shows the current
		// category's items.
		holder.main_gridview.setAdapter(new ItemGridAdapter2(context, mainItemsEntity.items,-2));
		holder.main_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past the end of items are ignored, so a click on a row with no
				// backing entry starts nothing.
				if(mainItemsEntity.items.size()>position)
				{
				ItemsEntity itemsEntity = mainItemsEntity.items.get(position);
				Intent intent = new Intent(context, ProductDetailActivity.class);
				intent.putExtra("pid",itemsEntity.getId());
				context.startActivity(intent);
				}
			}
		});
		
		return convertView;
	}
	
	
	class ViewHolder{
		private ImageView main_type_img;
		private TextView main_type_txt;
		private NoScrollListView main_gridview;
		RelativeLayout main_type;
	}
}
