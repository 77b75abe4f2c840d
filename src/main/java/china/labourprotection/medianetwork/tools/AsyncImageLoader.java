/*
 * Loads Drawables for image views from three sources in turn: the caller's LruCache, a file under
 * the type's external-storage folder, then a download on a five-thread pool. Downloads post their
 * result back through a Handler created on the calling thread, which needs a Looper. A downloaded
 * drawable goes into GlobalValue.imgCaches, not the cache the caller passed, and is written to
 * disk as PNG only when it was newly added there.
 */
package china.labourprotection.medianetwork.tools;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import china.labourprotection.medianetwork.global.GlobalConstant;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.https.Urls;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("HandlerLeak")
public class AsyncImageLoader {
	private static AsyncImageLoader asyncImageLoader;

	/**
	 * Holds five threads, so downloads can finish and run their callbacks in a different order
	 * from the requests.
	 */
	private ExecutorService mImageThreadPool = null;

	/**私有的构造方法，避免外部创造实例**/
	private AsyncImageLoader(){
		
	}
	/**
	 * Same type codes and folder and URL mapping as the bitmap loader.
	 */
	public static final int PROIMG = 0;
	public static final int USERIMG = 1;
	public static final int SORTIMG = 2;
	public static final int ADVIMG = 3;
	public static final int Suoluetu = 4;
	public static AsyncImageLoader getInstance(){
		if(asyncImageLoader==null){
			asyncImageLoader=new AsyncImageLoader();
		}
		return asyncImageLoader;
	}
	/**
	 * Returns a cached or on-disk drawable after running the callback. Otherwise it returns null
	 * and the callback runs later, possibly with null. A null imageUrl does nothing.
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageView imageView, LruCache<String, Drawable> cache,
			final ImageCallback imageCallback,final int type) {
		 	  if(imageUrl!=null) {
					if (cache != null && cache.get(imageUrl) != null) {
						final Drawable drawable = cache.get(imageUrl);
						if(drawable != null){
							imageCallback.imageLoaded(drawable, imageView, imageUrl);
							return drawable;
						}
					}

					final String filePath = getImagePath(imageUrl, type);
					File file=new File(filePath);
					if(file.exists()){
						Drawable drawable=Drawable.createFromPath(file.getPath());
						if(drawable!=null){
							if (cache != null && cache.get(imageUrl) == null) {
								cache.put(imageUrl, drawable);
							}
							imageCallback.imageLoaded(drawable, imageView, imageUrl);
							return drawable;
						}
					}
						final Handler handler = new Handler() {
							public void handleMessage(Message message) {
								imageCallback.imageLoaded((Drawable) message.obj, imageView, imageUrl);
							}
						};
						getThreadPool().execute(new Runnable() {
							@Override
							public void run() {
								Drawable drawable = loadImageFromUrl(imageUrl,type);
								Message message = handler.obtainMessage(0, drawable);
								handler.sendMessage(message);
							}
						});
				}
			return null;
	}
	/**
	 * Has no early returns. Cache, disk and download can each run the callback, up to three times
	 * per call, and a download always starts.
	 */
	public void loadDrawable(int unused, final String imageUrl, final ImageView imageView, LruCache<String, Drawable> cache,
			final ImageCallback imageCallback,final int type) {
		if (cache != null && cache.get(imageUrl) != null) {
			final Drawable drawable = cache.get(imageUrl);
			if (drawable != null) {
				imageCallback.imageLoaded(drawable, imageView, imageUrl);
			}
		}
		final String filePath = getImagePath(imageUrl, type);
		File file=new File(filePath);
		if(file.exists()){
			Drawable drawable=Drawable.createFromPath(file.getPath());
			if(drawable!=null){
				if(cache != null && cache.get(imageUrl)==null){
					cache.put(imageUrl, drawable);
				}
				imageCallback.imageLoaded(drawable, imageView, imageUrl);
			}
		}
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageView, imageUrl);
			}
		};
		getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl,type);
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		});
	}
	/**
	 * The file name is the text after the last slash, so a relative name and its prefixed URL map
	 * to the same file.
	 */
	private String getImagePath(String imageUrl, int type) {
		int lastSlashIndex = imageUrl.lastIndexOf("/");
		String imageName = imageUrl.substring(lastSlashIndex + 1);
		String imageDir = "";
		if(type==PROIMG){
			imageDir =Environment.getExternalStorageDirectory().getPath()+GlobalConstant.file0;
		}else if(type==USERIMG){
			imageDir =Environment.getExternalStorageDirectory().getPath()+GlobalConstant.file1;
		}else if(type==SORTIMG){
			imageDir =Environment.getExternalStorageDirectory().getPath()+GlobalConstant.file2;
		}else if(type==ADVIMG){
			imageDir =Environment.getExternalStorageDirectory().getPath()+GlobalConstant.file3;
		}else if(type==Suoluetu){
			imageDir =Environment.getExternalStorageDirectory().getPath()+GlobalConstant.file4;
		}
		File file = new File(imageDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return imageDir + imageName;
	}
	/**
	 * Runs on the worker thread. getContent is cast to InputStream. A malformed URL or an I/O
	 * error is printed and null is returned. The drawable is cached under the prefixed URL, and it
	 * is saved only if that key was absent, so a repeated download is not rewritten.
	 */
	private Drawable loadImageFromUrl(String url,int type) {
		Drawable drawable = null;
		if(url!=null) {
			if (!url.startsWith("http")) {
				switch (type) {
					case PROIMG:
						url = Urls.productImg + url;
						break;
					case USERIMG:
						url = Urls.userImg + url;
						break;
					case SORTIMG:
						url = Urls.sortImg + url;
						break;
					case ADVIMG:
						url = Urls.advImg + url;
						break;
					case Suoluetu:
						url = Urls.suoluetu + url;
						break;
					default:
						url = Urls.productImg + url;
						break;
				}
			}
			try {
				URL m =new URL(url);
				InputStream input = (InputStream) m.getContent();

				drawable = Drawable.createFromStream(input, "src");
				input.close();
				if (url != null && drawable!=null) {
					if (GlobalValue.imgCaches != null && GlobalValue.imgCaches.get(url) == null) {
						GlobalValue.imgCaches.put(url, drawable);
						saveBitmap(url, drawable, type);
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return drawable;
	}
	/**
	 * Requires a BitmapDrawable; any other Drawable throws ClassCastException. An existing file is
	 * kept as is. FileNotFoundException is caught first and leaves nothing to delete. Other
	 * IOExceptions delete the partly written file.
	 */
	public void saveBitmap(String imageUrl,Drawable d,int type) {
		File f = new File(getImagePath(imageUrl, type));

		BitmapDrawable bd = (BitmapDrawable) d;
		Bitmap bm = bd.getBitmap();
		if (!f.exists()) {
			try (FileOutputStream out = new FileOutputStream(f)) {
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				f.delete();
			}
		}
	}
	/**
	 * Double-checked lazy creation. The lock is ExecutorService.class, shared with
	 * AsyncBitmapLoader.
	 */
	public ExecutorService getThreadPool() {
		if (mImageThreadPool == null) {
			synchronized (ExecutorService.class) {
				if (mImageThreadPool == null) {
					mImageThreadPool = Executors.newFixedThreadPool(5);
				}
			}
		}
		return mImageThreadPool;
	}
	/**
	 * 一个回调接口
	 */
	public interface ImageCallback {
		/**
		 * Runs on the requesting thread; the drawable is null when a download failed.
		 */
		public void imageLoaded(Drawable imageDrawable, ImageView imageView,
				String imageUrl);
	}

}
