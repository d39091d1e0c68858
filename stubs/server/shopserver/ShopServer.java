package shopserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the shop's server (https://app.shop.example) and for the WeChat sign-in API
 * (https://api.weixin.qq.com/sns/...): every endpoint of ../shared/api.md, answered for real from an
 * in-memory store seeded from stubs/server/shop.json. The user is known by the session cookie
 * MTSESSION. Pictures it hands out are URLs on its own origin; /img/... is one placeholder PNG and
 * /upload/... the files uploaded to it. The shop and member web pages /home/mobile/... are small
 * HTML pages built from the store. JDK HttpServer and Gson only, so it runs inside the
 * Robolectric tests (start(0)) and alone (main). Requests are handled one at a time, on the
 * server's dispatcher thread, so the per-request fields below need no locking.
 */
public class ShopServer {

	/** Everything the server knows; tests may read or change it. */
	public static class Store {
		public List<JsonObject> users = new ArrayList<>(), categories = new ArrayList<>(), shops = new ArrayList<>(),
			goods = new ArrayList<>(), ads = new ArrayList<>(), coupons = new ArrayList<>(), types = new ArrayList<>(),
			areas = new ArrayList<>(), addresses = new ArrayList<>(), comments = new ArrayList<>(),
			cart = new ArrayList<>(), checkouts = new ArrayList<>(), orders = new ArrayList<>(),
			payments = new ArrayList<>(), favs = new ArrayList<>(), weiquans = new ArrayList<>();
		public JsonObject version, startbg, share;
		public Map<String, JsonObject> sessions = new HashMap<>();
		public Map<String, byte[]> uploads = new HashMap<>();
		public int nextId = 1000;
	}

	record Part(String filename, byte[] data) {}

	static final byte[] PNG = Base64.getDecoder().decode(
		"iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mM4c+0uVsQwtCQAZyqfwUhfsN0AAAAASUVORK5CYII=");
	static final String COOKIE = "MTSESSION";
	/** Endpoints that need no signed-in user; every other one answers "请先登录" to a guest. */
	static final Set<String> PUBLIC = Set.of("login", "check_userinfo_exit", "register", "qq_login", "reset_pwd",
		"get_area", "set_cityid", "set_lat_lng", "version", "get_startbg", "share_info", "get_ad_lists",
		"get_goods_cate", "get_shop_goods", "get_goods", "get_goods_detail", "get_goods_pos", "get_goods_like",
		"get_qiangxian_goods", "get_dingzhi_goods", "get_eva_list", "get_car_nums");
	/** Endpoints whose data the app reads as a list even on failure (api.md §0.5). */
	static final Set<String> LISTS = Set.of("get_member_fav", "get_user_eva_list", "get_car", "get_zengpin_goods",
		"get_my_discount", "get_member_order_list", "get_member_hoard_order_list", "get_consignee", "get_zp_order",
		"get_dingzhi_order", "get_eva_list");

	public final Store store;
	private final HttpServer http;

	// The request being served.
	private String name, origin, sid;
	private boolean newCookie;
	private JsonObject session, user;
	private Map<String, String> p;
	private Map<String, Part> files;

	ShopServer(int port, String seedPath) throws IOException {
		JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)), UTF_8)).getAsJsonObject();
		JsonElement seedOrders = seed.remove("seed_orders");
		store = new Gson().fromJson(seed, Store.class);
		long now = System.currentTimeMillis() / 1000;
		for (JsonObject g : store.goods)
			if (g.has("endhours")) {
				g.addProperty("endtime", now + g.get("endhours").getAsLong() * 3600);
				g.addProperty("endday", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(g.get("endtime").getAsLong() * 1000)));
			}
		// Seed orders: {userid, status, buy_type, lines:[[goods_id, nums]...]}, built as the app's own would be.
		for (JsonElement e : seedOrders == null ? new JsonArray() : seedOrders.getAsJsonArray()) {
			JsonObject so = e.getAsJsonObject();
			user = find(store.users, "userid", s(so, "userid"));
			String bt = s(so, "buy_type");
			JsonArray lines = new JsonArray();
			for (JsonElement l : so.getAsJsonArray("lines")) {
				JsonObject g = find(store.goods, "goods_id", l.getAsJsonArray().get(0).getAsString());
				lines.add(orderLine(g, bt, l.getAsJsonArray().get(1).getAsInt(), d(s(g, "price" + bt)), null));
			}
			JsonObject sh = shop(find(store.goods, "goods_id", s(lines.get(0).getAsJsonObject(), "goods_id")));
			JsonObject o = newOrder("normal", sh, bt, lines, bt.equals("1") ? ships(sh).get(0) : null, defaultAddress());
			int st = so.get("status").getAsInt();
			if (st >= 1) paid(o, "余额支付");
			if (st >= 2) {
				o.addProperty("shipno", "SF" + s(o, "orderid") + "0001");
				o.addProperty("shiptime", now());
				o.addProperty("shipdesc", "商品已由" + s(o, "shiptype") + "发出");
			}
			o.addProperty("status", st);
		}
		user = null;
		// The server listens with plain HTTP on the loopback address only, while the real shop and
		// WeChat hosts named above are reached over HTTPS.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.start();
	}

	/** Starts on 127.0.0.1 (port 0 = a free one) with the seed file stubs/server/shop.json. */
	public static ShopServer start(int port) throws IOException {
		return new ShopServer(port, "stubs/server/shop.json");
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String origin() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
	}

	/** Arguments: [port, default 8080] [seed file, default stubs/server/shop.json]. */
	public static void main(String[] args) throws IOException {
		ShopServer s = new ShopServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
			args.length > 1 ? args[1] : "stubs/server/shop.json");
		System.out.println(s.origin());
	}

	// ---- transport

	private void serve(HttpExchange ex) throws IOException {
		newCookie = false;
		String path = ex.getRequestURI().getPath();
		try {
			origin = "http://" + ex.getRequestHeaders().getFirst("Host");
			if (path.startsWith("/img/") || path.startsWith("/upload/")) {
				byte[] b = path.startsWith("/img/") ? PNG : store.uploads.get(path);
				send(ex, b == null ? 404 : 200, b == null ? new byte[0] : b, b == PNG || path.endsWith(".png") ? "image/png" : "image/jpeg");
				return;
			}
			readParams(ex);
			JsonObject reply;
			if (path.startsWith("/sns/"))
				reply = wechat(path);
			else if (path.startsWith("/api/mantun/") || path.equals("/weixinpay/example/native.php")) {
				session(ex);
				name = path.substring(path.lastIndexOf('/') + 1);
				reply = !PUBLIC.contains(name) && user == null ? fail("请先登录") : api();
			} else {
				String html = null;
				if (path.startsWith("/home/mobile/")) {
					session(ex);
					html = page(path.substring(13));
				}
				if (html == null)
					send(ex, 404, "{\"code\":0,\"msg\":\"页面不存在\"}".getBytes(UTF_8), "application/json; charset=utf-8");
				else
					send(ex, 200, html.getBytes(UTF_8), "text/html; charset=utf-8");
				return;
			}
			send(ex, 200, reply.toString().getBytes(UTF_8), "application/json; charset=utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "{\"code\":0,\"msg\":\"服务器错误\"}".getBytes(UTF_8), "application/json; charset=utf-8");
		}
	}

	private void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (newCookie)
			ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Params from the query and the body (url-encoded or multipart); a valueless param reads as "". */
	private void readParams(HttpExchange ex) throws IOException {
		p = new HashMap<>();
		files = new HashMap<>();
		form(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (!type.startsWith("multipart/form-data")) {
			form(new String(body, UTF_8));
			return;
		}
		String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n");
			String head = h < 0 ? "" : part.substring(0, h), field = attr(head, "name"), file = attr(head, "filename");
			if (field == null)
				continue;
			String val = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			if (file != null && !file.isEmpty())
				files.put(field, new Part(file, val.getBytes(ISO_8859_1)));
			else
				p.put(field, new String(val.getBytes(ISO_8859_1), UTF_8).trim());
		}
	}

	private static String attr(String head, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private void form(String q) {
		if (q != null)
			for (String kv : q.split("&")) {
				int e = kv.indexOf('=');
				if (!kv.isEmpty())
					p.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF_8), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF_8).trim());
			}
	}

	/** Finds the session of the MTSESSION cookie, or opens an anonymous one (sent back as a cookie). */
	private void session(HttpExchange ex) {
		sid = null;
		for (String c : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String kv : c.split(";"))
				if (kv.trim().startsWith(COOKIE + "="))
					sid = kv.trim().substring(COOKIE.length() + 1);
		session = sid == null ? null : store.sessions.get(sid);
		if (session == null) {
			// the id of an expired session is taken on afresh, so requests sent side by side share it
			if (sid == null) {
				sid = UUID.randomUUID().toString().replace("-", "");
				newCookie = true;
			}
			store.sessions.put(sid, session = new JsonObject());
		}
		user = find(store.users, "userid", s(session, "userid"));
	}

	private String p(String key) {
		return p.getOrDefault(key, "");
	}

	// ---- helpers

	static String s(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static int n(String v) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static double d(String v) {
		try {
			return Double.parseDouble(v.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static String money(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	static JsonObject find(List<JsonObject> list, String key, String value) {
		return list.stream().filter(o -> s(o, key).equals(value)).findFirst().orElse(null);
	}

	static JsonArray arr(Stream<? extends JsonElement> items) {
		JsonArray a = new JsonArray();
		items.forEach(a::add);
		return a;
	}

	static List<JsonObject> list(JsonArray a) {
		List<JsonObject> l = new ArrayList<>();
		a.forEach(e -> l.add(e.getAsJsonObject()));
		return l;
	}

	private JsonObject reply(int code, String msg, JsonElement data) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		o.addProperty("msg", msg);
		o.add("data", data == null ? JsonNull.INSTANCE : data);
		return o;
	}

	private JsonObject ok(String msg, JsonElement data) {
		return reply(1, msg, data);
	}

	/** A refusal, with the data the app dereferences regardless (api.md §0.5). */
	private JsonObject fail(String msg) {
		JsonElement safe = JsonNull.INSTANCE;
		if (LISTS.contains(name))
			safe = new JsonArray();
		else if (name.equals("get_default_consignee"))
			safe = address(null);
		else if (Set.of("add_real_order", "order_pick_up", "chongzhi").contains(name))
			safe = JsonParser.parseString("{\"orderid\":\"\",\"ordersn\":\"\"}");
		else if (name.equals("get_hoard_order_details"))
			safe = JsonParser.parseString("{\"orderid\":\"\",\"shopname\":\"\",\"goods_list\":[],\"shop_ship\":[]}");
		else if (name.equals("native.php"))
			safe = JsonParser.parseString("{\"prepay_id\":\"\"}");
		return reply(0, msg, safe);
	}

	private String url(String path) {
		return path.startsWith("/") ? origin + path : path;
	}

	/** A copy of the given fields ("" when absent); paths of this server become URLs. */
	private JsonObject pick(JsonObject src, String... keys) {
		JsonObject o = new JsonObject();
		for (String k : keys) {
			JsonElement e = src == null ? null : src.get(k);
			if (e == null || e.isJsonNull())
				o.addProperty(k, "");
			else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString())
				o.addProperty(k, url(e.getAsString()));
			else
				o.add(k, e.deepCopy());
		}
		return o;
	}

	/** The items after the one whose key is lastid ("" or "0" = from the start). */
	static List<JsonObject> after(List<JsonObject> list, String key, String lastid, int size) {
		int from = 0;
		if (!lastid.isEmpty() && !lastid.equals("0")) {
			from = list.size();
			for (int k = 0; k < list.size(); k++)
				if (s(list.get(k), key).equals(lastid))
					from = k + 1;
		}
		return list.subList(Math.min(from, list.size()), Math.min(from + size, list.size()));
	}

	private boolean isMine(JsonObject o) {
		return user != null && s(o, "userid").equals(s(user, "userid"));
	}

	private List<JsonObject> mine(List<JsonObject> list) {
		return list.stream().filter(this::isMine).collect(Collectors.toList());
	}

	private JsonObject mine(List<JsonObject> list, String key, String value) {
		return list.stream().filter(o -> isMine(o) && s(o, key).equals(value)).findFirst().orElse(null);
	}

	private void login(JsonObject u) {
		session.addProperty("userid", s(u, "userid"));
		newCookie = true;
		user = u;
	}

	private JsonObject userOut(JsonObject u) {
		JsonObject o = pick(u, u.keySet().toArray(new String[0]));
		for (String k : List.of("password", "paypwd", "qqkey", "logintype", "uuid"))
			o.remove(k);
		return o;
	}

	private JsonObject newUser(String username, String phone, String nickname, String avatar) {
		JsonObject u = new JsonObject();
		u.addProperty("userid", ++store.nextId);
		u.addProperty("username", username);
		u.addProperty("phone", phone);
		u.addProperty("nickname", nickname);
		u.addProperty("showname", nickname);
		u.addProperty("avatar", avatar.isEmpty() ? "/img/avatar.png" : avatar);
		u.addProperty("amount", "0.00");
		u.addProperty("point", "0");
		u.addProperty("login_first", 1);
		u.addProperty("regdate", now());
		store.users.add(u);
		return u;
	}

	private JsonObject goods(JsonObject line) {
		return find(store.goods, "goods_id", s(line, "goods_id"));
	}

	private JsonObject shop(JsonObject goods) {
		return find(store.shops, "shopid", s(goods, "shopid"));
	}

	static List<JsonObject> ships(JsonObject shop) {
		return list(shop.getAsJsonArray("ships"));
	}

	private Stream<JsonObject> normalGoods() {
		return store.goods.stream().filter(g -> !g.has("dingzhi") && !g.has("zp"));
	}

	/** A category with its children; 1 (the app's own "全部产品") means all. */
	private Set<String> cats(String catid) {
		return store.categories.stream().filter(c -> catid.equals("1") || s(c, "catid").equals(catid) || s(c, "parentid").equals(catid))
			.map(c -> s(c, "catid")).collect(Collectors.toSet());
	}

	/** km from the session's position to the shop, "" while the session has none. */
	private String distance(JsonObject shop) {
		if (!session.has("lat"))
			return "";
		double la1 = Math.toRadians(d(s(session, "lat"))), la2 = Math.toRadians(d(s(shop, "lat")));
		double dlng = Math.toRadians(d(s(shop, "lng")) - d(s(session, "lng")));
		double a = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlng / 2), 2);
		return String.format(Locale.US, "%.1f", 6371 * 2 * Math.asin(Math.sqrt(a)));
	}

	private JsonObject goodsItem(JsonObject g) {
		JsonObject o = pick(g, "goods_id", "title", "description", "thumb", "price1", "price2", "danwei1", "danwei2");
		o.addProperty("distance", distance(shop(g)));
		return o;
	}

	private JsonObject address(JsonObject a) {
		return pick(a, "consignee_id", "name", "phone", "address1", "address2", "zipcode", "isdefault");
	}

	private JsonObject defaultAddress() {
		List<JsonObject> l = mine(store.addresses);
		return l.stream().filter(a -> s(a, "isdefault").equals("1")).findFirst().orElse(l.isEmpty() ? null : l.get(0));
	}

	private void makeDefault(JsonObject a) {
		mine(store.addresses).forEach(x -> x.addProperty("isdefault", x == a ? "1" : "0"));
	}

	private double linePrice(JsonObject line) {
		return d(s(goods(line), line.has("dingzhi_type") ? "price" : "price" + s(line, "buy_type")));
	}

	private double total(List<JsonObject> cartLines) {
		return cartLines.stream().mapToDouble(l -> linePrice(l) * n(s(l, "nums"))).sum();
	}

	private JsonObject cartItem(JsonObject l) {
		JsonObject g = goods(l), o = pick(l, "car_id", "goods_id", "buy_type");
		o.addProperty("price", money(linePrice(l)));
		o.addProperty("nums", s(l, "nums"));
		o.addProperty("goods_thumb", url(s(g, "thumb")));
		o.addProperty("goods_name", s(g, "title"));
		for (String k : List.of("danwei1", "danwei2", "description"))
			o.addProperty(k, s(g, k));
		return o;
	}

	// ---- checkouts and orders

	private JsonObject checkout(List<JsonObject> lines) {
		JsonObject co = new JsonObject();
		int id = ++store.nextId;
		co.addProperty("orderid", String.valueOf(id));
		co.addProperty("ordersn", sn(id));
		co.addProperty("userid", s(user, "userid"));
		co.add("car_ids", arr(lines.stream().map(l -> l.get("car_id"))));
		co.addProperty("iszp", "0");
		co.addProperty("addtime", now());
		store.checkouts.add(co);
		return co;
	}

	/** The open checkout of the user with that id, or null. */
	private JsonObject openCheckout(String id) {
		JsonObject co = mine(store.checkouts, "orderid", id);
		return co == null || co.has("done") ? null : co;
	}

	private List<JsonObject> checkoutLines(JsonObject co) {
		Set<String> ids = new HashSet<>();
		co.getAsJsonArray("car_ids").forEach(e -> ids.add(e.getAsString()));
		return mine(store.cart).stream().filter(l -> ids.contains(s(l, "car_id"))).collect(Collectors.toList());
	}

	static String sn(int id) {
		return "MT" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", id);
	}

	private JsonObject orderLine(JsonObject g, String buyType, int nums, double price, JsonObject cartLine) {
		JsonObject l = new JsonObject();
		l.addProperty("car_id", String.valueOf(++store.nextId));
		l.addProperty("goods_id", s(g, "goods_id"));
		l.addProperty("buy_type", buyType);
		l.addProperty("goods_name", s(g, "title"));
		l.addProperty("goods_thumb", s(g, "thumb"));
		l.addProperty("description", s(g, "description"));
		l.addProperty("price", money(price));
		l.addProperty("nums", String.valueOf(nums));
		l.addProperty("danwei1", s(g, "danwei1"));
		l.addProperty("danwei2", s(g, "danwei2"));
		l.addProperty("lastnums", "0");
		for (String k : List.of("dingzhi_type", "text", "img", "content"))
			if (cartLine != null && cartLine.has(k))
				l.add(k, cartLine.get(k));
		return l;
	}

	/** kind: normal, dingzhi, zp (gift) or pickup; status 0 (unpaid). */
	private JsonObject newOrder(String kind, JsonObject shop, String buyType, JsonArray lines, JsonObject ship, JsonObject addr) {
		JsonObject o = new JsonObject();
		int id = ++store.nextId;
		o.addProperty("orderid", String.valueOf(id));
		o.addProperty("ordersn", sn(id));
		o.addProperty("userid", s(user, "userid"));
		o.addProperty("kind", kind);
		o.addProperty("shopid", s(shop, "shopid"));
		o.addProperty("shopname", s(shop, "shopname"));
		o.addProperty("buy_type", buyType);
		o.addProperty("status", 0);
		o.add("goods_list", lines);
		double goodsSum = list(lines).stream().mapToDouble(l -> d(s(l, "price")) * n(s(l, "nums"))).sum(), shipPrice = d(s(ship, "ship_price"));
		o.addProperty("ship_price", money(shipPrice));
		o.addProperty("shipid", s(ship, "shipid"));
		o.addProperty("shiptype", s(ship, "shipname"));
		o.addProperty("totalprice", money(goodsSum + shipPrice));
		o.addProperty("other_price", "0.00");
		o.addProperty("addtime", now());
		o.addProperty("paytime", "0");
		o.addProperty("shiptime", "0");
		o.addProperty("name", s(addr, "name"));
		o.addProperty("phone", s(addr, "phone"));
		o.addProperty("address", (s(addr, "address1") + " " + s(addr, "address2")).trim());
		o.addProperty("zipcode", s(addr, "zipcode"));
		store.orders.add(o);
		return o;
	}

	static int status(JsonObject o) {
		return o.get("status").getAsInt();
	}

	static boolean isHoard(JsonObject o) {
		return s(o, "buy_type").equals("2") && s(o, "kind").equals("normal");
	}

	/** Marks an order paid; a warehouse purchase becomes stock the user can pick up. */
	private void paid(JsonObject o, String paytype) {
		o.addProperty("status", 1);
		o.addProperty("paytime", now());
		o.addProperty("paytype", paytype);
		if (isHoard(o))
			list(o.getAsJsonArray("goods_list")).forEach(l -> l.addProperty("lastnums", s(l, "nums")));
	}

	static String statusname(JsonObject o) {
		int st = status(o);
		if (isHoard(o) && (st == 1 || st == 4))
			return st == 1 ? "已入库" : "已提完";
		return switch (st) {
			case -1 -> "已取消";
			case 0 -> "待付款";
			case 1 -> "待发货";
			case 2 -> "待收货";
			case 3 -> "待评价";
			case 4 -> "已完成";
			case 5 -> "维权中";
			default -> "维权完成";
		};
	}

	private JsonObject orderOut(JsonObject o) {
		JsonObject out = pick(o, "orderid", "ordersn", "shopname", "status", "buy_type", "totalprice", "ship_price", "other_price");
		out.addProperty("statusname", statusname(o));
		out.add("goods_list", arr(list(o.getAsJsonArray("goods_list")).stream().map(l -> pick(l, "goods_id", "buy_type",
			"goods_thumb", "goods_name", "description", "price", "nums", "danwei1", "danwei2", "lastnums"))));
		return out;
	}

	/** The user's visible orders of the given kinds, newest first, filtered by status and paged. */
	private JsonObject orderList(Set<String> kinds) {
		List<JsonObject> l = mine(store.orders).stream().filter(o -> kinds.contains(s(o, "kind")) && !o.has("deleted")
			&& (p("status").isEmpty() || s(o, "status").equals(p("status"))))
			.sorted(Comparator.comparingInt(o -> -n(s(o, "orderid")))).collect(Collectors.toList());
		return ok("获取成功", arr(after(l, "orderid", p("lastid"), 10).stream().map(this::orderOut)));
	}

	/** OrderDetailData.OrderInfo for a payment (orders of one batch, or one order). */
	private JsonObject payInfo(JsonObject src, List<JsonObject> orders, double totalprice) {
		JsonObject o = pick(src, "orderid", "ordersn", "addtime");
		o.addProperty("totalprice", money(totalprice));
		o.addProperty("iszp", "0");
		o.add("car", arr(orders.stream().map(x -> {
			JsonObject gi = pick(x, "shopid", "shopname");
			gi.addProperty("isship", 0);
			gi.add("goods_list", arr(list(x.getAsJsonArray("goods_list")).stream()
				.map(l -> pick(l, "goods_thumb", "buy_type", "goods_name", "description", "price", "nums"))));
			return gi;
		})));
		return o;
	}

	private List<JsonObject> batchOrders(JsonObject pay) {
		Set<String> ids = new HashSet<>();
		pay.getAsJsonArray("orders").forEach(e -> ids.add(e.getAsString()));
		return store.orders.stream().filter(o -> ids.contains(s(o, "orderid"))).collect(Collectors.toList());
	}

	private JsonObject coupon(String id, double goodsTotal) {
		return mine(store.coupons).stream().filter(c -> s(c, "discount_id").equals(id) && !c.has("used")
			&& d(s(c, "minprice")) <= goodsTotal).findFirst().orElse(null);
	}

	private List<JsonObject> gifts(double goodsTotal) {
		return store.goods.stream().filter(g -> g.has("zp") && d(s(g, "zp_min")) <= goodsTotal).collect(Collectors.toList());
	}

	private String save(Part f) {
		String path = "/upload/" + (++store.nextId) + f.filename().replaceAll(".*(\\.[A-Za-z0-9]+)$|.*", "$1");
		store.uploads.put(path, f.data());
		return path;
	}

	// ---- endpoints

	private JsonObject api() {
		switch (name) {
		// account
		case "login": {
			JsonObject u = store.users.stream().filter(x -> !p("username").isEmpty() && (s(x, "username").equals(p("username"))
				|| s(x, "phone").equals(p("username"))) && s(x, "password").equals(p("password"))).findFirst().orElse(null);
			if (u == null)
				return fail("用户名或密码错误");
			u.addProperty("uuid", p("uuid"));
			login(u);
			return ok("登录成功", userOut(u));
		}
		case "check_userinfo_exit": {
			boolean taken = Set.of("phone", "username").contains(p("field")) && find(store.users, p("field"), p("value")) != null;
			return taken ? fail("该手机号已注册") : ok("该手机号可以使用", null);
		}
		case "register": {
			String phone = p("username");
			if (phone.isEmpty() || p("password").isEmpty())
				return fail("手机号和密码不能为空");
			if (find(store.users, "username", phone) != null || find(store.users, "phone", phone) != null)
				return fail("该手机号已注册");
			JsonObject u = newUser(phone, phone, phone, "");
			u.addProperty("password", p("password"));
			login(u);
			return ok("注册成功", userOut(u));
		}
		case "qq_login": {
			if (p("qqkey").isEmpty())
				return fail("授权信息错误");
			String type = p("logintype").isEmpty() ? "qq" : p("logintype");
			JsonObject u = store.users.stream().filter(x -> s(x, "qqkey").equals(p("qqkey")) && s(x, "logintype").equals(type)).findFirst().orElse(null);
			if (u == null && !p("phone").isEmpty()) {
				u = find(store.users, "phone", p("phone"));
				if (u != null && !s(u, "password").equals(p("password")))
					return fail("手机号或密码错误");
				if (u == null)
					(u = newUser(p("phone"), p("phone"), p("nickname"), p("avatar"))).addProperty("password", p("password"));
			}
			if (u == null)
				u = newUser(type + "_" + (store.nextId + 1), "", p("nickname"), p("avatar"));
			u.addProperty("qqkey", p("qqkey"));
			u.addProperty("logintype", type);
			u.addProperty("bindingtype", type);
			u.addProperty("uuid", p("uuid"));
			login(u);
			return ok("登录成功", userOut(u));
		}
		case "edit_member_info": {
			boolean changed = false;
			for (String k : List.of("nickname", "showname", "name", "gender", "email", "phone", "province", "city", "area"))
				if (p.containsKey(k)) {
					if (k.equals("phone") && store.users.stream().anyMatch(x -> x != user && s(x, "phone").equals(p("phone"))))
						return fail("该手机号已被使用");
					user.addProperty(k, p(k));
					changed = true;
				}
			JsonObject data = null;
			if (files.containsKey("avatar")) {
				user.addProperty("avatar", save(files.get("avatar")));
				(data = new JsonObject()).addProperty("avatar", url(s(user, "avatar")));
			}
			return changed || data != null ? ok("修改成功", data) : fail("没有要修改的资料");
		}
		case "edit_pwd":
		case "edit_pay_pwd": {
			String field = name.equals("edit_pwd") ? "password" : "paypwd";
			if (!s(user, field).equals(p("oldpassword")))
				return fail("原密码错误");
			if (p("password").isEmpty())
				return fail("新密码不能为空");
			user.addProperty(field, p("password"));
			return ok("密码修改成功", null);
		}
		case "set_pay_pwd":
			if (!s(user, "paypwd").isEmpty())
				return fail("已设置过支付密码，请使用修改支付密码");
			if (p("password").isEmpty())
				return fail("支付密码不能为空");
			user.addProperty("paypwd", p("password"));
			return ok("支付密码设置成功", null);
		case "reset_pwd": {
			JsonObject u = p("phone").isEmpty() ? null : find(store.users, "phone", p("phone"));
			if (u == null || p("password").isEmpty())
				return fail(u == null ? "该手机号未注册" : "密码不能为空");
			u.addProperty("password", p("password"));
			return ok("密码已重置，请重新登录", null);
		}
		case "get_member_index":
			return ok("获取成功", userOut(user));
		case "check_pay_password":
			return s(user, "paypwd").isEmpty() ? fail("还未设置支付密码") : ok("已设置支付密码", null);

		// location and misc
		case "get_area":
			return ok("获取成功", arr(store.areas.stream().map(a -> pick(a, "areaid", "name"))));
		case "set_cityid": {
			String city = p.containsKey("cityid") ? s(find(store.areas, "areaid", p("cityid")), "name") : p("cityname");
			if (city.isEmpty())
				return fail("城市不存在");
			session.addProperty("city", city);
			if (user != null)
				user.addProperty("city", city);
			return ok("城市已设置为" + city, null);
		}
		case "set_lat_lng":
			if (d(p("lat")) == 0 && d(p("lng")) == 0)
				return fail("位置无效");
			session.addProperty("lat", d(p("lat")));
			session.addProperty("lng", d(p("lng")));
			return ok("位置已更新", null);
		case "version":
			return ok("获取成功", pick(store.version, "code", "version", "number", "appurl", "updatelog"));
		case "get_startbg":
			return ok("获取成功", pick(store.startbg, "thumb"));
		case "share_info":
			return ok("获取成功", pick(store.share, "url", "title", "desc"));

		// catalogue
		case "get_ad_lists": {
			List<JsonObject> l = store.ads.stream().filter(a -> s(a, "catid").equals(p("catid"))).collect(Collectors.toList());
			return ok("获取成功", arr(after(l, "goods_id", p("lastid"), 10).stream().map(a -> pick(a, "goods_id", "title", "thumb"))));
		}
		case "get_goods_cate": {
			Stream<JsonObject> l = p("all").equals("1") ? store.categories.stream().filter(c -> !s(c, "parentid").equals("0"))
				: store.categories.stream().filter(c -> s(c, "parentid").equals(p("catid").isEmpty() ? "0" : p("catid")));
			return ok("获取成功", arr(l.map(c -> pick(c, "catid", "name", "thumb"))));
		}
		case "get_shop_goods": {
			Set<String> cats = cats(p("catid"));
			List<JsonObject> shops = store.shops.stream().filter(sh -> normalGoods().anyMatch(g -> s(g, "shopid").equals(s(sh, "shopid"))
				&& cats.contains(s(g, "catid")))).collect(Collectors.toList());
			return ok("获取成功", arr(after(shops, "shopid", p("lastid"), 10).stream().map(sh -> {
				JsonObject o = pick(sh, "shopid", "shopname", "shopurl", "lat", "lng");
				o.addProperty("distance", distance(sh));
				o.add("goods", arr(normalGoods().filter(g -> s(g, "shopid").equals(s(sh, "shopid")) && cats.contains(s(g, "catid"))).map(this::goodsItem)));
				return o;
			})));
		}
		case "get_goods": {
			if (p.containsKey("keywords")) {
				String k = p("keywords");
				JsonArray found = arr(normalGoods().filter(g -> s(g, "title").contains(k) || s(g, "description").contains(k)).map(this::goodsItem));
				return ok(found.size() == 0 ? "没有找到相关商品" : "获取成功", found);
			}
			int orderby = n(p("orderby")) >= 1 && n(p("orderby")) <= 4 ? n(p("orderby")) : 3, page = Math.max(1, n(p("page")));
			String field = orderby <= 2 ? "price1" : "price2";
			// goods without the sorted price (0 = option hidden) go last
			Comparator<JsonObject> c = Comparator.comparingDouble(g -> d(s(g, field)) > 0 ? d(s(g, field)) : orderby % 2 == 1 ? Double.MAX_VALUE : -1);
			Set<String> cats = cats(p("catid"));
			List<JsonObject> all = normalGoods().filter(g -> cats.contains(s(g, "catid")))
				.sorted(orderby % 2 == 0 ? c.reversed() : c).collect(Collectors.toList());
			List<JsonObject> items = !p("lastid").isEmpty() ? after(all, "goods_id", p("lastid"), 10)
				: all.subList(Math.min((page - 1) * 10, all.size()), Math.min(page * 10, all.size()));
			JsonObject o = ok("获取成功", arr(items.stream().map(this::goodsItem)));
			o.addProperty("page", page);
			return o;
		}
		case "get_goods_detail": {
			JsonObject g = find(store.goods, "goods_id", p("goods_id"));
			if (g == null)
				return fail("商品不存在");
			JsonObject o = pick(g, "goods_id", "catid", "title", "description", "price1", "price2", "price1_desc", "price2_desc",
				"danwei1", "danwei2", "brand", "size", "bzq", "bcfs");
			o.addProperty("thumbs", Stream.of(s(g, "thumbs").split(",")).map(this::url).collect(Collectors.joining(",")));
			o.addProperty("evas", String.valueOf(store.comments.stream().filter(x -> s(x, "goods_id").equals(s(g, "goods_id"))).count()));
			o.addProperty("shopname", s(shop(g), "shopname"));
			o.addProperty("shopurl", url(s(shop(g), "shopurl")));
			o.addProperty("content", url("/home/mobile/goods_detail?id=" + s(g, "goods_id")));
			o.addProperty("isfav", mine(store.favs, "goods_id", s(g, "goods_id")) != null ? 1 : 0);
			return ok("获取成功", o);
		}
		case "get_goods_pos":
			return ok("获取成功", arr(normalGoods().filter(g -> s(g, "catid").equals(p("catid")) && !s(g, "goods_id").equals(p("goods_id")))
				.limit(6).map(this::goodsItem)));
		case "get_goods_like": {
			// the most commented goods not already in the user's cart
			Set<String> inCart = mine(store.cart).stream().map(l -> s(l, "goods_id")).collect(Collectors.toSet());
			return ok("获取成功", arr(normalGoods().filter(g -> !inCart.contains(s(g, "goods_id")))
				.sorted(Comparator.comparingLong(g -> -store.comments.stream().filter(x -> s(x, "goods_id").equals(s(g, "goods_id"))).count()))
				.limit(6).map(this::goodsItem)));
		}
		case "get_qiangxian_goods": {
			long now = Long.parseLong(now());
			List<JsonObject> l = store.goods.stream().filter(g -> g.has("endtime") && g.get("endtime").getAsLong() > now).collect(Collectors.toList());
			return ok("获取成功", arr(after(l, "goods_id", p("lastid"), 10).stream().map(g -> {
				JsonObject o = goodsItem(g);
				o.add("price", g.get("price"));
				o.add("danwei", g.get("danwei"));
				o.add("endday", g.get("endday"));
				return o;
			})));
		}
		case "get_dingzhi_goods":
			return ok("获取成功", arr(store.goods.stream().filter(g -> g.has("dingzhi")).map(g -> pick(g, "goods_id", "title", "thumb", "description", "price"))));
		case "get_eva_list":
			return ok("获取成功", arr(store.comments.stream().filter(x -> s(x, "goods_id").equals(p("goods_id")))
				.sorted(Comparator.comparingInt(x -> -n(s(x, "evaid")))).map(x -> {
					JsonObject u = find(store.users, "userid", s(x, "userid")), o = pick(x, "score", "addtime", "content");
					o.addProperty("avatar", url(s(u, "avatar")));
					o.addProperty("username", s(u, "showname").isEmpty() ? s(u, "username") : s(u, "showname"));
					return o;
				})));
		case "get_yao_goods": {
			// every other shake wins, in turn, one of the gift goods; a win is a paid gift order
			int shakes = n(s(session, "shakes")) + 1;
			session.addProperty("shakes", shakes);
			List<JsonObject> gifts = gifts(Double.MAX_VALUE);
			if (shakes % 2 == 0 || gifts.isEmpty())
				return ok("没有摇到", null);
			JsonObject g = gifts.get(shakes / 2 % gifts.size());
			JsonArray lines = new JsonArray();
			lines.add(orderLine(g, "1", 1, 0, null));
			paid(newOrder("zp", shop(g), "1", lines, null, defaultAddress()), "赠品");
			return ok("手气不错，请到 个人中心-我的赠品 中查看礼品", pick(g, "goods_id", "title"));
		}

		// favourites and comments
		case "add_fav":
		case "cancel_fav": {
			if (find(store.goods, "goods_id", p("goods_id")) == null)
				return fail("商品不存在");
			JsonObject f = mine(store.favs, "goods_id", p("goods_id"));
			if (name.equals("cancel_fav")) {
				store.favs.remove(f);
				return ok("已取消收藏", null);
			}
			if (f == null) {
				(f = new JsonObject()).addProperty("userid", s(user, "userid"));
				f.addProperty("goods_id", p("goods_id"));
				store.favs.add(f);
			}
			return ok("收藏成功", null);
		}
		case "get_member_fav": {
			List<JsonObject> l = mine(store.favs).stream().map(this::goods).sorted(Comparator.comparingInt(g -> -n(s(g, "goods_id")))).collect(Collectors.toList());
			return ok("获取成功", arr(after(l, "goods_id", p("lastid"), 10).stream().map(this::goodsItem)));
		}
		case "add_eva": {
			JsonObject o = mine(store.orders, "orderid", p("orderid"));
			if (o == null || (status(o) != 3 && status(o) != 6))
				return fail("该订单暂不能评价");
			JsonObject line = find(list(o.getAsJsonArray("goods_list")), "goods_id", p("goods_id"));
			if (line == null || line.has("evaluated"))
				return fail(line == null ? "订单中没有该商品" : "该商品已评价");
			if (p("content").isEmpty())
				return fail("评价内容不能为空");
			JsonObject c = new JsonObject();
			c.addProperty("evaid", String.valueOf(++store.nextId));
			c.addProperty("userid", s(user, "userid"));
			c.addProperty("goods_id", p("goods_id"));
			c.addProperty("orderid", p("orderid"));
			c.addProperty("content", p("content"));
			c.addProperty("score", String.valueOf(Math.max(1, Math.min(5, n(p("score"))))));
			c.addProperty("addtime", now());
			store.comments.add(c);
			line.addProperty("evaluated", 1);
			if (list(o.getAsJsonArray("goods_list")).stream().allMatch(l -> l.has("evaluated")))
				o.addProperty("status", 4);
			return ok("评价成功", null);
		}
		case "get_user_eva_list": {
			List<JsonObject> l = mine(store.comments).stream().sorted(Comparator.comparingInt((JsonObject x) -> -n(s(x, "goods_id")))
				.thenComparingInt(x -> -n(s(x, "evaid")))).collect(Collectors.toList());
			return ok("获取成功", arr(after(l, "goods_id", p("lastid"), 10).stream().map(x -> {
				JsonObject o = pick(goods(x), "title", "description", "thumb", "price1", "price2");
				for (String k : List.of("evaid", "goods_id", "score", "content", "addtime"))
					o.add(k, x.get(k));
				return o;
			})));
		}

		// cart
		case "add_car": {
			JsonObject g = normalGoods().filter(x -> s(x, "goods_id").equals(p("goods_id"))).findFirst().orElse(null);
			String bt = p("buy_type");
			int nums = n(p("nums"));
			if (g == null || nums < 1 || !Set.of("1", "2").contains(bt))
				return fail("商品或数量无效");
			if (d(s(g, "price" + bt)) <= 0)
				return fail("该商品不支持此购买方式");
			JsonObject l = mine(store.cart).stream().filter(x -> !x.has("dingzhi_type") && s(x, "goods_id").equals(p("goods_id"))
				&& s(x, "buy_type").equals(bt)).findFirst().orElse(null);
			if (l != null)
				l.addProperty("nums", n(s(l, "nums")) + nums);
			else {
				(l = new JsonObject()).addProperty("car_id", String.valueOf(++store.nextId));
				l.addProperty("userid", s(user, "userid"));
				l.addProperty("goods_id", p("goods_id"));
				l.addProperty("buy_type", bt);
				l.addProperty("nums", nums);
				store.cart.add(l);
			}
			return ok("已加入购物车", null);
		}
		case "get_car": {
			// one group per shop; custom-printing lines form the fixed group -1
			Map<String, List<JsonObject>> groups = mine(store.cart).stream().collect(Collectors.groupingBy(
				l -> l.has("dingzhi_type") ? "-1" : s(goods(l), "shopid"), LinkedHashMap::new, Collectors.toList()));
			return ok("获取成功", arr(groups.entrySet().stream().map(e -> {
				JsonObject gr = new JsonObject();
				gr.addProperty("shopid", n(e.getKey()));
				gr.addProperty("shopname", e.getKey().equals("-1") ? "私人定制" : s(find(store.shops, "shopid", e.getKey()), "shopname"));
				gr.add("goods_list", arr(e.getValue().stream().map(this::cartItem)));
				return gr;
			})));
		}
		case "update_car": {
			JsonObject l = mine(store.cart, "car_id", p("car_id"));
			if (l == null || n(p("nums")) < 1)
				return fail("购物车商品不存在或数量无效");
			l.addProperty("nums", n(p("nums")));
			return ok("数量已修改", null);
		}
		case "get_car_nums": {
			JsonObject o = new JsonObject();
			o.addProperty("nums", String.valueOf(mine(store.cart).stream().mapToInt(l -> n(s(l, "nums"))).sum()));
			return ok("获取成功", o);
		}
		case "del_car": {
			List<String> ids = List.of(p("car_id").split(","));
			if (!store.cart.removeIf(l -> isMine(l) && ids.contains(s(l, "car_id"))))
				return fail("请选择要删除的商品");
			return ok("删除成功", null);
		}

		// checkout and orders
		case "add_order": {
			List<String> ids = List.of(p("car_id").split(","));
			List<JsonObject> lines = mine(store.cart).stream().filter(l -> ids.contains(s(l, "car_id"))).collect(Collectors.toList());
			if (lines.isEmpty())
				return fail("请选择要购买的商品");
			return ok("订单已生成，请确认", pick(checkout(lines), "orderid", "ordersn"));
		}
		case "add_dingzhi_car": {
			JsonObject g = store.goods.stream().filter(x -> x.has("dingzhi") && s(x, "goods_id").equals(p("goods_id"))).findFirst().orElse(null);
			int nums = n(p("nums"));
			if (g == null || nums < 1 || nums > 99)
				return fail("定制商品或数量无效");
			JsonObject l = new JsonObject();
			if (p("dingzhi_type").equals("1") && !p("text").isEmpty())
				l.addProperty("text", p("text"));
			else if (p("dingzhi_type").equals("2") && files.containsKey("dingzhi_img"))
				l.addProperty("img", save(files.get("dingzhi_img")));
			else
				return fail(p("dingzhi_type").equals("2") ? "印制的图案图片不能为空" : "请输入要印制的文字");
			l.addProperty("car_id", String.valueOf(++store.nextId));
			l.addProperty("userid", s(user, "userid"));
			l.addProperty("goods_id", p("goods_id"));
			l.addProperty("buy_type", "1");
			l.addProperty("nums", nums);
			l.addProperty("dingzhi_type", p("dingzhi_type"));
			l.addProperty("content", p("content"));
			store.cart.add(l);
			return ok("定制信息已提交", pick(checkout(List.of(l)), "orderid", "ordersn"));
		}
		case "get_order_car_detail": {
			JsonObject co = openCheckout(p("orderid"));
			if (co == null)
				return fail("订单不存在或已提交");
			List<JsonObject> lines = checkoutLines(co);
			JsonObject o = pick(co, "orderid", "ordersn", "iszp", "addtime");
			o.addProperty("totalprice", money(total(lines)));
			// one group per shop; couriers only where something ships now (buy_type 1)
			Map<String, List<JsonObject>> groups = lines.stream().collect(Collectors.groupingBy(l -> s(goods(l), "shopid"), LinkedHashMap::new, Collectors.toList()));
			o.add("car", arr(groups.entrySet().stream().map(e -> {
				JsonObject sh = find(store.shops, "shopid", e.getKey()), gi = pick(sh, "shopid", "shopname");
				boolean ship = e.getValue().stream().anyMatch(l -> s(l, "buy_type").equals("1"));
				gi.addProperty("isship", ship ? 1 : 0);
				gi.add("goods_list", arr(e.getValue().stream().map(this::cartItem)));
				if (ship)
					gi.add("shop_ship", arr(ships(sh).stream().map(x -> pick(x, "shipid", "shipname", "ship_price"))));
				return gi;
			})));
			return ok("获取成功", o);
		}
		case "get_zengpin_goods": {
			JsonObject co = openCheckout(p("orderid"));
			if (co == null || s(co, "iszp").equals("1"))
				return ok("没有可领取的赠品", new JsonArray());
			return ok("获取成功", arr(gifts(total(checkoutLines(co))).stream().map(g -> pick(g, "goods_id", "title", "thumb", "description"))));
		}
		case "add_zp": {
			JsonObject co = openCheckout(p("orderid"));
			if (co == null || s(co, "iszp").equals("1"))
				return fail(co == null ? "订单不存在或已提交" : "已领取过赠品");
			if (find(gifts(total(checkoutLines(co))), "goods_id", p("goods_id")) == null)
				return fail("该赠品不可领取");
			co.addProperty("zp_goods_id", p("goods_id"));
			co.addProperty("iszp", "1");
			return ok("赠品领取成功，将随订单一起发出", null);
		}
		case "get_my_discount": {
			JsonObject co = openCheckout(p("orderid"));
			double t = co == null ? 0 : total(checkoutLines(co));
			return ok("获取成功", arr(mine(store.coupons).stream().filter(c -> co != null && coupon(s(c, "discount_id"), t) != null)
				.map(c -> pick(c, "discount_id", "price", "usetype", "typeid"))));
		}
		case "use_discount": {
			JsonObject co = openCheckout(p("orderid"));
			if (co == null || coupon(p("discount_id"), total(checkoutLines(co))) == null)
				return fail("优惠券不可用");
			co.addProperty("discount_id", p("discount_id"));
			return ok("优惠券已选用", null);
		}
		case "add_real_order":
			return addRealOrder();
		case "get_order_detail": {
			JsonObject pay = mine(store.payments, "orderid", p("orderid"));
			if (pay == null)
				return fail("订单不存在");
			List<JsonObject> os = pay.has("recharge") ? List.of() : batchOrders(pay);
			double t = pay.has("recharge") ? d(s(pay, "recharge")) : os.stream().filter(o -> status(o) == 0).mapToDouble(o -> d(s(o, "totalprice"))).sum();
			return ok("获取成功", payInfo(pay, os, t));
		}
		case "get_order_detail_pay": {
			JsonObject o = mine(store.orders, "orderid", p("orderid"));
			return o == null ? fail("订单不存在") : ok("获取成功", payInfo(o, List.of(o), d(s(o, "totalprice"))));
		}
		case "get_member_order_list":
			return orderList(Set.of("normal", "pickup", "zp", "dingzhi"));
		case "get_zp_order":
			return orderList(Set.of("zp"));
		case "get_dingzhi_order":
			return orderList(Set.of("dingzhi"));
		case "get_member_order_detail": {
			JsonObject o = mine(store.orders, "ordersn", p("ordersn"));
			if (o == null)
				return fail("订单不存在");
			JsonObject out = pick(o, "ordersn", "status", "addtime", "paytype", "paytime", "shiptype", "shipno", "shiptime", "shipdesc",
				"name", "phone", "address", "zipcode", "shopname");
			out.addProperty("statusname", statusname(o));
			out.add("goods_list", orderOut(o).get("goods_list"));
			return ok("获取成功", out);
		}
		case "cancel_order":
			return cancelOrder();
		case "delete_order": {
			JsonObject o = mine(store.orders, "orderid", p("orderid"));
			if (o == null || (status(o) != -1 && status(o) != 4))
				return fail("该订单不能删除");
			o.addProperty("deleted", 1);
			return ok("订单已删除", null);
		}
		case "confirm_order": {
			JsonObject o = mine(store.orders, "orderid", p("orderid"));
			if (o == null || (status(o) != 2 && status(o) != 5))
				return fail("该订单不能确认收货");
			o.addProperty("status", 3);
			return ok("已确认收货", null);
		}
		case "get_member_hoard_order_list": {
			List<JsonObject> l = mine(store.orders).stream().filter(o -> isHoard(o) && (status(o) == 1 || status(o) == 4) && !o.has("deleted"))
				.sorted(Comparator.comparingInt(o -> -n(s(o, "orderid")))).collect(Collectors.toList());
			return ok("获取成功", arr(after(l, "orderid", p("lastid"), 10).stream().map(this::orderOut)));
		}
		case "get_hoard_order_details": {
			JsonObject o = mine(store.orders, "ordersn", p("ordersn"));
			if (o == null || !isHoard(o) || status(o) < 1)
				return fail("仓库订单不存在");
			JsonObject out = pick(o, "orderid", "shopname");
			out.add("goods_list", arr(list(o.getAsJsonArray("goods_list")).stream().map(l -> {
				JsonObject x = pick(l, "car_id", "goods_name", "goods_thumb", "description", "nums", "lastnums", "danwei2");
				int min = Math.max(1, n(s(goods(l), "minnums"))), last = n(s(l, "lastnums"));
				x.addProperty("minnums", String.valueOf(min));
				x.addProperty("canpick", last >= min ? "1" : "0");
				x.addProperty("textdesc", "每次最少提货" + min + s(l, "danwei2") + "，剩余" + last + s(l, "danwei2"));
				return x;
			})));
			out.add("shop_ship", arr(ships(find(store.shops, "shopid", s(o, "shopid"))).stream().map(x -> pick(x, "shipid", "shipname", "ship_price"))));
			return ok("获取成功", out);
		}
		case "order_pick_up":
			return pickUp();

		// payment
		case "order_pay":
			return orderPay();
		case "native.php": {
			boolean known = mine(store.payments, "ordersn", p("ordersn")) != null || mine(store.orders, "ordersn", p("ordersn")) != null;
			if (!known)
				return fail("订单不存在");
			JsonObject o = new JsonObject();
			o.addProperty("prepay_id", "wx" + now() + p("ordersn"));
			return ok("预支付订单已生成", o);
		}
		case "get_order_status": {
			JsonObject pay = mine(store.payments, "ordersn", p("ordersn")), o = mine(store.orders, "ordersn", p("ordersn"));
			boolean isPaid = o != null ? status(o) >= 1 : pay != null && (pay.has("recharge") ? pay.has("paid")
				: batchOrders(pay).stream().allMatch(x -> status(x) >= 1));
			return isPaid ? ok("已支付", null) : fail("未支付");
		}
		case "chongzhi": {
			if (d(p("price")) <= 0)
				return fail("请输入正确的充值金额");
			JsonObject pay = new JsonObject();
			int id = ++store.nextId;
			pay.addProperty("orderid", String.valueOf(id));
			pay.addProperty("ordersn", sn(id));
			pay.addProperty("userid", s(user, "userid"));
			pay.addProperty("recharge", money(d(p("price"))));
			pay.addProperty("paytype", p("paytype"));
			pay.addProperty("addtime", now());
			store.payments.add(pay);
			return ok("充值订单已生成", pick(pay, "orderid", "ordersn"));
		}

		// addresses
		case "get_consignee":
			return ok("获取成功", arr(mine(store.addresses).stream().map(this::address)));
		case "add_consignee":
		case "edit_consignee": {
			JsonObject a = name.equals("add_consignee") ? new JsonObject() : mine(store.addresses, "consignee_id", p("consignee_id"));
			if (a == null)
				return fail("地址不存在");
			if (p("name").isEmpty() || p("phone").isEmpty() || p("address1").isEmpty() || p("address2").isEmpty())
				return fail("请填写完整的收货信息");
			for (String k : List.of("name", "phone", "address1", "address2", "zipcode"))
				a.addProperty(k, p(k));
			if (name.equals("add_consignee")) {
				a.addProperty("consignee_id", String.valueOf(++store.nextId));
				a.addProperty("userid", s(user, "userid"));
				a.addProperty("isdefault", "0");
				store.addresses.add(a);
			}
			if (p("isdefault").equals("1") || defaultAddress() == a)
				makeDefault(a);
			return ok(name.equals("add_consignee") ? "地址已添加" : "地址已修改", null);
		}
		case "del_consignee": {
			JsonObject a = mine(store.addresses, "consignee_id", p("consignee_id"));
			if (a == null)
				return fail("地址不存在");
			store.addresses.remove(a);
			if (s(a, "isdefault").equals("1") && defaultAddress() != null)
				makeDefault(defaultAddress());
			return ok("地址已删除", null);
		}
		case "set_default_consignee": {
			JsonObject a = mine(store.addresses, "consignee_id", p("consignee_id"));
			if (a == null)
				return fail("地址不存在");
			makeDefault(a);
			return ok("已设为默认地址", null);
		}
		case "get_default_consignee": {
			JsonObject a = defaultAddress();
			return a == null ? fail("还没有设置收货地址") : ok("获取成功", address(a));
		}

		// rights protection
		case "get_types":
			return ok("获取成功", arr(store.types.stream().filter(t -> s(t, "parentid").equals(p("typeid"))).map(t -> pick(t, "typeid", "name"))));
		case "add_weiquan": {
			JsonObject o = mine(store.orders, "orderid", p("orderid"));
			if (o == null || (status(o) != 2 && status(o) != 3))
				return fail("该订单不能维权");
			if (p("description").isEmpty() || p("dealtype").isEmpty())
				return fail("请填写维权内容和处理方式");
			JsonObject w = new JsonObject();
			w.addProperty("wqid", String.valueOf(++store.nextId));
			w.addProperty("userid", s(user, "userid"));
			for (String k : List.of("orderid", "ordersn", "typeid", "description", "dealtype", "price"))
				w.addProperty(k, p(k));
			w.addProperty("typename", s(find(store.types, "typeid", p("typeid")), "name"));
			w.addProperty("dealname", s(find(store.types, "typeid", p("dealtype")), "name"));
			w.add("pics", arr(files.entrySet().stream().filter(e -> e.getKey().startsWith("files")).sorted(Map.Entry.comparingByKey())
				.map(e -> new com.google.gson.JsonPrimitive(save(e.getValue())))));
			w.addProperty("state", "处理中");
			w.addProperty("addtime", now());
			store.weiquans.add(w);
			o.addProperty("status", 5);
			return ok("维权申请已提交", null);
		}
		default:
			return fail("未知接口");
		}
	}

	/** Turns a checkout into real orders: one per shop and buy type, shipping, coupon and gift; returns the payment batch. */
	private JsonObject addRealOrder() {
		JsonObject co = openCheckout(p("orderid"));
		List<JsonObject> lines = co == null ? List.of() : checkoutLines(co);
		if (lines.isEmpty())
			return fail("订单不存在或已提交");
		JsonObject addr = defaultAddress();
		if (addr == null)
			return fail("请添加收货地址");
		Map<String, List<JsonObject>> groups = lines.stream().collect(Collectors.groupingBy(l -> s(goods(l), "shopid") + "|"
			+ s(l, "buy_type") + "|" + l.has("dingzhi_type"), LinkedHashMap::new, Collectors.toList()));
		List<JsonObject> made = new ArrayList<>();
		Set<String> shipped = new HashSet<>();
		for (List<JsonObject> ls : groups.values()) {
			JsonObject sh = shop(goods(ls.get(0))), ship = null;
			String bt = s(ls.get(0), "buy_type");
			if (bt.equals("1") && shipped.add(s(sh, "shopid"))) {
				ship = find(ships(sh), "shipid", p("ship_" + s(sh, "shopid")));
				ship = ship == null ? ships(sh).get(0) : ship;
			}
			JsonArray ol = arr(ls.stream().map(l -> orderLine(goods(l), bt, n(s(l, "nums")), linePrice(l), l)));
			made.add(newOrder(ls.get(0).has("dingzhi_type") ? "dingzhi" : "normal", sh, bt, ol, ship, addr));
		}
		JsonObject cp = coupon(p("discount_id").isEmpty() ? s(co, "discount_id") : p("discount_id"), total(lines));
		if (cp != null) {
			double shipSum = made.stream().mapToDouble(o -> d(s(o, "ship_price"))).sum();
			double left = Math.min(d(s(cp, "price")), s(cp, "typeid").equals("6") ? shipSum : total(lines));
			for (JsonObject o : made) {
				double t = d(s(o, "totalprice")), cut = Math.min(t, left);
				left -= cut;
				o.addProperty("totalprice", money(t - cut));
				o.addProperty("discount_id", s(cp, "discount_id"));
			}
			cp.addProperty("used", 1);
		}
		if (co.has("zp_goods_id")) {
			JsonObject g = find(store.goods, "goods_id", s(co, "zp_goods_id"));
			JsonArray gl = new JsonArray();
			gl.add(orderLine(g, "1", 1, 0, null));
			paid(newOrder("zp", shop(g), "1", gl, null, addr), "赠品");
		}
		store.cart.removeAll(lines);
		co.addProperty("done", 1);
		JsonObject pay = new JsonObject();
		int id = ++store.nextId;
		pay.addProperty("orderid", String.valueOf(id));
		pay.addProperty("ordersn", sn(id));
		pay.addProperty("userid", s(user, "userid"));
		pay.add("orders", arr(made.stream().map(o -> o.get("orderid"))));
		pay.addProperty("addtime", now());
		store.payments.add(pay);
		return ok("订单提交成功", pick(pay, "orderid", "ordersn"));
	}

	/** Cancels an unpaid or paid order: refunds a balance payment, returns picked stock and the coupon. */
	private JsonObject cancelOrder() {
		JsonObject o = mine(store.orders, "orderid", p("orderid"));
		if (o == null || (status(o) != 0 && status(o) != 1))
			return fail("该订单不能取消");
		List<JsonObject> lines = list(o.getAsJsonArray("goods_list"));
		if (isHoard(o) && status(o) == 1 && lines.stream().anyMatch(l -> !s(l, "lastnums").equals(s(l, "nums"))))
			return fail("该订单已有商品提货，不能取消");
		boolean refund = status(o) == 1 && s(o, "paytype").equals("余额支付") && d(s(o, "totalprice")) > 0;
		if (refund) {
			user.addProperty("amount", money(d(s(user, "amount")) + d(s(o, "totalprice"))));
			o.addProperty("other_price", s(o, "totalprice"));
		}
		JsonObject from = find(store.orders, "orderid", s(o, "pick_from"));
		if (from != null) {
			for (JsonObject l : lines) {
				JsonObject src = find(list(from.getAsJsonArray("goods_list")), "car_id", s(l, "src"));
				src.addProperty("lastnums", n(s(src, "lastnums")) + n(s(l, "nums")));
			}
			from.addProperty("status", 1);
		}
		o.addProperty("status", -1);
		String cid = s(o, "discount_id");
		JsonObject cp = find(mine(store.coupons), "discount_id", cid);
		if (cp != null && mine(store.orders).stream().noneMatch(x -> s(x, "discount_id").equals(cid) && status(x) != -1))
			cp.remove("used");
		return ok(refund ? "订单已取消，款项已退回余额" : "订单已取消", null);
	}

	/** A delivery order out of warehouse stock: goods="car_id|num#...", its price is the shipping fee. */
	private JsonObject pickUp() {
		JsonObject h = mine(store.orders, "orderid", p("orderid"));
		if (h == null || !isHoard(h) || status(h) != 1)
			return fail("仓库订单不存在或已提完");
		if (p("name").isEmpty() || p("phone").isEmpty() || p("address").isEmpty())
			return fail("请填写完整的收货信息");
		List<JsonObject> stock = list(h.getAsJsonArray("goods_list"));
		Map<JsonObject, Integer> take = new LinkedHashMap<>();
		for (String item : p("goods").split("#")) {
			String[] kv = item.split("\\|");
			JsonObject l = kv.length == 2 ? find(stock, "car_id", kv[0]) : null;
			if (l == null)
				continue;
			int num = n(kv[1]), min = Math.max(1, n(s(goods(l), "minnums"))), last = n(s(l, "lastnums"));
			if (num < min || num > last)
				return fail(s(l, "goods_name") + "的提货数量应在" + min + "到" + last + "之间");
			take.put(l, num);
		}
		if (take.isEmpty())
			return fail("未选中任何商品");
		JsonObject sh = find(store.shops, "shopid", s(h, "shopid")), ship = find(ships(sh), "shipid", p("shipid"));
		JsonArray lines = new JsonArray();
		take.forEach((l, num) -> {
			l.addProperty("lastnums", String.valueOf(n(s(l, "lastnums")) - num));
			JsonObject x = orderLine(goods(l), "2", num, 0, null);
			x.addProperty("src", s(l, "car_id"));
			lines.add(x);
		});
		JsonObject o = newOrder("pickup", sh, "2", lines, ship == null ? ships(sh).get(0) : ship, null);
		for (String k : List.of("name", "phone", "address"))
			o.addProperty(k, p(k));
		o.addProperty("pick_from", s(h, "orderid"));
		if (stock.stream().allMatch(l -> n(s(l, "lastnums")) == 0))
			h.addProperty("status", 4);
		return ok("提货单已生成，请支付运费", pick(o, "orderid", "ordersn"));
	}

	/** Balance payment with the pay password: ordertype 1 = a batch of add_real_order, 2 = one order. */
	private JsonObject orderPay() {
		if (s(user, "paypwd").isEmpty())
			return fail("请先设置支付密码");
		if (!s(user, "paypwd").equals(p("password")))
			return fail("支付密码错误");
		if (!p("paytype").equals("1"))
			return fail("不支持的支付方式");
		List<JsonObject> os;
		if (p("ordertype").equals("2")) {
			JsonObject o = mine(store.orders, "orderid", p("orderid"));
			os = o == null ? List.of() : List.of(o);
		} else {
			JsonObject pay = mine(store.payments, "orderid", p("orderid"));
			if (pay != null && pay.has("recharge"))
				return fail("充值请使用微信或支付宝支付");
			os = pay == null ? List.of() : batchOrders(pay);
		}
		os = os.stream().filter(o -> status(o) == 0).collect(Collectors.toList());
		if (os.isEmpty())
			return fail("订单不存在或已支付");
		double sum = os.stream().mapToDouble(o -> d(s(o, "totalprice"))).sum(), amount = d(s(user, "amount"));
		if (amount + 0.001 < sum)
			return fail("余额不足");
		user.addProperty("amount", money(amount - sum));
		user.addProperty("point", String.valueOf(n(s(user, "point")) + (int) sum));
		os.forEach(o -> paid(o, "余额支付"));
		return ok("支付成功", null);
	}

	// ---- web pages

	static String esc(String t) {
		return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String time(String secs) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(n(secs) * 1000L));
	}

	/** A page of paragraphs, then a list of items (or the paragraph none when there are none); text is escaped here. */
	static String html(String title, List<String> ps, List<String> items, String none) {
		StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>\n");
		ps.forEach(x -> b.append("<p>").append(esc(x)).append("</p>\n"));
		if (!items.isEmpty())
			b.append("<ul>\n").append(items.stream().map(x -> "<li>" + esc(x) + "</li>\n").collect(Collectors.joining())).append("</ul>\n");
		else if (none != null)
			b.append("<p>").append(esc(none)).append("</p>\n");
		return b.append("</body></html>\n").toString();
	}

	static List<String> prices(JsonObject g) {
		List<String> l = new ArrayList<>();
		for (String k : List.of("1", "2"))
			if (d(s(g, "price" + k)) > 0)
				l.add((k.equals("1") ? "现货价￥" : "仓库价￥") + money(d(s(g, "price" + k))) + "/" + s(g, "danwei" + k));
		if (g.has("dingzhi") || g.has("endtime") && g.get("endtime").getAsLong() > n(now()))
			l.add((g.has("dingzhi") ? "定制价￥" : "限时抢鲜价￥") + money(d(s(g, "price"))) + "/" + (g.has("danwei") ? s(g, "danwei") : s(g, "danwei1")));
		if (g.has("zp"))
			l.add("赠品，不单独出售");
		return l;
	}

	/** The order number of a rights-protection claim (from its order when it was filed without one). */
	private String wqSn(JsonObject w) {
		return s(w, "ordersn").isEmpty() ? s(find(store.orders, "orderid", s(w, "orderid")), "ordersn") : s(w, "ordersn");
	}

	/** The page /home/mobile/{page} for the session's user, or null (404) for an unknown page or id. */
	private String page(String page) {
		if (Set.of("discount", "pointlog", "paylog", "weiquan", "weiquan_detail").contains(page) && user == null)
			return html("请先登录", List.of("请先登录"), List.of(), null);
		switch (page) {
		case "shop": {
			JsonObject sh = find(store.shops, "shopid", p("id"));
			return sh == null ? null : html(s(sh, "shopname"), List.of(s(sh, "shopname")), normalGoods().filter(g -> s(g, "shopid").equals(s(sh, "shopid")))
				.map(g -> s(g, "title") + "：" + String.join("，", prices(g))).collect(Collectors.toList()), "本店暂无商品");
		}
		case "goods_detail": {
			JsonObject g = find(store.goods, "goods_id", p("id"));
			if (g == null)
				return null;
			List<String> ps = new ArrayList<>(List.of(s(g, "title"), s(g, "description"), "店铺：" + s(shop(g), "shopname")));
			String[] specs = {"brand", "品牌", "size", "规格", "bzq", "保质期", "bcfs", "储存方式"};
			for (int k = 0; k < specs.length; k += 2)
				if (!s(g, specs[k]).isEmpty())
					ps.add(specs[k + 1] + "：" + s(g, specs[k]));
			return html(s(g, "title"), ps, prices(g), null);
		}
		case "discount":
			return html("我的优惠券", List.of("共" + mine(store.coupons).size() + "张优惠券"), mine(store.coupons).stream().map(c -> s(c, "usetype")
				+ "：抵扣￥" + money(d(s(c, "price"))) + "，" + (d(s(c, "minprice")) > 0 ? "满" + s(c, "minprice") + "元可用" : "无门槛")
				+ (s(c, "typeid").equals("6") ? "，仅抵运费" : "") + "，" + (c.has("used") ? "已使用" : "未使用")).collect(Collectors.toList()), "暂无优惠券");
		case "pointlog":
			return html("我的积分", List.of("当前积分：" + n(s(user, "point")), "用余额支付订单，每消费1元得1积分"), List.of(), "暂无积分明细");
		case "paylog": {
			// newest first: every line starts with its time
			List<String> l = new ArrayList<>();
			for (JsonObject o : mine(store.orders))
				if (!s(o, "paytime").equals("0") && d(s(o, "totalprice")) > 0)
					l.add(time(s(o, "paytime")) + " 支付订单" + s(o, "ordersn") + "（" + s(o, "shopname") + "）-￥" + s(o, "totalprice") + "，" + s(o, "paytype")
						+ (status(o) != -1 ? "" : d(s(o, "other_price")) > 0 ? "；订单已取消，+￥" + s(o, "other_price") + "已退回余额" : "；订单已取消"));
			for (JsonObject pay : mine(store.payments))
				if (pay.has("recharge"))
					l.add(time(s(pay, "addtime")) + " 充值" + s(pay, "ordersn") + " +￥" + s(pay, "recharge") + "，" + (pay.has("paid") ? "已到账" : "未支付"));
			l.sort(Comparator.reverseOrder());
			return html("资金明细", List.of("账户余额：￥" + money(d(s(user, "amount")))), l, "暂无资金记录");
		}
		case "weiquan":
			return html("我的维权", List.of(), mine(store.weiquans).stream().map(w -> "订单" + wqSn(w) + "：" + s(w, "typename") + "，"
				+ s(w, "dealname") + "，" + s(w, "state")).collect(Collectors.toList()), "暂无维权记录");
		case "weiquan_detail": {
			JsonObject w = mine(store.weiquans).stream().filter(x -> wqSn(x).equals(p("ordersn"))).findFirst().orElse(null);
			if (w == null)
				return null;
			JsonObject o = find(store.orders, "orderid", s(w, "orderid"));
			List<String> ps = new ArrayList<>(List.of("订单号：" + wqSn(w), "维权类型：" + s(w, "typename"), "处理方式：" + s(w, "dealname"),
				"问题描述：" + s(w, "description"), "提交时间：" + time(s(w, "addtime")), "维权状态：" + s(w, "state")));
			if (d(s(w, "price")) > 0)
				ps.add(4, "申请金额：￥" + money(d(s(w, "price"))));
			if (o != null)
				ps.add("订单状态：" + statusname(o));
			return html("维权详情", ps, List.of(), null);
		}
		case "help":
			return html("帮助中心", List.of("购买方式：现货下单后当天发货；仓库价先买入存进您的仓库，随时分批提货，提货时付运费。",
				"支付：可用余额、微信或支付宝支付；余额支付需先在个人中心设置支付密码。",
				"取消订单：未发货或已入库未提货的订单可以取消，余额支付的款项退回余额。",
				"维权：收货后如有问题，可在订单中申请维权，客服会尽快处理。"), List.of(), null);
		default:
			return null;
		}
	}

	/** The WeChat sign-in API: a code gives a token and the open id of the app's one user; no envelope. */
	private JsonObject wechat(String path) {
		JsonObject o = new JsonObject();
		String openid = p("openid");
		// Only the presence of a code is checked here. The real WeChat endpoint also requires a
		// valid appid, secret and grant_type, and it accepts each code only once. Here any
		// non-empty code succeeds however often it is reused, and the secret is never read.
		if (path.equals("/sns/oauth2/access_token") && !p("code").isEmpty()) {
			// the stand-in WeChat app has one user: one open id per app id, whatever the code
			openid = "o" + UUID.nameUUIDFromBytes(p("appid").getBytes(UTF_8)).toString().replace("-", "").substring(0, 27);
			// The token is the open id with a prefix, so the userinfo branch checks it by
			// rebuilding that string. The real API issues an opaque token, and its reply also
			// carries refresh_token and scope, which this reply leaves out.
			o.addProperty("access_token", "AT" + openid);
			// 7200 seconds is the lifetime the real API reports, but nothing expires here: the
			// userinfo check below accepts the same token at any later time.
			o.addProperty("expires_in", 7200);
			o.addProperty("openid", openid);
		} else if (path.equals("/sns/userinfo") && !openid.isEmpty() && p("access_token").equals("AT" + openid)) {
			// The real userinfo reply also carries profile fields such as sex, province, city and
			// country. Only open id, nickname and picture are sent here, so a client reading the
			// other fields finds them absent.
			o.addProperty("openid", openid);
			o.addProperty("nickname", "微信用户" + openid.substring(1, 5));
			o.addProperty("headimgurl", url("/img/wx_" + openid + ".png"));
		} else {
			// Every other /sns/ path lands on this one error, including the real token refresh and
			// token check calls, and so does a missing code or a wrong token. The real API serves
			// those calls and reports different faults with different error codes.
			o.addProperty("errcode", 40001);
			o.addProperty("errmsg", "invalid credential");
		}
		return o;
	}
}
