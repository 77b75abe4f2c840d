/*
 * Loads bitmaps for image views from three sources in turn: the LruCache the caller passes, a file
 * on external storage in a folder chosen by the image type, and an HTTP download run on a
 * one-thread pool. Cache and disk hits run the ImageCallback at once on the calling thread. A
 * download writes the bytes to that same disk path, decodes them, adds the bitmap to the cache
 * held in Caches, and posts it through a Handler so the callback runs on the requesting thread.
 * Each loadBitmap overload creates a Handler, so it must be called on a thread with a Looper, such
 * as the main thread.
 */
package china.labourprotection.medianetwork.tools;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ListView;

import china.labourprotection.medianetwork.global.GlobalConstant;
import china.labourprotection.medianetwork.global.GlobalValue;
import china.labourprotection.medianetwork.https.Urls;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("HandlerLeak")
public class AsyncBitmapLoader {
	/**
	 * Set on the first getInstance call; the null check there takes no lock.
	 */
	private static AsyncBitmapLoader asyncImageLoader;

		/**
		 * Created on demand by getThreadPool with one thread, so downloads run one at a time in
		 * the order they were submitted.
		 */
		private ExecutorService mImageThreadPool = null;
	/**私有的构造方法，避免外部创造实例**/
	private AsyncBitmapLoader(){
		
	}
	
	/**
	 * Type codes. Each picks a storage folder in getImagePath and a base URL in downloadImage for
	 * names that don't start with "http". Any other value gets no folder in getImagePath, so the
	 * path is the bare file name, but downloadImage still uses the product base URL.
	 */
	public static final int PROIMG = 0;
	public static final int USERIMG = 1;
	public static final int SORTIMG = 2;
	public static final int ADVIMG = 3;
	public static final int Suoluetu = 4;

	public int width;
	public static AsyncBitmapLoader getInstance(){
		if(asyncImageLoader==null){
			asyncImageLoader=new AsyncBitmapLoader();
		}
		return asyncImageLoader;
	}

	/**
	 * Overwritten by every loadBitmap call. downloadImage reads it on the worker thread when a
	 * download ends, so a result goes into the cache from the latest call, not necessarily the one
	 * passed with that request.
	 */
	LruCache<String, Bitmap> Caches;
	/**
	 * Returns the bitmap when it is cached or on disk, after running the callback with it.
	 * Otherwise it returns null and the callback runs later with the downloaded bitmap. A null
	 * imageUrl returns null and never runs the callback. Disk and download decodes are scaled to
	 * targetWidth.
	 */
	public Bitmap loadBitmap(int targetWidth, final String imageUrl, final ImageView imageView, LruCache<String, Bitmap> cache,
			final ImageCallback imageCallback,final int type) {
		Caches = cache;
		  if(imageUrl!=null) {
				if (cache != null && cache.get(imageUrl) != null) {
					final Bitmap bitmap = cache.get(imageUrl);
					if (bitmap != null) {
						imageCallback.imageLoaded(bitmap, imageView, imageUrl);
						return bitmap;
					}
				}
				// The disk hit is stored in the cache only if no entry exists, so an entry added
				// meanwhile by a finished download is kept.
				final String filePath = getImagePath(imageUrl, type);
				File file = new File(filePath);
				if (file.exists()) {
					Bitmap bitmap = decodeSampledBitmapFromResource(file.getPath(),
							GlobalValue.width>>1,targetWidth);
					if (bitmap != null) {
						if (cache != null && cache.get(imageUrl) == null) {
							cache.put(imageUrl, bitmap);
						}
						imageCallback.imageLoaded(bitmap, imageView, imageUrl);
						return bitmap;
					}
				}
				// Bound to the calling thread's Looper. message.obj is null when the download or
				// decode failed, and the callback still runs with it.
				final Handler handler = new Handler() {
					public void handleMessage(Message message) {
						imageCallback.imageLoaded((Bitmap) message.obj, imageView, imageUrl);
					}
				};
				getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						Bitmap bitmap = downloadImage(imageUrl, type, targetWidth);
						Message message = handler.obtainMessage(0, bitmap);
						handler.sendMessage(message);
					}
				});
			}
			return null;
	}
	/**
	 * Has no null check and no early returns. A cache hit, a disk hit and the download each run
	 * the callback, so one call can run it up to three times, and a download always starts. A null
	 * imageUrl throws NullPointerException at the cache lookup or in getImagePath.
	 */
	public void loadBitmap(int targetWidth, int max, final String imageUrl, final ImageView imageView, LruCache<String, Bitmap> cache,
			final ImageCallback imageCallback,final int type) {
		Caches = cache;
		if (cache != null && cache.get(imageUrl) != null) {
			final Bitmap bitmap = cache.get(imageUrl);
			if (bitmap != null) {
				imageCallback.imageLoaded(bitmap, imageView, imageUrl);
			}
		}
		final String filePath = getImagePath(imageUrl, type);
		File file = new File(filePath);
		if(file.exists()){
			Bitmap bitmap = decodeSampledBitmapFromResource(file.getPath(), GlobalValue.width>>1, targetWidth);
			if (bitmap != null) {
				if (cache != null && cache.get(imageUrl) == null) {
					cache.put(imageUrl, bitmap);
				}
				imageCallback.imageLoaded(bitmap, imageView, imageUrl);
			}
		}
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Bitmap) message.obj, imageView, imageUrl);
			}
		};
		getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = downloadImage(imageUrl, type, targetWidth);
				Message message = handler.obtainMessage(0, bitmap);
				handler.sendMessage(message);
			}
		});
	}
	/**
	 * Skips the cache and the disk. It always downloads, always returns null, and hands the result
	 * over only through the callback.
	 */
	public Bitmap loadBitmap(String png, int targetWidth, final String imageUrl, final ImageView imageView, LruCache<String, Bitmap> cache,
			final ImageCallback imageCallback,final int type) {
		Caches = cache;
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Bitmap) message.obj, imageView, imageUrl);
			}
		};
		getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = downloadImage(imageUrl, type, targetWidth);
				Message message = handler.obtainMessage(0, bitmap);
				handler.sendMessage(message);
			}
		});
		return null;
	}
	/**
	 * Same flow as the first overload, but without a target width. A disk hit is sampled toward
	 * half of GlobalValue.width. A download is decoded by the two-argument downloadImage.
	 */
	public Bitmap loadBitmap(final String imageUrl, final ImageView imageView, LruCache<String, Bitmap> cache,
			final ImageCallback imageCallback,final int type) {
		Caches = cache;

		  if(imageUrl!=null) {
				if (cache != null && cache.get(imageUrl) != null) {
					final Bitmap bitmap = cache.get(imageUrl);
					if (bitmap != null) {
						imageCallback.imageLoaded(bitmap, imageView, imageUrl);
						return bitmap;
					}
				}

				final String filePath = getImagePath(imageUrl, type);
				File file = new File(filePath);
				if (file.exists()) {
					Bitmap bitmap = decodeSampledBitmapFromResource(file.getPath(), GlobalValue.width>>1);
					if (bitmap != null) {
						if (cache != null && cache.get(imageUrl) == null) {
							cache.put(imageUrl, bitmap);
						}
						imageCallback.imageLoaded(bitmap, imageView, imageUrl);
						return bitmap;
					}
				}
				final Handler handler = new Handler() {
					public void handleMessage(Message message) {
						imageCallback.imageLoaded((Bitmap) message.obj, imageView, imageUrl);
					}
				};
				getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						Bitmap bitmap = downloadImage(imageUrl, type);
						Message message = handler.obtainMessage(0, bitmap);
						handler.sendMessage(message);
					}
				});
			}
			return null;
	}
	/**
	 * Joins the type folder and the text after the last slash, and creates the folder if it is
	 * missing. For example, ".../img/b.jpg" with USERIMG gives external storage path +
	 * GlobalConstant.file1 + "b.jpg". The join adds no separator, so the folder constants must
	 * supply their own.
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
	 * Called on the worker thread. A relative name gets the type's base URL in front. The new
	 * bitmap is cached under that full URL, while callers look up the name they passed, so a
	 * relative name is found again through the disk file rather than the cache.
	 */
	private Bitmap downloadImage(String imageUrl, int type) {
		if (!imageUrl.startsWith("http")) {
			switch (type) {
			case PROIMG:
				imageUrl = Urls.productImg + imageUrl;
				break;
			case USERIMG:
				imageUrl=Urls.userImg+imageUrl;
				break;
			case SORTIMG:
				imageUrl=Urls.sortImg+imageUrl;
				break;
			case ADVIMG:
				imageUrl=Urls.advImg+imageUrl;
				break;
			case Suoluetu:
				imageUrl=Urls.suoluetu+imageUrl;
				break;
			default:
				imageUrl = Urls.productImg + imageUrl;
				break;
			}
		}
		Bitmap bitmap = null;
		// Only logs the storage state; the download goes ahead either way.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Log.d("TAG", "monted sdcard");
		} else {
			Log.d("TAG", "has no sdcard");
		}

		HttpURLConnection con = null;

		BufferedInputStream bis = null;

		BufferedOutputStream bos = null;
		File file1 = null;
		try {
			URL url = new URL(imageUrl);
			con = (HttpURLConnection) url.openConnection();

			// Connect timeout 5 s, read timeout 15 s; a timeout ends up in the catch below.
			con.setConnectTimeout(5 * 1000);

			con.setReadTimeout(15 * 1000);

			con.setDoInput(true);
			bis = new BufferedInputStream(con.getInputStream());

			// The file is created only after the input stream opens, so a failed connection leaves
			// no file behind. A failure while copying deletes the partial file.
			file1 = new File(getImagePath(imageUrl, type));
			FileOutputStream fos = new FileOutputStream(file1);
			bos = new BufferedOutputStream(fos);
			byte[] b = new byte[1024];
			int i = 0;
			while ((i = bis.read(b)) != -1) {
				bos.write(b, 0, i);
				bos.flush();
			}
		} catch (Exception e) {
			// Clearing file1 skips the decode below, so the method returns null.
			if (file1 != null) {
				file1.delete();
				file1 = null;
			}


		} finally {
			// Close failures are ignored.
			try {
				if (bis != null) {
					bis.close();
				}
				if (bos != null) {
					bos.close();
				}
				if (con != null) {
					con.disconnect();
				}
			} catch (IOException e) {

			}
		}
		// The decode passes -1 as the requested width, so calculateInSampleSize returns a negative
		// ratio (800 px wide gives -800), which BitmapFactory treats as 1. The image is decoded at
		// full size.
		if(file1!=null){
			bitmap = decodeSampledBitmapFromResource(file1.getPath(), -1);
			if (bitmap != null && Caches != null) {
				if (Caches.get(imageUrl) == null) {
					Caches.put(imageUrl, bitmap);
				}
			}
		}
		return bitmap;
	}
	/**
	 * Same as the overload above, except that the saved file is decoded scaled to targetWidth.
	 */
	private Bitmap downloadImage(String imageUrl, int type, int targetWidth) {
		if (!imageUrl.startsWith("http")) {
			switch (type) {
			case PROIMG:
				imageUrl = Urls.productImg + imageUrl;
				break;
			case USERIMG:
				imageUrl=Urls.userImg+imageUrl;
				break;
			case SORTIMG:
				imageUrl=Urls.sortImg+imageUrl;
				break;
			case ADVIMG:
				imageUrl=Urls.advImg+imageUrl;
				break;
			case Suoluetu:
				imageUrl=Urls.suoluetu+imageUrl;
				break;
			default:
				imageUrl = Urls.productImg + imageUrl;
				break;
			}
		}
		Bitmap bitmap = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Log.d("TAG", "monted sdcard");
		} else {
			Log.d("TAG", "has no sdcard");
		}

		HttpURLConnection con = null;

		BufferedInputStream bis = null;

		BufferedOutputStream bos = null;
		File file1 = null;
		try {
			URL url = new URL(imageUrl);
			con = (HttpURLConnection) url.openConnection();

			con.setConnectTimeout(5 * 1000);

			con.setReadTimeout(15 * 1000);

			con.setDoInput(true);
			bis = new BufferedInputStream(con.getInputStream());

			file1 = new File(getImagePath(imageUrl, type));
			FileOutputStream fos = new FileOutputStream(file1);
			bos = new BufferedOutputStream(fos);
			byte[] b = new byte[1024];
			int i = 0;
			while ((i = bis.read(b)) != -1) {
				bos.write(b, 0, i);
				bos.flush();
			}
		} catch (Exception e) {
			if (file1 != null) {
				file1.delete();
				file1 = null;
			}


		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
				if (bos != null) {
					bos.close();
				}
				if (con != null) {
					con.disconnect();
				}
			} catch (IOException e) {

			}
		}
		if(file1!=null){
			bitmap = decodeSampledBitmapFromResource(file1.getPath(), -1, targetWidth);
			if (bitmap != null && Caches != null) {
				if (Caches.get(imageUrl) == null) {
					Caches.put(imageUrl, bitmap);
				}
			}
		}
		return bitmap;
	}
	/**
	 * Decodes in two passes. The first pass reads only the size into options; the second pass
	 * decodes pixels with the sample size worked out from that width. A file that can't be decoded
	 * returns null.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String pathName,
			int reqWidth) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(pathName, options);
	}

	/**
	 * When the image is wider than targetWidth, the sample size is the integer ratio, e.g. 1080 /
	 * 300 = 3, which the decoder may round down to a power of two (2, giving 540 px). targetWidth
	 * must be positive: zero throws ArithmeticException here.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String pathName,
			int reqWidth, int targetWidth) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);

		// Calculate inSampleSize
		if (targetWidth < options.outWidth) {
			options.inSampleSize = options.outWidth / targetWidth;
			int h = targetWidth * options.outHeight / options.outWidth;
			options.outWidth = targetWidth;
			options.outHeight = h;
		}else{
			options.inSampleSize = 1;
		}
            options.inPurgeable = true;//同时设置才会有效

            options.inInputShareable = true;//当系统内存不够时候图片自动被回收
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(pathName, options);
	}

	/**
	 * Rounds the width ratio: 1000 px with reqWidth 300 gives round(3.33) = 3. A width at or below
	 * reqWidth keeps 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth) {
		// Raw width of image
		
		 	final int width = options.outWidth;
	        int inSampleSize = 1;
	        if (width > reqWidth) {
	            // Ratio of the raw width to the requested width
	            final int widthRatio = Math.round((float) width / (float) reqWidth);
	            inSampleSize = widthRatio;
	        }
	        return inSampleSize;
	    }

	
		/**
		 * Double-checked lazy creation. The lock is ExecutorService.class, the same monitor
		 * AsyncImageLoader.getThreadPool uses.
		 */
		public ExecutorService getThreadPool() {
			if (mImageThreadPool == null) {
				synchronized (ExecutorService.class) {
					if (mImageThreadPool == null) {
						mImageThreadPool = Executors.newFixedThreadPool(1);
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
		 * Runs on the requesting thread; the bitmap is null when a download failed.
		 */
		public void imageLoaded(Bitmap imageDrawable, ImageView imageView,
				String imageUrl);
	}
	public interface ImageCallback1 {
		public void imageLoaded(int key, Bitmap imageDrawable, ImageView imageView,
								String imageUrl,ListView listView);
	}

}
