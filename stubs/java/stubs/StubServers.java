/*
 * Stand-in servers for the tests and the launcher, in place of the servers that the app reaches:
 * the MV content server (lists, channels, rankings, singers, search, favourites, version check,
 * usage-log upload, pictures, the update package) on port 80, built from stubs/catalog.json, and the
 * Weibo API (login, account, posting, following) over https on port 443, from stubs/weibo.json.
 * They bind to the addresses that the hosts file (jdk.net.hosts.file, by default stubs/hosts) gives
 * the names in it. The https key comes from the javax.net.ssl.trustStore key store.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServers {
	/** 列表每页条数 */
	private static final int PAGE_SIZE = 3;
	private static final String DIR = System.getProperty("stubs.dir", "stubs");
	private static final String JSON_TYPE = "application/json; charset=UTF-8";
	private static final Pattern MUSIC = Pattern.compile("/api/music(?:/ar_(cn|eu|jk|other))?(?:/ty_([MFG]))?/?");
	private static final Pattern SINGER = Pattern.compile("/api/singer/sid_([^/]*)");
	private static final Object HERE = new Object();

	private static boolean started;
	private static JSONObject catalog;
	private static Map<String, JSONObject> singers = new LinkedHashMap<String, JSONObject>();
	private static Map<String, JSONObject> mvs = new LinkedHashMap<String, JSONObject>();
	private static Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
	private static Set<String> pictures = new HashSet<String>();
	private static byte[] picture;
	private static byte[] updatePackage;
	private static JSONObject version;

	// 测试之间由reset清空的状态
	private static Map<String, String> tokens = new HashMap<String, String>();
	private static Map<String, List<JSONObject>> favs = new HashMap<String, List<JSONObject>>();
	private static long favId = 1;
	private static Set<String> posts = new HashSet<String>();
	private static Set<String> follows = new HashSet<String>();
	private static List<Map<String, String>> logs = new ArrayList<Map<String, String>>();
	private static Map<String, Integer> hits = new HashMap<String, Integer>();
	private static int logCode;

	private static class Reply {
		int code;
		String type;
		byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	/**
	 * Starts both servers once per JVM; later calls do nothing.
	 */
	public static void start() {
		if (delegate("start") != HERE) {
			return;
		}
		synchronized (StubServers.class) {
			if (started) {
				return;
			}
			try {
				load();
				Set<InetAddress> addresses = new LinkedHashSet<InetAddress>();
				for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file", DIR + "/hosts")))) {
					String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
					for (int i = 1; i < fields.length; i++) {
						if (!fields[i].equals("localhost")) {
							addresses.add(InetAddress.getByName(fields[i]));
						}
					}
				}
				Executor pool = Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stub-server");
					t.setDaemon(true);
					return t;
				});
				for (InetAddress address : addresses) {
					HttpServer server = HttpServer.create(new InetSocketAddress(address, 80), 0);
					server.createContext("/", ex -> serve(ex, false));
					server.setExecutor(pool);
					server.start();
				}
				HttpsServer weibo = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.weibo.com"), 443), 0);
				weibo.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
				weibo.createContext("/", ex -> serve(ex, true));
				weibo.setExecutor(pool);
				weibo.start();
				started = true;
			} catch (Exception e) {
				throw new IllegalStateException("stand-in servers could not start", e);
			}
		}
	}

	/**
	 * Clears favourites, tokens, posts, follows, log uploads and request counts, and serves the
	 * catalog's version and accepts log uploads again.
	 */
	public static void reset() {
		if (delegate("reset") != HERE) {
			return;
		}
		synchronized (StubServers.class) {
			tokens.clear();
			favs.clear();
			favId = 1;
			posts.clear();
			follows.clear();
			logs.clear();
			hits.clear();
			version = null;
			logCode = 0;
		}
	}

	/**
	 * Changes the version check's answer until reset; a null keeps the catalog's value.
	 */
	public static void setVersion(String versionName, int isForce, String url) {
		if (delegate("setVersion", versionName, isForce, url) != HERE) {
			return;
		}
		synchronized (StubServers.class) {
			try {
				version = new JSONObject(catalog.getJSONObject("version").toString()).put("isForce", isForce);
				if (versionName != null) {
					version.put("version", versionName);
				}
				if (url != null) {
					version.put("url", url);
				}
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * The status code that the usage-log upload answers until reset; only 0 keeps the log.
	 */
	public static void setLogUploadCode(int code) {
		if (delegate("setLogUploadCode", code) != HERE) {
			return;
		}
		synchronized (StubServers.class) {
			logCode = code;
		}
	}

	/**
	 * An access token for the uid, as the Weibo login gives it.
	 */
	public static String issueToken(String uid) {
		Object other = delegate("issueToken", uid);
		if (other != HERE) {
			return (String) other;
		}
		synchronized (StubServers.class) {
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, uid);
			return token;
		}
	}

	/**
	 * The usage-log uploads since reset, oldest first: their parameters (app_key, file_name, log).
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> logUploads() {
		Object other = delegate("logUploads");
		if (other != HERE) {
			return (List<Map<String, String>>) other;
		}
		synchronized (StubServers.class) {
			return new ArrayList<Map<String, String>>(logs);
		}
	}

	/**
	 * How many requests for the path (without query, any host) came since reset.
	 */
	public static int hits(String path) {
		Object other = delegate("hits", path);
		if (other != HERE) {
			return (Integer) other;
		}
		synchronized (StubServers.class) {
			return hits.containsKey(path) ? hits.get(path) : 0;
		}
	}

	/**
	 * Robolectric loads this class anew in each of its sandboxes; every copy hands its calls to the
	 * one of the system class loader, so that one set of servers and state serves them all.
	 * HERE means this copy is that one.
	 */
	private static Object delegate(String name, Object... args) {
		try {
			Class<?> home = Class.forName(StubServers.class.getName(), true, ClassLoader.getSystemClassLoader());
			if (home == StubServers.class) {
				return HERE;
			}
			for (Method method : home.getMethods()) {
				if (method.getName().equals(name)) {
					return method.invoke(null, args);
				}
			}
			throw new IllegalStateException(name);
		} catch (ClassNotFoundException e) {
			return HERE;
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void load() throws Exception {
		catalog = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR, "catalog.json")), StandardCharsets.UTF_8));
		JSONArray singerArray = catalog.getJSONArray("singers");
		for (int i = 0; i < singerArray.length(); i++) {
			JSONObject singer = singerArray.getJSONObject(i);
			singers.put(singer.getString("id"), singer);
			pictures.add(path(singer.getString("picture")));
			JSONArray mvArray = singer.getJSONArray("mvs");
			for (int j = 0; j < mvArray.length(); j++) {
				JSONObject mv = mvArray.getJSONObject(j).put("star_id", singer.getString("id"));
				mvs.put(mv.getString("id"), mv);
				// ShareActivity把_1.jpg换成_2.jpg
				pictures.add(path(mv.getString("pic")));
				pictures.add(path(mv.getString("pic").replace("_1.jpg", "_2.jpg")));
			}
		}
		JSONArray accountArray = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR, "weibo.json")), StandardCharsets.UTF_8)).getJSONArray("accounts");
		for (int i = 0; i < accountArray.length(); i++) {
			JSONObject account = accountArray.getJSONObject(i);
			accounts.put(account.getString("uid"), account);
			if (!account.getString("avatar").equals("")) {
				pictures.add(path(account.getString("avatar")));
			}
		}
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 120; y++) {
			for (int x = 0; x < 160; x++) {
				image.setRGB(x, y, (x * 255 / 160) << 16 | (y * 255 / 120) << 8 | 0x90);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		picture = out.toByteArray();
		updatePackage = Files.readAllBytes(Paths.get(DIR, "update.apk"));
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore store = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(store, password);
		// Robolectric puts Conscrypt first, after which the JDK's TLS classes cannot start: the first
		// provider serves, and an engine made now sets it up before the provider order changes
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		context.createSSLEngine();
		return context;
	}

	private static void serve(HttpExchange ex, boolean weiboApi) {
		try {
			String path = ex.getRequestURI().getPath();
			// 搜索词和榜单名按GBK编码
			Map<String, String> params = new HashMap<String, String>();
			parse(ex.getRequestURI().getRawQuery(), weiboApi ? StandardCharsets.UTF_8 : Charset.forName("GBK"), params);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Charset bodyCharset = type != null && type.contains("charset=")
					? Charset.forName(type.substring(type.indexOf("charset=") + 8).split(";")[0].trim()) : StandardCharsets.UTF_8;
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), bodyCharset, params);
			Reply reply;
			synchronized (StubServers.class) {
				hits.merge(path, 1, Integer::sum);
				reply = weiboApi ? weibo(path, params) : content(path, params);
			}
			ex.getResponseHeaders().set("Content-Type", reply.type);
			ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
			ex.getResponseBody().write(reply.body);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static void parse(String text, Charset charset, Map<String, String> params) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				params.put(URLDecoder.decode(pair.substring(0, i), charset), URLDecoder.decode(pair.substring(i + 1), charset));
			}
		}
	}

	/**
	 * MV内容服务器
	 */
	private static Reply content(String path, Map<String, String> params) throws JSONException {
		switch (path) {
			case "/533/2012/0301/3.json":
				return json(new JSONObject().put("data", picks(catalog.getJSONArray("recommend"))));
			case "/533/2012/0301/2.json":
				return json(new JSONObject().put("result", picks(catalog.getJSONArray("focus"))));
			case "/533/2012/0302/4.json": {
				JSONObject hot = catalog.getJSONObject("hot");
				JSONObject answer = new JSONObject();
				for (Iterator<String> it = hot.keys(); it.hasNext();) {
					String key = it.next();
					answer.put(key, picks(hot.getJSONArray(key)));
				}
				return json(answer);
			}
			case "/api/music/get_rank": {
				JSONArray ids = catalog.getJSONObject("rank").optJSONArray(String.valueOf(params.get("title")));
				if (ids == null) {
					return status(1, "没有这个榜单", null);
				}
				JSONArray rank = new JSONArray();
				for (int i = 0; i < ids.length(); i++) {
					rank.put(row(mvs.get(ids.getString(i))));
				}
				return status(0, "", new JSONObject().put("rank", rank));
			}
			case "/api/star":
			case "/api/star/": {
				String key = params.containsKey("quick_s") ? params.get("quick_s") : "";
				List<JSONObject> found = new ArrayList<JSONObject>();
				for (JSONObject singer : singers.values()) {
					if (singer.getString("name").contains(key)) {
						found.add(star(singer));
					}
				}
				return status(0, "", page(found, params));
			}
			case "/js/5/20120406/24.json":
				return json(version != null ? version : catalog.getJSONObject("version"));
			case "/load/subscribe.php":
				return favourites(params);
			case "/general/upload_mobile_log":
				if (logCode == 0) {
					logs.add(params);
				}
				// 客户端只读第一行
				return json(new JSONObject().put("result", new JSONObject().put("status", new JSONObject().put("code", logCode))));
		}
		Matcher m = MUSIC.matcher(path);
		if (m.matches()) {
			String key = params.get("quick_s");
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject mv : mvs.values()) {
				JSONObject singer = singers.get(mv.getString("star_id"));
				if ((m.group(1) == null || m.group(1).equals(singer.getString("area")))
						&& (m.group(2) == null || m.group(2).equals(singer.getString("gender")))
						&& (key == null || mv.getString("title").contains(key) || singer.getString("name").contains(key))) {
					found.add(row(mv));
				}
			}
			return status(0, "", page(found, params));
		}
		m = SINGER.matcher(path);
		if (m.matches()) {
			JSONObject singer = singers.get(m.group(1));
			if (singer == null) {
				return status(1, "没有这个歌手", null);
			}
			List<JSONObject> list = new ArrayList<JSONObject>();
			JSONArray mvArray = singer.getJSONArray("mvs");
			for (int i = 0; i < mvArray.length(); i++) {
				list.add(row(mvArray.getJSONObject(i)));
			}
			JSONObject data = page(list, params).put("starInfo", star(singer));
			if (!singer.getString("weibo").equals("")) {
				data.put("weiboInfo", new JSONObject().put("uid", singer.getString("weibo"))
						.put("img_url", singer.getString("picture")).put("verified", "1"));
			}
			return status(0, "", data);
		}
		if (pictures.contains(path)) {
			return new Reply(200, "image/jpeg", picture);
		}
		if (path.equals(path(catalog.getJSONObject("version").getString("url")))) {
			return new Reply(200, "application/vnd.android.package-archive", updatePackage);
		}
		return new Reply(404, "text/plain", "not found".getBytes());
	}

	/**
	 * 收藏：按uid保存，access_token须为微博登录所发
	 */
	private static Reply favourites(Map<String, String> params) throws JSONException {
		String uid = params.get("uid");
		String token = params.get("access_token");
		String action = params.get("a");
		if (uid == null || uid.equals("") || token == null || token.equals("")) {
			return status(2, "请先登录微博", null);
		}
		if (!uid.equals(tokens.get(token))) {
			return status(3, "登录已过期，请重新登录", null);
		}
		if (!favs.containsKey(uid)) {
			favs.put(uid, new ArrayList<JSONObject>());
		}
		List<JSONObject> list = favs.get(uid);
		if ("add".equals(action)) {
			String content = params.get("content");
			if (content == null || content.equals("")) {
				return status(1, "收藏内容为空", null);
			}
			for (JSONObject fav : list) {
				if (fav.getString("content").equals(content)) {
					return status(106, "已收藏", new JSONArray().put(fav));
				}
			}
			JSONObject fav = new JSONObject().put("id", favId++).put("uid", uid)
					.put("type", params.containsKey("type") ? params.get("type") : "musicvideo").put("default", "0")
					.put("add_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()))
					.put("content", content);
			list.add(0, fav);
			return status(0, "", new JSONArray().put(fav));
		} else if ("cancel".equals(action)) {
			for (JSONObject fav : list) {
				if (String.valueOf(fav.getLong("id")).equals(params.get("id"))) {
					list.remove(fav);
					return status(0, "", new JSONArray().put(fav));
				}
			}
			return status(4, "收藏不存在", null);
		} else if ("show".equals(action)) {
			return status(0, "", page(list, params));
		}
		return status(1, "参数错误", null);
	}

	/**
	 * 微博API
	 */
	private static Reply weibo(String path, Map<String, String> params) throws JSONException {
		if (path.equals("/oauth2/access_token")) {
			for (JSONObject account : accounts.values()) {
				if (account.getString("name").equals(params.get("username"))) {
					if (!account.getString("password").equals(params.get("password"))) {
						return weiboError(21325, "invalid_grant", "password is incorrect");
					}
					return json(new JSONObject().put("access_token", issueToken(account.getString("uid")))
							.put("expires_in", 157679999L).put("remind_in", 157679999L).put("uid", account.getString("uid")));
				}
			}
			return weiboError(21302, "invalid_grant", "username or password error");
		}
		String uid = tokens.get(params.get("access_token"));
		if (uid == null) {
			return weiboError(21332, "invalid_access_token", "access token is not valid");
		}
		switch (path) {
			case "/2/users/show.json":
			case "/2/friendships/create.json": {
				JSONObject account = accounts.get(params.get("uid"));
				if (account == null || !account.optBoolean("weibo", true)) {
					return weiboError(20003, "User does not exists!", "user does not exist");
				}
				if (path.contains("friendships") && !follows.add(uid + ">" + account.getString("uid"))) {
					return weiboError(20506, "already followed", "already followed");
				}
				return json(new JSONObject().put("id", Long.parseLong(account.getString("uid"))).put("idstr", account.getString("uid"))
						.put("name", account.getString("screen_name")).put("screen_name", account.getString("screen_name"))
						.put("description", account.getString("description")).put("profile_image_url", account.getString("avatar")));
			}
			case "/2/statuses/upload_url_text.json": {
				String text = params.containsKey("status") ? params.get("status") : "";
				if (!posts.add(uid + "\n" + text)) {
					return weiboError(20019, "repeat content!", "repeat content");
				}
				return json(new JSONObject().put("id", 3500000000000000L + posts.size()).put("text", text).put("original_pic", params.get("url"))
						.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(System.currentTimeMillis())));
			}
		}
		return weiboError(10014, "not found", path);
	}

	/**
	 * 推荐、焦点图、热门频道里的MV
	 */
	private static JSONArray picks(JSONArray ids) throws JSONException {
		JSONArray array = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			JSONObject mv = mvs.get(ids.getString(i));
			array.put(new JSONObject().put("id", mv.getString("id")).put("title", mv.getString("title"))
					.put("singer_name", singers.get(mv.getString("star_id")).getString("name")).put("star_id", mv.getString("star_id"))
					.put("time_length", String.valueOf(mv.getLong("time"))).put("pic", mv.getString("pic"))
					.put("play_link", mv.getString("play")).put("ipad_url", mv.getString("ipad")));
		}
		return array;
	}

	/**
	 * 频道、搜索、排行、歌手页里的MV
	 */
	private static JSONObject row(JSONObject mv) throws JSONException {
		return new JSONObject().put("id", mv.getString("id")).put("music_title", mv.getString("title"))
				.put("name", singers.get(mv.getString("star_id")).getString("name")).put("star_id", mv.getString("star_id"))
				.put("time_length", String.valueOf(mv.getLong("time"))).put("imagelink", mv.getString("pic"))
				.put("playlink", mv.getString("play")).put("ipad_url", mv.getString("ipad"));
	}

	private static JSONObject star(JSONObject singer) throws JSONException {
		String uid = singer.getString("weibo");
		return new JSONObject().put("id", singer.getString("id")).put("name", singer.getString("name"))
				.put("area", singer.getString("area")).put("gender", singer.getString("gender"))
				.put("picture", singer.getString("picture")).put("picture_full_path", singer.getString("picture"))
				.put("sina_uid", uid).put("sina_uid_verify", uid.equals("") ? "0" : "1")
				.put("video_count", String.valueOf(singer.getJSONArray("mvs").length()));
	}

	private static JSONObject page(List<JSONObject> items, Map<String, String> params) throws JSONException {
		int page = 1;
		try {
			page = Math.max(1, Integer.parseInt(params.get("page")));
		} catch (NumberFormatException e) {
		}
		int totalPage = Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		JSONArray data = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(items.size(), page * PAGE_SIZE); i++) {
			data.put(items.get(i));
		}
		return new JSONObject().put("pageStr", new JSONObject().put("page", page).put("pageSize", PAGE_SIZE)
				.put("totalPage", totalPage).put("lastPage", totalPage)).put("data", data);
	}

	private static Reply status(int code, String msg, Object data) throws JSONException {
		return json(new JSONObject().put("result", new JSONObject()
				.put("status", new JSONObject().put("code", code).put("msg", msg)).put("data", data)));
	}

	private static Reply weiboError(int code, String error, String description) throws JSONException {
		Reply reply = json(new JSONObject().put("error", error).put("error_code", code).put("error_description", description));
		reply.code = 400;
		return reply;
	}

	private static Reply json(JSONObject object) {
		return new Reply(200, JSON_TYPE, object.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String path(String url) {
		return URI.create(url).getPath();
	}
}
