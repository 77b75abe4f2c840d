/*
 * Backs a list of shops with one row per ShopsEntity. Each row is inflated from the given layout
 * resource, and its child views are cached in a ViewHolder stored as the view's tag. getView fills
 * the row with the shop's name, address, distance, delivery fee and range. The picture is fetched
 * through the shared AsyncImageLoader and GlobalValue.imgCaches, or replaced by a bundled icon
 * when the entity has no image path.
 */
package china.labourprotection.medianetwork.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.entities.ShopsEntity;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.https.Urls;
import china.labourprotection.medianetwork.tools.AsyncImageLoader;

import java.util.ArrayList;

public class ShopsAdapter extends BaseAdapter {
	private int position;
	private String currentId;
	private Context context;
	private ArrayList<ShopsEntity> dataList;
	private int resourse;
	private String recmsg;
	private Handler handler=new Handler();
	public ShopsAdapter(Context context, int resourse, ArrayList<ShopsEntity> dataList) {
		this.context = context;
		this.resourse = resourse;
		this.dataList  = dataList;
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
		// The row position itself is returned as the item id.
		return id;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// A null view means no row can be reused, so the layout is inflated and its children are
		// looked up once; recycled rows take the holder back from the tag instead.
		if (view == null) {
			holder=new ViewHolder();
			view = View.inflate(context, resourse, null);
			holder.imgsrc = (ImageView) view.findViewById(R.id.imgsrc);
			holder.item_name = (TextView)view.findViewById(R.id.item_name);
			holder.fanwei = (TextView)view.findViewById(R.id.fanwei);
			holder.juli = (TextView)view.findViewById(R.id.juli);
			holder.addr = (TextView)view.findViewById(R.id.addr);

			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}
		final ShopsEntity shopsEntity = dataList.get(position);
		// Distances under 1000 get an "m" suffix; anything from 1000 up is divided by 1000 and
		// shown with "km".
		if(dataList.get(position).juli<1000)
		{
			holder.juli.setText(dataList.get(position).juli+"m");
		}else{
			holder.juli.setText(dataList.get(position).juli/1000+"km");
		}
		holder.addr.setText(""+dataList.get(position).addr);
		String imgsrc = shopsEntity.imgsrc;
		// The tag holds the path as stored on the entity, set before any server prefix is added.
		holder.imgsrc.setTag(imgsrc);
		if(imgsrc!=null && imgsrc.length()>0){
			// Paths not starting with "http" are treated as relative and prefixed with
			// Urls.userImg.
			if(!imgsrc.startsWith("http"))
				imgsrc = Urls.userImg + imgsrc;
        	AsyncImageLoader asyncImageLoader = AsyncImageLoader.getInstance();    
			asyncImageLoader.loadDrawable(imgsrc, holder.imgsrc, GlobalValue.imgCaches, new AsyncImageLoader.ImageCallback(){
	            @Override
	            public void imageLoaded(Drawable imageDrawable, ImageView imageView, String imageUrl) {
	            	imageView.setImageDrawable(imageDrawable);
	            }
	        }, AsyncImageLoader.USERIMG);
		}else{
			// A recycled row still shows its earlier picture unless it is reset here.
			holder.imgsrc.setImageResource(R.drawable.head_icon);
		}
		holder.item_name.setText(shopsEntity.name);
		holder.fanwei.setText("配送费"+shopsEntity.fee+"元/配送范围"+shopsEntity.fanwei+"km");
		return view;
	}

	class ViewHolder{
		private TextView item_name;
		private TextView addr;
		private TextView fanwei;
		private TextView juli;
		private ImageView imgsrc;
	}
}
