/*
 * Blocking HTTP helpers built on the Apache client. Every request goes through execute, which uses
 * a fresh client with a 15 s connect and 30 s read timeout, returns the body only for status 200
 * and otherwise null, then shuts the client down. The GET variants differ only in how they report
 * failure (null or an empty string). postRequest parses the reply as JSON. postWithFiles builds a
 * multipart/form-data body in memory from text fields and image files before posting it.
 */
package china.labourprotection.medianetwork.https;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpAccUtils {

	/**
	 * Separates the multipart parts, so it must not appear inside any field value or file content.
	 */
	private static final String BOUNDARY = "----clpmnBoundary7d4a6d158c9";

	// body of a 200 reply, else null
	private static String execute(HttpUriRequest request) {
		// A new client for each call; shutting down its connection manager in finally releases the
		// connection on success and on failure.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
		try {
			HttpResponse response = client.execute(request);
			// The body is read before the status check, so a non-200 reply is consumed and then
			// discarded.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			return response.getStatusLine().getStatusCode() == 200 ? body : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	public static String getRequestSW(String url) {
		// This try also covers the HttpGet constructor, which throws on a malformed URL, so any
		// failure gives null.
		try {
			return execute(new HttpGet(url));
		} catch (Exception e) {
			return null;
		}
	}

	public static String getRequest(String url) {
		String s = getRequestSW(url);
		// Failure becomes an empty string instead of null.
		return s == null ? "" : s;
	}

	public static String getRequest1(String url) {
		return getRequest(url);
	}

	public static JSONObject postRequest(String url, List<NameValuePair> params) throws Exception {
		HttpPost post = new HttpPost(url);
		// The form parameters are URL-encoded as UTF-8.
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		// The reply is parsed as a JSON object, and any error here goes to the caller.
		return new JSONObject(execute(post));
	}

	public static String postWithFiles(String url, Map<String, String> params, List<String> filePaths) {
		List<String> keys = new ArrayList<String>();
		// Each key matches its path's position: three paths give img1, img2 and img3.
		for (int i = 0; i < filePaths.size(); i++)
			keys.add("img" + (i + 1));
		return postWithFiles(url, params, filePaths, keys, 1);
	}

	// type 1: each file under its own key; type 2: one file (the last picked) under keys[0]
	public static String postWithFiles(String url, Map<String, String> params, List<String> filePaths,
			List<String> keys, int type) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Text fields go first, each as its own part: boundary line, Content-Disposition with
			// the field name, a blank line, the value, then CRLF.
			if (params != null)
				for (Map.Entry<String, String> e : params.entrySet()) {
					out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
							+ "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
				}
			// Type 2 starts at the last path, so only that one can be sent. With an empty list,
			// from is -1, Math.max clamps it to 0, and the loop does nothing.
			int from = type == 2 ? filePaths.size() - 1 : 0;
			for (int i = Math.max(from, 0); i < filePaths.size(); i++) {
				File file = filePaths.get(i) == null ? null : new File(filePaths.get(i));
				// Null paths, and paths that aren't regular files, are skipped without notice.
				// Because keys are fetched by index i, a skipped path doesn't shift the keys of
				// the paths after it.
				if (file == null || !file.isFile())
					continue;
				// For type 1, keys needs an entry at every index of filePaths that is sent.
				String key = type == 2 ? keys.get(0) : keys.get(i);
				// Every file part is labelled image/jpeg, whatever the file holds.
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key + "\"; filename=\""
						+ file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
				InputStream in = new FileInputStream(file);
				byte[] buf = new byte[8192];
				// Copies the file in 8 KB chunks until read stops returning a positive count.
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
				in.close();
				out.write("\r\n".getBytes("UTF-8"));
			}
			// The closing boundary carries the two trailing dashes that end the multipart body.
			out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			// The whole body is held in one byte array, so memory use grows with the size of the
			// files sent.
			ByteArrayEntity entity = new ByteArrayEntity(out.toByteArray());
			entity.setContentType("multipart/form-data; boundary=" + BOUNDARY);
			HttpPost post = new HttpPost(url);
			post.setEntity(entity);
			return execute(post);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String postWithFile(String url, String key, File file) {
		List<String> paths = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();
		// A null file still sends a request; with no params and no paths, the body is only the
		// closing boundary.
		if (file != null) {
			paths.add(file.getPath());
			keys.add(key);
		}
		return postWithFiles(url, null, paths, keys, 1);
	}
}
