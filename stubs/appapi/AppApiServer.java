// Stand-in for the app's backend appapi.php: data in memory, seeded from seed.json.
package appapi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class AppApiServer implements HttpHandler {
	static final String API = "/laobao/app/appapi.php", UPLOADS = "/laobao/Public/Uploads/", PAGES = "/laobao/index.php/",
			APK = "/laobao/ChinaLabourProtectionMediaNetwork.apk";
	static final Pattern PART_NAME = Pattern.compile("[^e]name=\"([^\"]*)\""), FILE_NAME = Pattern.compile("filename=\"");

	final List<JSONObject> users, products, fabus, news, sugs = new ArrayList<>(), joins = new ArrayList<>();
	final JSONArray sorts;
	final JSONObject banners, pages, version;
	final Map<String, byte[]> files = new HashMap<>();
	final byte[] placeholder;
	final Random random = new Random();
	int uploads;

	public static void main(String[] args) {
		start();
		System.out.println("appapi: serving http://127.0.0.1:80" + API);
	}

	/** Starts the server once per JVM (the flag is a System property, shared by all class loaders). */
	public static void start() {
		synchronized (System.class) {
			if (System.getProperty("appapi.started") != null)
				return;
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
				server.createContext("/", new AppApiServer(new String(Files.readAllBytes(Paths.get("stubs/appapi/seed.json")), StandardCharsets.UTF_8)));
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "appapi");
					t.setDaemon(true);
					return t;
				}));
				server.start();
			} catch (BindException e) {
				System.err.println("appapi: port 80 is taken, using the server already there");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			System.setProperty("appapi.started", "1");
		}
	}

	/** Sets the code that "version" answers on the running server (null: the seed's again), e.g. to test the update prompt. */
	public static void setVersionCode(String code) {
		if (code == null)
			System.clearProperty("appapi.version.code");
		else
			System.setProperty("appapi.version.code", code);
	}

	AppApiServer(String seedJson) throws Exception {
		JSONObject seed = new JSONObject(seedJson);
		users = records(seed.getJSONArray("users"), "sex", "1", "lng", "0", "lat", "0", "recom", "0");
		products = records(seed.getJSONArray("products"), "status", "1", "recom", "0", "hits", "0");
		fabus = records(seed.getJSONArray("fabus"));
		news = records(seed.getJSONArray("news"));
		sorts = seed.getJSONArray("sorts");
		banners = seed.getJSONObject("banners");
		pages = seed.getJSONObject("pages");
		version = seed.getJSONObject("version");
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				image.setRGB(x, y, 0xdddddd);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		placeholder = png.toByteArray();
		registerImages(seed);
	}

	// the seed's records, with "" (or the given default) for every field they lack
	static List<JSONObject> records(JSONArray array, String... defaults) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			for (int d = 0; d < defaults.length; d += 2)
				if (!o.has(defaults[d]))
					o.put(defaults[d], defaults[d + 1]);
			list.add(o);
		}
		return list;
	}

	// every seeded picture name is served as the placeholder
	void registerImages(Object node) throws JSONException {
		if (node instanceof JSONArray)
			for (int i = 0; i < ((JSONArray) node).length(); i++)
				registerImages(((JSONArray) node).get(i));
		else if (node instanceof JSONObject)
			for (java.util.Iterator<String> k = ((JSONObject) node).keys(); k.hasNext();) {
				String key = k.next();
				Object v = ((JSONObject) node).get(key);
				if (key.matches("img\\d?|pic") && v instanceof String && !"".equals(v))
					files.put((String) v, placeholder);
				registerImages(v);
			}
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		byte[] body = x.getRequestBody().readAllBytes();
		String path = x.getRequestURI().getPath(), type = "application/json; charset=utf-8";
		byte[] out;
		synchronized (this) {
			try {
				if (path.equals(API)) {
					Map<String, String> p = new HashMap<>();
					List<Map.Entry<String, byte[]>> parts = new ArrayList<>();
					String ct = x.getRequestHeaders().getFirst("Content-Type");
					if (ct != null && ct.startsWith("multipart/form-data"))
						multipart(body, "--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""), p, parts);
					else
						form(new String(body, StandardCharsets.UTF_8), p);
					form(x.getRequestURI().getRawQuery(), p);
					JSONObject reply;
					try {
						reply = api(p.getOrDefault("apitype", ""), p, parts);
					} catch (Exception e) {
						e.printStackTrace();
						reply = fail("参数错误");
					}
					out = reply.toString().getBytes(StandardCharsets.UTF_8);
				} else if (path.startsWith(UPLOADS) && files.containsKey(path.substring(path.lastIndexOf('/') + 1))) {
					out = files.get(path.substring(path.lastIndexOf('/') + 1));
					type = path.endsWith(".png") ? "image/png" : "image/jpeg";
				} else if (path.equals(APK)) {
					out = new byte[22]; // an empty zip
					out[0] = 'P';
					out[1] = 'K';
					out[2] = 5;
					out[3] = 6;
					type = "application/vnd.android.package-archive";
				} else if (path.startsWith(PAGES) && (out = page(path.substring(PAGES.length()))) != null) {
					type = "text/html; charset=utf-8";
				} else {
					send(x, 404, "text/plain", "not found".getBytes());
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				send(x, 500, "text/plain", String.valueOf(e).getBytes());
				return;
			}
		}
		send(x, 200, type, out);
	}

	static void send(HttpExchange x, int code, String type, byte[] out) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, out.length > 0 ? out.length : -1);
		try (OutputStream os = x.getResponseBody()) {
			os.write(out);
		}
	}

	// application/x-www-form-urlencoded
	static void form(String raw, Map<String, String> p) {
		if (raw == null)
			return;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(decode(k), decode(v));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	// text parts go to p, file parts (non-empty) to files in order
	static void multipart(byte[] body, String boundary, Map<String, String> p, List<Map.Entry<String, byte[]>> files) {
		String s = new String(body, StandardCharsets.ISO_8859_1);
		for (int i = s.indexOf(boundary), j; i >= 0 && (j = s.indexOf("\r\n" + boundary, i + boundary.length())) >= 0; i = j + 2) {
			int h = s.indexOf("\r\n\r\n", i);
			if (h < 0 || h > j)
				continue;
			String head = s.substring(i, h);
			byte[] data = s.substring(h + 4, j).getBytes(StandardCharsets.ISO_8859_1);
			Matcher m = PART_NAME.matcher(head);
			String name = m.find() ? m.group(1) : "";
			if (!FILE_NAME.matcher(head).find())
				p.put(name, new String(data, StandardCharsets.UTF_8));
			else if (data.length > 0)
				files.add(new SimpleEntry<>(name, data));
		}
	}

	JSONObject api(String t, Map<String, String> p, List<Map.Entry<String, byte[]>> parts) throws JSONException {
		String uid = p.getOrDefault("uid", "");
		JSONObject u = find(users, "uid", uid);
		switch (t) {
		case "version":
			return ok().put("code", System.getProperty("appapi.version.code", version.getString("code"))).put("url", version.getString("url"));
		case "getobanner1":
		case "getobanner2":
		case "getobanner3":
		case "getobanner4":
			return ok().put("info", banners.optJSONArray(t.substring(10)) == null ? new JSONArray() : banners.getJSONArray(t.substring(10)));
		case "homepro": {
			JSONArray info = new JSONArray();
			for (int i = 0; i < sorts.length(); i++) {
				JSONObject s = sorts.getJSONObject(i);
				JSONArray item = new JSONArray();
				for (JSONObject pr : products)
					if (onShelf(pr) && pr.getString("sid").equals(s.getString("sid")))
						item.put(card(pr));
				info.put(pick(s, "sid", "sort", "decp", "pic").put("item", item));
			}
			return ok().put("info", info);
		}
		case "recomShop":
			return ok().put("info", shops(filter(users, o -> "2".equals(o.optString("utype")) && "1".equals(o.optString("recom")))));
		case "listShop": {
			String kw = p.getOrDefault("keyword", "");
			return ok().put("info", shops(page(filter(users, o -> "2".equals(o.optString("utype")) && o.optString("name").contains(kw)), p, 10)));
		}
		case "user_login": {
			JSONObject l = find(users, "phone", p.getOrDefault("phone", ""));
			if (l == null || !l.getString("pwd").equals(p.get("pwd")))
				return fail("用户名或密码错误");
			return ok().put("info", pick(l, "uid", "utype"));
		}
		case "user_reg": {
			String phone = p.getOrDefault("phone", ""), utype = "2".equals(p.get("usertype")) ? "2" : "1";
			if (phone.length() < 7 || p.getOrDefault("pwd", "").isEmpty())
				return fail("手机号或密码无效");
			if (find(users, "phone", phone) != null)
				return fail("该手机号已注册");
			JSONArray docs = new JSONArray();
			for (Map.Entry<String, byte[]> f : parts)
				docs.put(save(f.getValue()));
			JSONObject n = new JSONObject().put("uid", nextId(users, "uid")).put("phone", phone).put("pwd", p.get("pwd")).put("utype", utype)
					.put("name", phone).put("sex", "1").put("img", "").put("tel", "").put("addr", "").put("descp", "").put("map", "")
					.put("lng", "0").put("lat", "0").put("recom", "0").put("docs", docs);
			users.add(n);
			return ok().put("info", pick(n, "uid", "utype"));
		}
		case "yphone": {
			String code = String.format("%06d", random.nextInt(1000000));
			System.out.println("appapi: SMS code for " + p.get("phone") + ": " + code);
			return ok().put("info", code);
		}
		case "pwd_edit": {
			JSONObject l = find(users, "phone", p.getOrDefault("phone", ""));
			if (l == null || p.getOrDefault("pwd", "").isEmpty())
				return fail("手机号未注册");
			l.put("pwd", p.get("pwd"));
			return ok();
		}
		case "userinfo_get":
		case "compinfo_get":
			return u == null ? fail("用户不存在") : ok().put("info", pick(u, "uid", "utype", "img", "phone", "name", "sex", "tel", "addr", "descp", "map", "lng", "lat"));
		case "userinfo_edit": {
			String sex = p.getOrDefault("sex", "");
			if (u == null || !sex.matches("[12]"))
				return fail("修改失败");
			u.put("name", p.getOrDefault("name", "")).put("sex", sex);
			return ok();
		}
		case "compinfo_edit":
			if (u == null)
				return fail("用户不存在");
			for (String k : new String[] { "name", "tel", "descp" })
				if (p.containsKey(k))
					u.put(k, p.get(k));
			if (!parts.isEmpty())
				u.put("img", save(parts.get(parts.size() - 1).getValue()));
			return ok();
		case "updatechannelid":
			u = find(users, "uid", p.getOrDefault("user_id", ""));
			if (u == null)
				return fail("0");
			u.put("channelid", p.getOrDefault("channelid", ""));
			return ok().put("msg", "1");
		case "sort": {
			JSONArray info = new JSONArray();
			for (int i = 0; i < sorts.length(); i++) {
				JSONObject s = sorts.getJSONObject(i);
				JSONArray item = new JSONArray();
				for (int j = 0; j < s.getJSONArray("item").length(); j++)
					item.put(pick(s.getJSONArray("item").getJSONObject(j), "sid", "sort"));
				info.put(pick(s, "sid", "sort").put("item", item));
			}
			return ok().put("info", info);
		}
		case "queryPro":
		case "queryProkey":
			return ok().put("info", cards(query(p, true)));
		case "queryProShopSidkey":
			return ok().put("info", cards(query(p, false)));
		case "queryProByShop":
			return ok().put("info", cards(query(p, "1".equals(p.get("status")))));
		case "queryProByID": {
			JSONObject pr = find(products, "pid", p.getOrDefault("pid", ""));
			if (pr == null)
				return fail("产品不存在");
			pr.put("hits", String.valueOf(pr.optLong("hits") + 1));
			return ok().put("info", pick(pr, "img", "decp", "name", "uid").put("0", pick(pr, "price", "img1", "img2", "img3", "img4", "img5")));
		}
		case "delpro":
		case "downpro": {
			String type = p.getOrDefault("type", "");
			List<JSONObject> hit = new ArrayList<>();
			for (String id : new LinkedHashSet<>(List.of(p.getOrDefault("pid", "").split("-"))))
				if (find(products, "pid", id) != null)
					hit.add(find(products, "pid", id));
			if (hit.isEmpty() || t.equals("downpro") && !type.matches("[12]"))
				return fail("操作失败");
			for (JSONObject pr : hit)
				if (t.equals("delpro"))
					products.remove(pr);
				else
					pr.put("status", type);
			return ok();
		}
		case "favor":
		case "travel": {
			JSONArray info = new JSONArray();
			for (String id : p.getOrDefault("list", "").split("-")) {
				JSONObject pr = find(products, "pid", id);
				if (pr != null)
					info.put(card(pr));
			}
			return ok().put("info", info);
		}
		case "addPro": {
			JSONObject s = find(list(sorts), "sid", p.getOrDefault("sid", ""));
			if (u == null || !"2".equals(u.optString("utype")) || s == null || find(list(s.getJSONArray("item")), "sid", p.getOrDefault("tsid", "")) == null
					|| p.getOrDefault("name", "").isEmpty() || !p.getOrDefault("price", "").matches("\\d+(\\.\\d+)?"))
				return fail("发布失败");
			JSONObject n = new JSONObject().put("pid", nextId(products, "pid")).put("uid", uid).put("sid", p.get("sid")).put("tsid", p.get("tsid"))
					.put("name", p.get("name")).put("price", p.get("price")).put("decp", p.getOrDefault("decp", ""));
			photos(n, parts);
			n.put("img", parts.isEmpty() ? save(placeholder) : n.getString("img1")).put("status", "1").put("recom", "0").put("hits", "0");
			products.add(n);
			return ok();
		}
		case "addFabu": {
			if (u == null)
				return fail("发布失败");
			JSONObject n = new JSONObject().put("fid", nextId(fabus, "fid")).put("uid", uid).put("name", p.getOrDefault("name", ""))
					.put("time", now()).put("decp", p.getOrDefault("decp", "")).put("tel", p.getOrDefault("tel", ""));
			photos(n, parts);
			fabus.add(n);
			return ok();
		}
		case "queryFabu": {
			List<JSONObject> l = filter(fabus, o -> uid.isEmpty() || o.optString("uid").equals(uid));
			l.sort(Comparator.comparingLong(o -> -o.optLong("fid")));
			JSONArray info = new JSONArray();
			for (JSONObject f : page(l, p, 15))
				info.put(pick(f, "fid", "uid", "name", "time", "decp", "tel", "img1", "img2", "img3", "img4", "img5"));
			return ok().put("info", info);
		}
		case "delFabu":
			fabus.removeIf(o -> o.optString("fid").equals(p.get("fid")));
			return ok();
		case "addSug":
			sugs.add(new JSONObject().put("uid", uid).put("name", p.getOrDefault("name", "")).put("email", p.getOrDefault("email", p.getOrDefault("mail", "")))
					.put("decp", p.getOrDefault("decp", "")).put("tel", p.getOrDefault("tel", "")).put("time", now()));
			return ok();
		case "reqJoin":
			joins.add(new JSONObject().put("uid", uid).put("province", p.getOrDefault("province", "")).put("city", p.getOrDefault("city", ""))
					.put("area", p.getOrDefault("area", "")).put("decp", p.getOrDefault("decp", "")).put("time", now()));
			return ok();
		case "newslist": {
			List<JSONObject> l = filter(news, o -> o.optString("type").equals(p.get("type")));
			l.sort(Comparator.comparingLong(o -> -o.optLong("nid")));
			JSONArray info = new JSONArray();
			for (JSONObject n : page(l, p, 15))
				info.put(pick(n, "nid", "name", "time"));
			return ok().put("info", info);
		}
		default:
			return fail("未知的apitype");
		}
	}

	// products by uid/sid/tsid/keyword/recom=2, most popular first if order=2, else newest first
	List<JSONObject> query(Map<String, String> p, boolean onShelfOnly) {
		String[] keys = { "uid", "sid", "tsid" };
		List<JSONObject> l = filter(products, o -> {
			for (String k : keys)
				if (!p.getOrDefault(k, "").isEmpty() && !p.get(k).equals(o.optString(k)))
					return false;
			return (!onShelfOnly || onShelf(o)) && o.optString("name").contains(p.getOrDefault("keyword", ""))
					&& (!"2".equals(p.get("recom")) || "1".equals(o.optString("recom")));
		});
		l.sort(Comparator.comparingLong(o -> -("2".equals(p.get("order")) ? o.optLong("hits") : o.optLong("pid"))));
		return page(l, p, 10);
	}

	static boolean onShelf(JSONObject pr) {
		return "1".equals(pr.optString("status"));
	}

	JSONArray cards(List<JSONObject> l) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject pr : l)
			a.put(card(pr));
		return a;
	}

	static JSONObject card(JSONObject pr) throws JSONException {
		return pick(pr, "pid", "name", "img", "uid", "price", "status").put("decp", pr.optString("decp").replaceAll("<[^>]*>", ""));
	}

	static JSONArray shops(List<JSONObject> l) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject o : l)
			a.put(pick(o, "uid", "name").put("prof", o.optString("img")).put("decp", o.optString("descp")));
		return a;
	}

	// the uploaded photos as img1..img5, packed
	void photos(JSONObject n, List<Map.Entry<String, byte[]>> parts) throws JSONException {
		for (int i = 0; i < 5; i++)
			n.put("img" + (i + 1), i < parts.size() ? save(parts.get(i).getValue()) : "");
	}

	String save(byte[] data) {
		String name = "up" + System.currentTimeMillis() + "_" + ++uploads + (data == placeholder ? ".png" : ".jpg");
		files.put(name, data);
		return name;
	}

	byte[] page(String rest) throws JSONException {
		JSONObject o = pages.optJSONObject(rest);
		String title, body;
		if (o != null) {
			title = o.getString("name");
			body = o.getString("body");
		} else if (rest.startsWith("News/newsdet/id/") && (o = find(news, "nid", rest.substring(16))) != null) {
			title = o.getString("name");
			body = "<p>" + o.getString("time") + "</p>" + o.getString("body");
		} else if (rest.startsWith("User/cominfo2/uid/") && (o = find(users, "uid", rest.substring(18))) != null) {
			title = esc(o.optString("name"));
			body = "<p>" + esc(o.optString("descp")) + "</p><p>地址：" + esc(o.optString("addr")) + "</p><p>电话：" + esc(o.optString("tel")) + "</p>";
		} else
			return null;
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + title
				+ "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static JSONObject ok() throws JSONException {
		return new JSONObject().put("flag", "1").put("msg", "ok");
	}

	static JSONObject fail(String msg) throws JSONException {
		return new JSONObject().put("flag", "0").put("msg", msg);
	}

	static JSONObject pick(JSONObject o, String... keys) throws JSONException {
		JSONObject r = new JSONObject();
		for (String k : keys)
			r.put(k, o.optString(k));
		return r;
	}

	static JSONObject find(List<JSONObject> l, String key, String value) {
		for (JSONObject o : l)
			if (o.optString(key).equals(value))
				return o;
		return null;
	}

	static List<JSONObject> list(JSONArray a) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	static List<JSONObject> filter(List<JSONObject> l, Predicate<JSONObject> keep) {
		List<JSONObject> r = new ArrayList<>();
		for (JSONObject o : l)
			if (keep.test(o))
				r.add(o);
		return r;
	}

	// paging: start is the 0-based page index
	static List<JSONObject> page(List<JSONObject> l, Map<String, String> p, int defaultSize) {
		int size = num(p.get("pagesize"), defaultSize), from = num(p.get("start"), 0) * size;
		return size <= 0 || from < 0 || from >= l.size() ? new ArrayList<>() : l.subList(from, Math.min(l.size(), from + size));
	}

	static int num(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}

	static String nextId(List<JSONObject> l, String key) {
		long max = 0;
		for (JSONObject o : l)
			max = Math.max(max, o.optLong(key));
		return String.valueOf(max + 1);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}
}
