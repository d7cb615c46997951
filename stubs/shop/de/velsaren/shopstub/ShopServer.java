/*
 * Stand-in for the shop's server and the payment gateway, which can't be had here: one small HTTP
 * server (the JDK's HttpServer and Gson) serving the shop API under /api, the product sheet PDF,
 * placeholder images and the gateway's creditcardcheck at /post-gateway/, each reply computed from
 * the request and the state in ShopState. Test source path only; no part of the app.
 */
package de.velsaren.shopstub;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static de.velsaren.shopstub.ShopState.*;

/**
 * The shop stand-in on one port: start (idempotent), reset (back to the seed), stop. The session is
 * the cookie SHOPSESSION set by POST /auth, /auth/facebook and /customer; customer calls without
 * it, or for another customer id, get 403. Every call runs under the lock of the server.
 */
public class ShopServer implements HttpHandler {

	private static final String SHARED = "de.velsaren.shopstub.ShopServer:";
	private static ShopServer running;
	private final HttpServer http;
	private final Runnable resetter;
	private final int port;
	private ShopState s;

	private ShopServer(HttpServer http, Runnable resetter, int port) {
		this.http = http;
		this.resetter = resetter != null ? resetter : () -> {
			synchronized (this) {
				s = ShopState.load();
			}
		};
		this.port = port;
	}

	/**
	 * Starts the stand-in on the port, or returns the running one. One started from another class
	 * loader of this JVM (another Robolectric sandbox) is found through the system properties.
	 */
	public static synchronized ShopServer start(int port) {
		Object[] shared = (Object[]) System.getProperties().get(SHARED + port);
		if (running != null && !System.getProperties().containsKey(SHARED + running.port)) {
			running = null; // stopped through another class loader
		}
		if (running == null && shared != null) {
			running = new ShopServer((HttpServer) shared[0], (Runnable) shared[1], port);
		} else if (running == null) {
			try {
				ShopState state = ShopState.load();
				HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
				running = new ShopServer(http, null, port);
				running.s = state;
				http.createContext("/", running);
				http.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "shop-stand-in");
					t.setDaemon(true);
					return t;
				}));
				http.start();
				System.getProperties().put(SHARED + port, new Object[] {http, running.resetter});
			} catch (IOException e) {
				throw new UncheckedIOException("shop stand-in: port " + port, e);
			}
		}
		return running;
	}

	/** Back to the seed: carts, orders, sessions and changes are gone. */
	public void reset() {
		resetter.run();
	}

	public void stop() {
		http.stop(0);
		System.getProperties().remove(SHARED + port);
		synchronized (ShopServer.class) {
			running = running == this ? null : running;
		}
	}

	/** {@code java -cp <test classes>:<gson> de.velsaren.shopstub.ShopServer [port]} in the project root; port 8089 by default. */
	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		start(port);
		System.out.println("shop stand-in on http://localhost:" + port + "/api");
	}

	/** A request: decoded path segments, query, body, base URL (from Host) and session cookie. */
	private static final class Req {
		final String method, body, base;
		final String[] segs;
		final Map<String, String> query;
		String session;

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			segs = Arrays.stream(ex.getRequestURI().getRawPath().split("/")).filter(p -> !p.isEmpty()).map(ShopServer::decode).toArray(String[]::new);
			query = form(ex.getRequestURI().getRawQuery());
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try (InputStream in = ex.getRequestBody()) {
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0;) {
					buf.write(b, 0, n);
				}
			}
			body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
			String host = ex.getRequestHeaders().getFirst("Host");
			base = "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort());
			for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
				for (String c : header.split(";")) {
					session = c.trim().startsWith("SHOPSESSION=") ? c.trim().substring(12) : session;
				}
			}
		}

		JsonObject json() {
			return JsonParser.parseString(body).getAsJsonObject();
		}

		/** The path's * parts when method and path match the pattern, else null. */
		String[] at(String method, String pattern) {
			String[] p = pattern.substring(1).split("/");
			List<String> found = new ArrayList<>();
			for (int i = 0; i < p.length && p.length == segs.length; i++) {
				if (p[i].equals("*")) {
					found.add(segs[i]);
				} else if (!p[i].equals(segs[i])) {
					return null;
				}
			}
			return this.method.equals(method) && p.length == segs.length ? found.toArray(new String[0]) : null;
		}
	}

	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		String cookie;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String> form(String raw) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String pair : raw != null ? raw.split("&") : new String[0]) {
			if (pair.indexOf('=') > 0) {
				map.put(decode(pair.substring(0, pair.indexOf('='))), decode(pair.substring(pair.indexOf('=') + 1)));
			}
		}
		return map;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Req q = new Req(ex);
			synchronized (this) {
				reply = route(q);
			}
		} catch (Fail f) {
			reply = json(f.status, f.field == null ? obj("message", f.getMessage()) : error(f.field, f.getMessage()));
		} catch (RuntimeException e) { // unparsable bodies, missing fields, numbers that aren't
			reply = json(400, error("request", "Ungültige Anfrage: " + e));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		if (reply.cookie != null) {
			ex.getResponseHeaders().add("Set-Cookie", reply.cookie);
		}
		ex.sendResponseHeaders(reply.status, reply.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(reply.body);
		}
	}

	private Reply route(Req q) {
		String[] m;
		Customer c;
		JsonObject body;
		if (q.at("GET", "/api/shops") != null) {
			JsonArray shops = s.seed.getAsJsonArray("shops").deepCopy();
			shops.forEach(shop -> obj("domain", q.base, "api_endpoint", q.base + "/api").entrySet().forEach(e -> shop.getAsJsonObject().add(e.getKey(), e.getValue())));
			return json(200, shops);
		} else if (q.at("GET", "/api/category") != null) {
			JsonArray categories = new JsonArray();
			for (JsonElement e : s.seed.getAsJsonArray("categories")) {
				JsonObject cat = e.getAsJsonObject().deepCopy();
				cat.addProperty("image_path", img(q, "cat-" + cat.get("name").getAsString()));
				if (!s.listed(cat.remove("products").getAsJsonArray()).isEmpty()) {
					categories.add(cat);
				}
			}
			JsonObject o = shopValues();
			o.add("categories", categories);
			return json(200, o);
		} else if ((m = q.at("GET", "/api/product/channel/*")) != null) {
			if (!s.seed.getAsJsonObject("channels").has(m[0])) {
				throw new Fail(404, "channel", "Kanal " + m[0] + " unbekannt.");
			}
			return json(200, overview(s.listed(s.seed.getAsJsonObject("channels").getAsJsonArray(m[0])), q));
		} else if ((m = q.at("GET", "/api/product/category/*")) != null) {
			return json(200, overview(s.listed(s.category(m[0]).getAsJsonArray("products")), q));
		} else if ((m = q.at("GET", "/api/product/crossselling/*")) != null) {
			return json(200, page(s.crossSelling(Integer.parseInt(m[0])), 1, 2, q, session(q)));
		} else if ((m = q.at("GET", "/api/product/*")) != null) {
			return json(200, product(s.product(Integer.parseInt(m[0])), q, session(q)));
		} else if (q.at("GET", "/api/search") != null) {
			List<Product> found = s.search(intParam(q, "price_from", null), intParam(q, "price_to", null));
			return json(200, page(found, intParam(q, "page", 1), intParam(q, "page_size", 10), q, session(q)));
		} else if ((m = q.at("GET", "/api/winecellar/customer_id/*/limit/*/page/*/sorting/*")) != null) {
			c = me(q, m[0]);
			return json(200, page(s.cellar(c, m[3]), Integer.parseInt(m[2]), Integer.parseInt(m[1]), q, c));
		} else if (q.at("POST", "/api/winecellar") != null) {
			c = me(q, q.query.get("customer_id"));
			if (!"favorite".equals(q.query.get("winecellar_action"))) {
				throw new Fail(400, "winecellar_action", "Aktion " + q.query.get("winecellar_action") + " unbekannt.");
			}
			int id = Integer.parseInt(q.query.get("product_id"));
			return json(200, obj("favorite_action", s.toggleFavourite(c, id) ? "MARKED_FAVORITE" : "UNMARKED_FAVORITE", "product_id", id));
		} else if ((m = q.at("GET", "/api/cart/customer_id/*/device_id/*")) != null) {
			Cart cart = s.cart(me(q, m[0]), m[1]);
			if (cart == null) {
				throw new Fail(404, "cart", "Es gibt keinen Warenkorb.");
			}
			return json(200, cart(cart, q));
		} else if ((m = q.at("PUT", "/api/cart/customer_id/*/device_id/*")) != null) {
			c = me(q, m[0]);
			return json(200, s.putCart(c, m[1], JsonParser.parseString(q.body).getAsJsonArray()));
		} else if ((m = q.at("DELETE", "/api/cart/customer_id/*/device_id/*/product_id/*")) != null) {
			return json(200, obj("product_id", Integer.parseInt(m[2]), "removed_qty", s.deleteFromCart(me(q, m[0]), m[1], Integer.parseInt(m[2]))));
		} else if (q.at("PUT", "/api/salesrule") != null) {
			c = me(q, str(body = q.json(), "customer_id"));
			return json(200, s.applySalesrule(c, str(body, "device_id"), num(body, "salesrule_id")));
		} else if ((m = q.at("POST", "/api/code/cart_id/*")) != null) {
			Cart cart = s.cartById(c = me(q, null), Integer.parseInt(m[0]));
			JsonArray codes = JsonParser.parseString(q.body).getAsJsonArray();
			return json(200, obj("status", "OK", "message", s.redeem(c, cart, codes.size() > 0 ? str(codes.get(0).getAsJsonObject(), "code") : null)));
		} else if (q.at("POST", "/api/order") != null) {
			Order order = s.order(me(q, str(body = q.json(), "customer_id")), body);
			boolean pending = order.status.equals("pending");
			return json(200, obj("status", order.status.equals("paid") ? "ok" : pending ? "redirect" : "canceled", "order_id", order.id,
					"order_number", orderNumber(order), "grand_total", order.total, "redirect_url", pending ? q.base + "/api/payment-page/" + order.id : null,
					"success_url", pending ? q.base + "/api/payment-success/" + order.id : null));
		} else if ((m = q.at("GET", "/api/payment-page/*")) != null) {
			Order order = s.order(Integer.parseInt(m[0]));
			String name = s.payment(order.method) != null ? str(s.payment(order.method), "display_name") : order.method, url = q.base + "/api/payment-";
			return !order.status.equals("pending") ? html(409, name, "", "<p>Bestellung " + orderNumber(order) + ": " + order.status + ".</p>")
					: html(200, name, "<meta http-equiv=\"refresh\" content=\"5;url=" + url + "success/" + order.id + "\">", "<p>Bestellung "
							+ orderNumber(order) + " über <b>" + eur(order.total) + "</b></p><p><a href=\"" + url + "success/" + order.id
							+ "\">Jetzt bezahlen</a></p><p><a href=\"" + url + "cancel/" + order.id + "\">Abbrechen</a></p><p>(In 5 s wird bezahlt.)</p>");
		} else if ((m = q.at("GET", "/api/payment-success/*")) != null || (m = q.at("GET", "/api/payment-cancel/*")) != null) {
			Order order = s.order(Integer.parseInt(m[0]));
			boolean pay = q.segs[1].equals("payment-success");
			s.settle(order, pay);
			return html(order.status.equals(pay ? "paid" : "canceled") ? 200 : 409, "Bestellung " + orderNumber(order), "",
					"<p>" + eur(order.total) + (order.status.equals("paid") ? ": bezahlt, vielen Dank!" : ": nicht bezahlt, storniert.") + "</p>");
		} else if (q.at("POST", "/api/auth") != null) {
			return loggedIn(s.login(form(q.body).get("username"), form(q.body).get("password")));
		} else if (q.at("POST", "/api/auth/facebook") != null) {
			return loggedIn(s.facebook(form(q.body).get("access_token")));
		} else if (q.at("POST", "/api/customer") != null) {
			return loggedIn(s.register(q.json()));
		} else if ((m = q.at("GET", "/api/customer/*")) != null) {
			return json(200, customer(me(q, m[0])));
		} else if ((m = q.at("PUT", "/api/customer/*")) != null) {
			s.updateCustomer(c = me(q, m[0]), q.json());
			return json(200, customer(c));
		} else if ((m = q.at("PUT", "/api/customer-info/*")) != null) {
			(c = me(q, m[0])).deviceInfo = q.json();
			return json(200, customer(c));
		} else if ((m = q.at("GET", "/api/payments/*")) != null) {
			me(q, m[0]);
			return json(200, s.seed.getAsJsonArray("payments"));
		} else if (q.at("POST", "/api/pseudo-creditcard") != null) {
			c = me(q, num(body = q.json(), "customer_id") > 0 ? str(body, "customer_id") : null);
			return json(200, obj("creditcard_id", s.addCard(c, body)));
		} else if ((m = q.at("DELETE", "/api/pseudo-creditcard/*")) != null) {
			s.deleteCard(c = me(q, null), Integer.parseInt(m[0]));
			return json(200, customer(c));
		} else if (q.at("POST", "/api/address") != null) {
			s.addAddress(c = me(q, num(body = q.json(), "customer_id") > 0 ? str(body, "customer_id") : null), body);
			return json(200, customer(c));
		} else if ((m = q.at("PUT", "/api/address/*")) != null) {
			s.updateAddress(c = me(q, null), Integer.parseInt(m[0]), q.json());
			return json(200, customer(c));
		} else if ((m = q.at("DELETE", "/api/address/*")) != null) {
			s.deleteAddress(c = me(q, null), Integer.parseInt(m[0]));
			return json(200, customer(c));
		} else if ((m = q.at("GET", "/api/password/username/*")) != null) {
			if ((c = s.customerByEmail(m[0])) == null) {
				throw new Fail(400, "username", "Zu dieser E-Mail-Adresse gibt es kein Kundenkonto.");
			}
			c.passwordResets++;
			return json(200, obj("status", "ok", "message", "Ein Link zum Zurücksetzen ging an " + c.email + "."));
		} else if ((m = q.at("POST", "/api/sepa-mandate/*")) != null) {
			return json(200, s.mandate(me(q, m[0]), q.json()));
		} else if ((m = q.at("GET", "/api/page/*")) != null && s.seed.getAsJsonObject("pages").has(m[0])) {
			JsonObject page = s.seed.getAsJsonObject("pages").getAsJsonObject(m[0]);
			StringBuilder text = new StringBuilder();
			page.getAsJsonArray("paragraphs").forEach(p -> text.append("<p>").append(p.getAsString()).append("</p>"));
			return html(200, str(page, "title"), "", text.toString());
		} else if ((m = q.at("GET", "/get-product-pdf/id/*")) != null) {
			return new Reply(200, "application/pdf", pdf(s.product(Integer.parseInt(m[0]))));
		} else if ((m = q.at("GET", "/img/*")) != null && m[0].endsWith(".png")) {
			return new Reply(200, "image/png", png(m[0].substring(0, m[0].length() - 4)));
		} else if (q.at("POST", "/post-gateway") != null) {
			return gateway(form(q.body));
		}
		throw new Fail(404, "path", "Unbekannt: " + q.method + " /" + String.join("/", q.segs));
	}

	/** The customer of the session cookie, or null. */
	private Customer session(Req q) {
		Integer id = q.session != null ? s.sessions.get(q.session) : null;
		return id != null ? s.customers.get(id) : null;
	}

	/** The session's customer, who must be the call's customer id when it names one; else 403. */
	private Customer me(Req q, String customerId) {
		Customer c = session(q);
		if (c == null || customerId != null && c.id != Integer.parseInt(customerId)) {
			throw new Fail(403, "session", c == null ? "Bitte melden Sie sich an." : "Kein Zugriff auf dieses Kundenkonto.");
		}
		return c;
	}

	private Reply loggedIn(Customer c) {
		Reply reply = json(200, customer(c));
		reply.cookie = "SHOPSESSION=" + s.openSession(c) + "; Path=/; Max-Age=2592000; HttpOnly";
		return reply;
	}

	private static Integer intParam(Req q, String key, Integer fallback) {
		String v = q.query.get(key);
		return v == null || v.isEmpty() ? fallback : Integer.valueOf((int) Math.round(Double.parseDouble(v)));
	}

	private static String img(Req q, String name) {
		return q.base + "/img/" + name + ".png";
	}

	private JsonObject shopValues() {
		return obj("servertime", now(), "currency", s.settings.get("currency"), "shipping_costs", s.setting("shipping_costs"),
				"shipping_free_qty", s.setting("shipping_free_qty"), "tax", s.setting("tax"), "invite_friend_amount", s.setting("invite_friend_amount"));
	}

	/** The seed data with stock (less reservations), dates, price per litre, image URLs, and is_favourite with a session. */
	private JsonObject product(Product p, Req q, Customer c) {
		JsonObject o = p.seed.deepCopy();
		Arrays.asList("start_in", "end_in", "new_for", "images", "hidden").forEach(o::remove);
		obj("stock", s.available(p, null), "start_date", p.start, "end_date", p.end, "new_until_date", p.newUntil, "price_liter",
				Math.round(p.price / (0.75f * p.unitQty)), "preview_image", img(q, "p" + p.id + "-preview"), "is_favourite",
				c == null ? null : c.cellar.containsKey(p.id) && c.cellar.get(p.id).favourite).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
		String[][] kinds = {{"images", ""}, {"mobile_images", "m"}, {"thumbnails", "t"}, {"mobile_thumbnails", "mt"}};
		for (String[] kind : kinds) {
			JsonArray urls = new JsonArray();
			for (int i = 1; i <= num(p.seed, "images"); i++) {
				urls.add(img(q, "p" + p.id + "-" + i + kind[1]));
			}
			o.add(kind[0], urls);
		}
		return o;
	}

	private JsonObject overview(List<Product> products, Req q) {
		JsonObject o = shopValues();
		JsonArray list = new JsonArray();
		products.forEach(p -> list.add(product(p, q, session(q))));
		o.add("products", list);
		return o;
	}

	/** PaginationProducts: page (from 1) of the list, limit per page. */
	private JsonObject page(List<Product> all, int page, int limit, Req q, Customer c) {
		if (page < 1 || limit < 1) {
			throw new Fail(400, "page", "Seite und Seitengröße müssen positiv sein.");
		}
		JsonArray list = new JsonArray();
		all.stream().skip((page - 1L) * limit).limit(limit).forEach(p -> list.add(product(p, q, c)));
		return obj("pagination", obj("act_page", page, "limit", limit, "number_pages", (all.size() + limit - 1) / limit), "products", list);
	}

	private JsonObject customer(Customer c) {
		return obj("customer_id", c.id, "email", c.email, "first_name", c.firstName, "last_name", c.lastName, "gender", c.gender, "dob", c.dob,
				"invitecode", c.invitecode, "addresses", c.addresses, "shipping_address", s.defaultAddress(c, "is_default_shipping"),
				"billing_address", s.defaultAddress(c, "is_default_billing"), "payment", obj("cc", c.cards));
	}

	private JsonObject cart(Cart cart, Req q) {
		JsonArray items = new JsonArray(), goodies = new JsonArray();
		cart.items.forEach((id, qty) -> items.add(obj("product_id", id, "name", s.product(id).title, "price", s.product(id).price, "qty", qty, "free_qty", 0)));
		cart.goodies.forEach((rule, id) -> items.add(obj("product_id", id, "name", s.product(id).title, "price", s.product(id).price, "qty", 1,
				"free_qty", 1, "salesrule_id", rule)));
		for (JsonElement e : s.seed.getAsJsonArray("goodies")) {
			JsonObject goody = e.getAsJsonObject().deepCopy();
			goody.remove("min_qty");
			goody.addProperty("is_applicable", s.goodyApplicable(cart, e.getAsJsonObject()));
			goody.addProperty("image", img(q, "goody-" + goody.get("salesrule_id")));
			goodies.add(goody);
		}
		JsonObject coupons = new JsonObject();
		cart.coupons.forEach((code, coupon) -> coupons.add(code, coupon.get("value")));
		int[] t = s.totals(cart);
		return obj("cart_id", cart.id, "expires_in_seconds", Math.max(0, (cart.expiresAt - System.currentTimeMillis() + 999) / 1000), "items", items,
				"goodies", goodies, "subtotal", t[0], "shipping_total", t[1], "discount_total", t[2], "grand_total", t[3], "tax_total", t[4],
				"coupon_codes", coupons);
	}

	private static String orderNumber(Order order) {
		return String.format("1%07d", order.id);
	}

	private static Reply json(int status, JsonElement body) {
		return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
	}

	private static JsonObject error(String field, String message) {
		return obj("errors", obj(field, Collections.singletonList(message)));
	}

	private static Reply html(int status, String title, String head, String body) {
		return new Reply(status, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\""
				+ "width=device-width\">" + head + "<title>" + title + "</title></head><body style=\"font-family:sans-serif\"><h2>" + title + "</h2>"
				+ body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/** creditcardcheck: VALID with pseudo and truncated number for a Luhn-valid number whose expiry (yyMM) is not past, else ERROR. */
	private Reply gateway(Map<String, String> f) {
		String pan = String.valueOf(f.get("cardpan")).replaceAll("\\s", ""), expiry = String.valueOf(f.get("cardexpiredate")), out;
		int sum = 0;
		for (int i = 0; i < pan.length(); i++) {
			int d = pan.charAt(pan.length() - 1 - i) - '0';
			sum += i % 2 == 0 ? d : d * 2 > 9 ? d * 2 - 9 : d * 2;
		}
		if (!"creditcardcheck".equals(f.get("request"))) {
			out = "status=ERROR\nerrorcode=1\nerrormessage=Parameter {request} faulty or missing\ncustomermessage=Die Anfrage ist ungültig.\n";
		} else if (!pan.matches("\\d{12,19}") || sum % 10 != 0) {
			out = "status=ERROR\nerrorcode=877\nerrormessage=Invalid card number\ncustomermessage=Die Kartennummer ist ungültig.\n";
		} else if (!expiry.matches("\\d{4}") || !expiryValid(2000 + Integer.parseInt(expiry.substring(0, 2)), Integer.parseInt(expiry.substring(2)))) {
			out = "status=ERROR\nerrorcode=33\nerrormessage=Expiry date invalid, incorrect or in the past\ncustomermessage=Die Karte ist abgelaufen.\n";
		} else {
			String truncated = pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "X") + pan.substring(pan.length() - 4), pseudo;
			try {
				BigInteger hash = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(pan.getBytes(StandardCharsets.US_ASCII)));
				pseudo = String.format("9%018d", hash.mod(BigInteger.TEN.pow(18)));
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
			s.pseudoPans.put(pseudo, truncated);
			out = "status=VALID\npseudocardpan=" + pseudo + "\ntruncatedcardpan=" + truncated + "\ncardtype=" + f.get("cardtype") + "\ncardexpiredate=" + expiry + "\n";
		}
		return new Reply(200, "text/plain; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
	}

	/** A one-page A4 PDF (Helvetica, WinAnsi) with the product's data. */
	private static byte[] pdf(Product p) {
		JsonObject o = p.seed;
		List<String> lines = new ArrayList<>(Arrays.asList(p.title, str(o, "attributes_category_country"), "",
				String.format(Locale.GERMANY, "Preis: %.2f EUR (%.2f EUR/l)", p.price / 100.0, p.price / (0.75 * p.unitQty) / 100.0),
				"Angebot bis " + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(new Date(p.end * 1000L)), ""));
		StringBuilder line = new StringBuilder();
		for (String word : (str(o, "description") + " " + str(o, "description_long").replaceAll("<[^>]*>", " ")).trim().split("\\s+")) {
			if (line.length() + word.length() > 85) {
				lines.add(line.toString().trim());
				line.setLength(0);
			}
			line.append(word).append(' ');
		}
		lines.addAll(Arrays.asList(line.toString().trim(), ""));
		for (JsonElement e : o.has("critics") ? o.getAsJsonArray("critics") : new JsonArray()) {
			JsonObject k = e.getAsJsonObject();
			lines.add(str(k, "name") + ": " + str(k, "rating") + " / " + str(k, "max_unit_measure") + " " + str(k, "unit_measure"));
		}
		lines.add(str(o, "legal_info"));
		StringBuilder content = new StringBuilder();
		for (int i = 0, y = 790; i < lines.size(); y -= i++ == 0 ? 26 : 16) {
			content.append(String.format("BT /F%d %d Tf 50 %d Td (%s) Tj ET\n", i == 0 ? 2 : 1, i == 0 ? 18 : 11, y, pdfText(lines.get(i))));
		}
		String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R /F2 5 0 R >> >> /Contents 6 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream", "<< /Title (" + pdfText(p.title) + ") >>"};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append("xref\n0 8\n").append(xref).append("trailer\n<< /Size 8 /Root 1 0 R /Info 7 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1); // one char per byte (pdfText), so the offsets hold
	}

	private static String pdfText(String s) {
		return s.replaceAll("([()\\\\])", "\\\\$1").replaceAll("[^\\x00-\\xff]", "?");
	}

	/** A solid RGB PNG, colour and size from the name (categories and previews wide, thumbnails and goodies small). */
	private static byte[] png(String name) {
		boolean wide = name.startsWith("cat-") || name.endsWith("-preview"), small = !wide && (name.endsWith("t") || name.startsWith("goody-"));
		int w = wide ? 640 : small ? 160 : 400, h = wide ? 360 : small ? 160 : 600, hash = name.hashCode();
		byte[] row = new byte[1 + 3 * w];
		for (int x = 0; x < 3 * w; x++) {
			row[1 + x] = (byte) (new int[] {80, 40, 60}[x % 3] + ((hash >> (8 * (x % 3))) & 0x7F));
		}
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < h; y++) {
					z.write(row);
				}
			}
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
			chunk(out, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}
}
