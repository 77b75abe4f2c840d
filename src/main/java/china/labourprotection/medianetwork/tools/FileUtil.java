/*
 * Writes a Bitmap to disk at full quality, as PNG when the path ends in .png (any case) and as
 * JPEG otherwise. saveFile builds the path from a directory and a file name, and returns that path
 * on success or null on failure.
 */
package china.labourprotection.medianetwork.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
	/** 保存到dir下的fileName(按扩展名存为PNG或JPEG)，返回路径，失败返回null */
	public static String saveFile(Context context, String dir, String fileName, Bitmap bitmap) {
		// The result of mkdirs isn't checked; if the directory can't be made, the write below
		// fails and null comes back.
		new File(dir).mkdirs();
		String path = new File(dir, fileName).getPath();
		return saveImage(bitmap, path) ? path : null;
	}

	public static boolean saveImage(Bitmap bitmap, String fullPath) {
		File file = new File(fullPath);
		file.getParentFile().mkdirs();
		// For example, photo.PNG gives PNG, while avatar.jpg or a name with no extension gives
		// JPEG.
		Bitmap.CompressFormat format = fullPath.toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Quality 100 has no effect for PNG, which is lossless.
			return bitmap.compress(format, 100, out);
		} catch (IOException e) {
			Log.e("FileUtil", "save " + fullPath, e);
			return false;
		} finally {
			if (out != null) {
				try {
					// A failed close is only logged; the result of compress is still what gets
					// returned.
					out.close();
				} catch (IOException e) {
					Log.e("FileUtil", "close " + fullPath, e);
				}
			}
		}
	}
}
