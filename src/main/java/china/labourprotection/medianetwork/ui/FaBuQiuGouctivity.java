/*
 * Lets a signed-in user publish a purchase-request post with a title, description, phone number
 * and up to five pictures. Each picture slot opens the gallery picker. The picked image goes
 * through the system crop activity into one fixed temporary file, and setPicToView decodes that
 * file, shows it, saves a copy and records its path and form key. Submitting checks the three text
 * fields, then a background thread uploads the fields and collected files and hands the server's
 * flag back to the main thread through the handler. marker must be set by a slot's click before
 * the crop result arrives, because it decides which slot the cropped picture fills.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.global.UserInfo;
import china.labourprotection.medianetwork.https.HttpAccUtils;
import china.labourprotection.medianetwork.tools.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class FaBuQiuGouctivity extends Activity implements OnClickListener {
	/**
	 * Created with the activity on the main thread, so runnables posted to it from the upload
	 * thread run where views and the dialog may be touched.
	 */
	private Handler handler = new Handler();
	private ProgressDialog dialog; // 建立一個Dialog對象
	private EditText name, cont, phone;
	private TextView submit, check;

	RelativeLayout suc;
	private String namestr, phonestr, content;
	private String recmsg1;
	/**
	 * Server result of the last submission: 1 means published, and getreq sets 0 on any exception.
	 */
	private int recmsg;
	private ImageView gj_fabu_image1;
	private ImageView gj_fabu_image2;
	private ImageView gj_fabu_image3;
	private ImageView gj_fabu_image4;
	private ImageView gj_fabu_image5;
	Uri imguri;
	/**
	 * Target of every crop: all five slots reuse this one file, so each crop overwrites the last,
	 * and setPicToView decodes it right after each crop.
	 */
	private static final String IMAGE_FILE_LOCATION = Environment
			.getExternalStorageDirectory().getPath() + "/clpmn/temppic1.jpg";// 临时的路径,裁剪后的照片存放的位置

	private String imageDir;
	private String filename;
	/**
	 * filePaths and key grow together, one entry each per decoded picture, so the file at index i
	 * of filePaths is uploaded under form name key.get(i), e.g. "img2".
	 */
	List<String> filePaths = null;
	/**
	 * Set to 1–5 by a slot's click listener before the gallery opens, and read two activity
	 * results later in setPicToView.
	 */
	private int marker = 0;// 控制哪个ImageView对应图片更换
	/**
	 * Set to the slot number plus 5 (6 to 10) when that slot receives a crop; onDestroy uses it to
	 * decide the highest slot whose bitmap it recycles.
	 */
	private int markery = 0;
	private Bitmap camerabitmap1 = null, camerabitmap2 = null,
			camerabitmap3 = null, camerabitmap4 = null, camerabitmap5 = null;
	ArrayList<String> key = new ArrayList<String>();

	boolean markey = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fabu_qiugou);
		filePaths=new ArrayList<String>();
		findViewById();
		initView();
	}

	@Override
	protected void onDestroy() {
		// A slot's bitmap is recycled only when markery is past that slot's threshold, e.g.
		// markery 8 (last crop went to slot 3) recycles bitmaps 1 to 3 and leaves 4 and 5.
		if (markery > 5 && camerabitmap1 != null)
			camerabitmap1.recycle();
		if (markery > 6 && camerabitmap2 != null)
			camerabitmap2.recycle();
		if (markery > 7 && camerabitmap3 != null)
			camerabitmap3.recycle();
		if (markery > 8 && camerabitmap4 != null)
			camerabitmap4.recycle();
		if (markery > 9 && camerabitmap5 != null)
			camerabitmap5.recycle();
		super.onDestroy();
	}

	private void findViewById() {
		name = (EditText) findViewById(R.id.name);
		cont = (EditText) findViewById(R.id.cont);
		phone = (EditText) findViewById(R.id.phone);
		submit = (TextView) findViewById(R.id.submit);
		suc = (RelativeLayout) findViewById(R.id.suc);
		check = (TextView) findViewById(R.id.check);
		gj_fabu_image1 = (ImageView) findViewById(R.id.gj_fabu_image1);

		// imguri is built once here and passed as EXTRA_OUTPUT to every crop, and onActivityResult
		// later reads the result from this same URI.
		File file = new File(IMAGE_FILE_LOCATION);
		imguri = Uri.fromFile(file);
		gj_fabu_image1.setOnClickListener(new OnClickListener() {// onclick打开相册选择图片

					@Override
					public void onClick(View arg0) {
						marker = 1;
						getXC();
					}

				});

		gj_fabu_image2 = (ImageView) findViewById(R.id.gj_fabu_image2);
		gj_fabu_image2.setOnClickListener(new OnClickListener() {// onclick打开相册选择图片

					@Override
					public void onClick(View arg0) {
						marker = 2;
						getXC();
					}

				});

		gj_fabu_image3 = (ImageView) findViewById(R.id.gj_fabu_image3);
		gj_fabu_image3.setOnClickListener(new OnClickListener() {// onclick打开相册选择图片

					@Override
					public void onClick(View arg0) {
						marker = 3;
						getXC();
					}

				});

		gj_fabu_image4 = (ImageView) findViewById(R.id.gj_fabu_image4);
		gj_fabu_image4.setOnClickListener(new OnClickListener() {// onclick打开相册选择图片

					@Override
					public void onClick(View arg0) {
						marker = 4;
						getXC();
					}

				});

		gj_fabu_image5 = (ImageView) findViewById(R.id.gj_fabu_image5);
		gj_fabu_image5.setOnClickListener(new OnClickListener() {// onclick打开相册选择图片

					@Override
					public void onClick(View arg0) {
						marker = 5;
						getXC();
					}

				});
	}

	/**
	 * Starts the crop activity on the picked image with a 1:1 aspect and 512x512 output, asking it
	 * to write a JPEG to imguri instead of returning data in the intent; its result arrives in
	 * onActivityResult with request code 3.
	 */
	public void startPhotoZoom(Uri uri) {

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 512);
		intent.putExtra("outputY", 512);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);// 去黑边
		intent.putExtra("return-data", false);// true:不返回uri，false：返回uri
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imguri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, 3);
	}

	/**
	 * Opens the image picker over external media; the chosen image URI comes back under request
	 * code 1 and is passed on to startPhotoZoom.
	 */
	void getXC() {

		Intent innerIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		innerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(innerIntent, 1);

	}

	private void initView() {
		check.setOnClickListener(this);
		submit.setOnClickListener(this);

	}

	/**
	 * Reads the image behind data through the content resolver; the incoming photo argument is
	 * replaced by the decoded bitmap. Returns null after a toast when the stream fails or the
	 * bytes do not decode, and also sets imageDir, which setPicToView needs before saving.
	 */
	Bitmap decodePhoto(Uri data, Bitmap photo) {
		try {
			InputStream in = getContentResolver().openInputStream(data);
			photo = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.gc();
			Toast.makeText(this, "解析照片出错", Toast.LENGTH_SHORT).show();
			return null;
		}
		if (photo == null) {
			Toast.makeText(this, "解析照片出错", Toast.LENGTH_SHORT).show();
			return photo;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		imageDir = Environment.getExternalStorageDirectory().getPath()
				+ "/clpmng/";
		photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return photo;
	}

	/**
	 * Null data is ignored. For slot N the decoded bitmap is shown, that slot is made unclickable
	 * so it cannot be refilled, slot N+1 is revealed (slot 5 reveals nothing), and a copy is saved
	 * as imgN.jpg under imageDir.
	 */
	private void setPicToView(Uri data) {

		if (data != null) {

			if (marker == 1) {
				markery = 6;
				camerabitmap1 = decodePhoto(data, camerabitmap1);
				// Returning before the appends below keeps filePaths and key the same length when
				// decoding fails.
				if (camerabitmap1 == null)
					return;
				gj_fabu_image1.setImageBitmap(camerabitmap1);
				gj_fabu_image1.setClickable(false);
				gj_fabu_image2.setVisibility(View.VISIBLE);
				filename = FileUtil.saveFile(this, imageDir,
						"img1.jpg", camerabitmap1);
			} else if (marker == 2) {
				markery = 7;
				camerabitmap2 = decodePhoto(data, camerabitmap2);
				if (camerabitmap2 == null)
					return;
				gj_fabu_image2.setImageBitmap(camerabitmap2);
				gj_fabu_image2.setClickable(false);
				gj_fabu_image3.setVisibility(View.VISIBLE);
				filename = FileUtil.saveFile(this, imageDir,
						"img2.jpg", camerabitmap2);
			} else if (marker == 3) {
				markery = 8;
				camerabitmap3 = decodePhoto(data, camerabitmap3);
				if (camerabitmap3 == null)
					return;
				gj_fabu_image3.setImageBitmap(camerabitmap3);
				gj_fabu_image4.setVisibility(View.VISIBLE);
				gj_fabu_image3.setClickable(false);
				filename = FileUtil.saveFile(this, imageDir,
						"img3.jpg", camerabitmap3);
			} else if (marker == 4) {
				markery = 9;
				camerabitmap4 = decodePhoto(data, camerabitmap4);
				if (camerabitmap4 == null)
					return;
				gj_fabu_image4.setImageBitmap(camerabitmap4);
				gj_fabu_image4.setClickable(false);
				gj_fabu_image5.setVisibility(View.VISIBLE);
				filename = FileUtil.saveFile(this, imageDir,
						"img4.jpg", camerabitmap4);
			} else if (marker == 5) {
				markery = 10;
				camerabitmap5 = decodePhoto(data, camerabitmap5);
				if (camerabitmap5 == null)
					return;
				gj_fabu_image5.setClickable(false);
				gj_fabu_image5.setImageBitmap(camerabitmap5);
				filename = FileUtil.saveFile(this, imageDir,
						"img5.jpg", camerabitmap5);
			} else {
				Toast.makeText(this, "失败", Toast.LENGTH_SHORT).show();
			}

			// For marker 3 this appends the saved file's path and the key "img3".
			filePaths.add(filename);
			key.add("img" + marker);

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelling either the picker or the crop only shows a toast; marker keeps its value
		// until the next slot click.
		if (resultCode == RESULT_CANCELED) {
			Toast.makeText(this, "已取消", Toast.LENGTH_SHORT).show();
		} else {
			switch (requestCode) {
			case 1:// 选择相册图片
				if (data != null) {
					Uri originalUri = data.getData();
					startPhotoZoom(originalUri);
				}
				break;
			case 3:

				// The crop wrote to the fixed file behind imguri, so the returned intent is not
				// read here.
				if (imguri != null) {

					setPicToView(imguri);
				} else {
					Toast.makeText(getApplicationContext(), "获取图片失败", Toast.LENGTH_LONG).show();
				}

				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:

			namestr = name.getText().toString();

			phonestr = phone.getText().toString();

			content = cont.getText().toString();
			// Fields are checked in the order title, content, phone, and only the first empty one
			// is reported; no request starts until all three have text.
			if (namestr == null || namestr.length() < 1) {
				Toast.makeText(this, "请填写标题", Toast.LENGTH_LONG).show();
				return;
			}
			if (content == null || content.length() < 1) {
				Toast.makeText(this, "请填写内容", Toast.LENGTH_LONG).show();
				return;
			}
			if (phonestr == null || phonestr.length() < 1) {
				Toast.makeText(this, "请填写联系电话", Toast.LENGTH_LONG).show();
				return;
			}
			// The dialog stays up until the runnable posted back from the worker thread dismisses
			// it.
			dialog = ProgressDialog.show(this, null, "发布中，请稍后...");
			new Thread(runnable_req).start(); // 必须利用Thread來啓動執行緒

			break;

		case R.id.check:
			// Opens the user's list of posts and closes this form, discarding any unsent text and
			// pictures.
			Intent intent = new Intent(this, MyQiuGouInfoActivity.class);
			startActivity(intent);
			finish();
			break;
		}
	}

	Runnable runnable_req = new Runnable() {
		@Override
		public void run() {
			// Runs the network request on the worker thread; recmsg is set before the post below,
			// so the UI runnable sees this submission's result.
			getreq();
			handler.post(new Runnable() {
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
					}
					if (recmsg == 1) {
						suc.setVisibility(View.VISIBLE);
						Toast.makeText(FaBuQiuGouctivity.this, "发布成功",
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(FaBuQiuGouctivity.this, "发布失败",
								Toast.LENGTH_LONG).show();
					}

				}
			});
		}
	};
	private JSONObject jsonObject;

	/**
	 * Sends the fields URL-encoded as UTF-8 query parameters along with UserInfo.userId; if
	 * encoding throws, the same URL is built from the raw text.
	 */
	private void getreq() {
		String url1 = "";
		try {
			url1 = "http://www.media-network.example/laobao/app/appapi.php?apitype=addFabu&uid="
					+ UserInfo.userId
					+ "&name="
					+ URLEncoder.encode(namestr, "UTF-8")
					+ "&decp="
					+ URLEncoder.encode(content, "UTF-8")
					+ "&tel="
					+ URLEncoder.encode(phonestr, "UTF-8");
		} catch (Exception e1) {
			e1.printStackTrace();
			url1 = "http://www.media-network.example/laobao/app/appapi.php?apitype=addFabu&uid="
					+ UserInfo.userId
					+ "&name="
					+ namestr
					+ "&decp="
					+ content
					+ "&tel=" + phonestr;
		}
		try {
			String str = "";
			// filePaths is assigned in onCreate and never reset, so this multipart branch is taken
			// even when no picture was added, sending an empty file list.
			if (filePaths != null) {
				str = HttpAccUtils.postWithFiles(url1, null, filePaths, key, 1);
				jsonObject = new JSONObject(str);
			} else {
				str = HttpAccUtils.getRequest(url1);
				jsonObject = new JSONObject(str);
			}
			// A reply without an integer "flag" throws and falls to the catch, which records
			// failure.
			recmsg = jsonObject.getInt("flag");
			System.out.println(url1);

		} catch (Exception e) {
			e.printStackTrace();
			recmsg = 0;
		}

	}
}
