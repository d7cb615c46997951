/*
 * Stand-in for the shop's server and the payment gateway, which can't be had here: the in-memory
 * shop state, seeded from stubs/shop/seed.json, and the shop rules that ShopServer's routes compute
 * their replies with. Test source path only; no part of the app.
 */
package de.velsaren.shopstub;

import com.google.gson.*;

import java.io.*;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.stream.Collectors;

/** Shop state and rules; ShopServer calls it under one lock. Times are seconds and amounts cents, as the app reads them. */
class ShopState {

	/** An error reply: status and the body {"errors":{field:[message]}}, or {"message"} when field is null. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		final String field;

		Fail(int status, String field, String message) {
			super(message);
			this.status = status;
			this.field = field;
		}
	}

	static class Product {
		int id, price, stock, maxInCart, unitQty;
		long start, end;
		Long newUntil;
		boolean hidden;
		String title;
		JsonObject seed;
	}

	static class CellarEntry {
		long orderedAt; // 0: never ordered
		boolean favourite;
	}

	static class Customer {
		int id, passwordResets;
		String email, password, firstName, lastName, gender, invitecode, facebookToken;
		Long dob;
		JsonObject deviceInfo;
		final List<JsonObject> addresses = new ArrayList<>(), cards = new ArrayList<>(); // cards: newest first
		final Map<Integer, CellarEntry> cellar = new LinkedHashMap<>();
		final Map<String, JsonObject> mandates = new HashMap<>();
		final Set<String> usedCoupons = new HashSet<>();
	}

	static class Cart {
		int id, customerId;
		String device;
		long expiresAt; // millis
		final Map<Integer, Integer> items = new LinkedHashMap<>(); // product id -> qty
		final Map<Integer, Integer> goodies = new LinkedHashMap<>(); // salesrule id -> product id
		final Map<String, JsonObject> coupons = new LinkedHashMap<>();
	}

	static class Order {
		int id, customerId, total;
		String status, method; // status: paid, pending (payment page), canceled
		final Map<Integer, Integer> items = new LinkedHashMap<>();
	}

	final JsonObject seed, settings;
	final Map<Integer, Product> products = new LinkedHashMap<>();
	final Map<Integer, Customer> customers = new LinkedHashMap<>();
	final Map<String, Cart> carts = new LinkedHashMap<>(); // customer id + "/" + device id
	final Map<Integer, Order> orders = new HashMap<>();
	final Map<String, Integer> sessions = new HashMap<>(); // SHOPSESSION cookie -> customer id
	final Map<String, String> pseudoPans = new HashMap<>(); // issued by the gateway: pseudo -> truncated number
	final long loadedAt = now();
	int nextCustomer = 5001, nextAddress = 6001, nextCard = 7001, nextCart = 8001, nextOrder = 1, nextMandate = 1;

	static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	/** Reads -Dshopstub.seed, else stubs/shop/seed.json in the working dir (the project root) or a parent. */
	static ShopState load() {
		File file = new File(System.getProperty("shopstub.seed", "stubs/shop/seed.json")).getAbsoluteFile();
		for (File dir = new File("").getAbsoluteFile().getParentFile(); !file.isFile() && dir != null; dir = dir.getParentFile()) {
			file = new File(dir, "stubs/shop/seed.json");
		}
		try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			return new ShopState(JsonParser.parseReader(r).getAsJsonObject());
		} catch (IOException e) {
			throw new UncheckedIOException("shop stand-in: no stubs/shop/seed.json in or above " + new File("").getAbsolutePath(), e);
		}
	}

	private ShopState(JsonObject seed) {
		this.seed = seed;
		settings = seed.getAsJsonObject("settings");
		for (JsonElement e : seed.getAsJsonArray("products")) {
			JsonObject o = e.getAsJsonObject();
			Product p = new Product();
			p.seed = o;
			p.id = num(o, "product_id");
			p.title = str(o, "title");
			p.price = num(o, "price");
			p.stock = num(o, "stock");
			p.maxInCart = num(o, "max_in_cart");
			p.unitQty = Math.max(1, num(o, "unit_qty"));
			p.start = loadedAt + num(o, "start_in");
			p.end = loadedAt + num(o, "end_in");
			p.newUntil = o.has("new_for") ? loadedAt + num(o, "new_for") : null;
			p.hidden = o.has("hidden");
			products.put(p.id, p);
		}
		for (JsonElement e : seed.getAsJsonArray("customers")) {
			JsonObject o = e.getAsJsonObject();
			Customer c = newCustomer(num(o, "customer_id"), str(o, "email"), str(o, "first_name"), str(o, "last_name"));
			c.password = str(o, "password");
			c.gender = str(o, "gender");
			c.dob = o.get("dob").getAsLong();
			c.invitecode = str(o, "invitecode");
			for (JsonElement a : o.getAsJsonArray("addresses")) {
				c.addresses.add(a.getAsJsonObject().deepCopy());
				c.addresses.get(c.addresses.size() - 1).addProperty("customer_id", c.id);
			}
			for (JsonElement k : o.getAsJsonArray("cards")) {
				JsonObject card = k.getAsJsonObject().deepCopy();
				card.addProperty("customer_id", c.id);
				card.addProperty("expire_year", Calendar.getInstance().get(Calendar.YEAR) + card.remove("expire_year_in").getAsInt());
				pseudoPans.put(str(card, "pseudo_card_pan"), str(card, "truncated_card_pan"));
				c.cards.add(card);
			}
			for (JsonElement w : o.getAsJsonArray("winecellar")) {
				CellarEntry entry = new CellarEntry();
				entry.orderedAt = loadedAt - num(w.getAsJsonObject(), "ordered_ago");
				entry.favourite = w.getAsJsonObject().get("favourite").getAsBoolean();
				c.cellar.put(num(w.getAsJsonObject(), "product_id"), entry);
			}
		}
	}

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/** A JSON object of key, value pairs (values as Gson writes them; null ones are left out of replies). */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
		}
		return o;
	}

	static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	static int num(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
	}

	/** 400 for the first of the keys that is missing or blank. */
	static void require(JsonObject o, String... keys) {
		for (String key : keys) {
			if (str(o, key) == null || str(o, key).trim().isEmpty()) {
				throw new Fail(400, key, "Bitte ausfüllen.");
			}
		}
	}

	int setting(String key) {
		return num(settings, key);
	}

	static String eur(int cents) {
		return String.format(Locale.GERMANY, "%,.2f €", cents / 100.0);
	}

	JsonObject payment(String code) {
		for (JsonElement e : seed.getAsJsonArray("payments")) {
			if (e.getAsJsonObject().get("code").getAsString().equals(code)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	Product product(int id) {
		Product p = products.get(id);
		if (p == null) {
			throw new Fail(404, "product_id", "Produkt " + id + " unbekannt.");
		}
		return p;
	}

	/** Shown in categories, channels and search: not hidden, started and not yet ended. */
	boolean listed(Product p) {
		return !p.hidden && p.start <= now() && p.end > now();
	}

	List<Product> listed(JsonArray ids) {
		List<Product> list = new ArrayList<>();
		for (JsonElement id : ids) {
			if (products.containsKey(id.getAsInt()) && listed(products.get(id.getAsInt()))) {
				list.add(products.get(id.getAsInt()));
			}
		}
		return list;
	}

	/** Stock less the units in live carts other than except (a goody holds one). */
	int available(Product p, Cart except) {
		purgeCarts();
		int n = p.stock;
		for (Cart cart : carts.values()) {
			if (cart != except) {
				n -= cart.items.getOrDefault(p.id, 0) + (cart.goodies.containsValue(p.id) ? 1 : 0);
			}
		}
		return Math.max(0, n);
	}

	boolean soldOut(Product p) {
		return available(p, null) <= 0 || p.end <= now();
	}

	JsonObject category(String name) {
		for (JsonElement e : seed.getAsJsonArray("categories")) {
			if (str(e.getAsJsonObject(), "name").equalsIgnoreCase(name)) {
				return e.getAsJsonObject();
			}
		}
		throw new Fail(404, "category", "Kategorie " + name + " unbekannt.");
	}

	/** Up to two available products sharing a category with id, the closest in price first. */
	List<Product> crossSelling(int id) {
		Product base = product(id);
		Set<Product> found = new LinkedHashSet<>();
		for (JsonElement e : seed.getAsJsonArray("categories")) {
			List<Product> members = listed(e.getAsJsonObject().getAsJsonArray("products"));
			if (members.contains(base)) {
				found.addAll(members);
			}
		}
		return found.stream().filter(p -> p != base && !soldOut(p))
				.sorted(Comparator.comparingInt((Product p) -> Math.abs(p.price - base.price)).thenComparingInt(p -> p.id))
				.limit(2).collect(Collectors.toList());
	}

	/** Listed products priced from..to whole euros (null: open), cheapest first. */
	List<Product> search(Integer from, Integer to) {
		return products.values().stream()
				.filter(p -> listed(p) && (from == null || p.price >= from * 100) && (to == null || p.price <= to * 100))
				.sorted(Comparator.comparingInt((Product p) -> p.price).thenComparingInt(p -> p.id)).collect(Collectors.toList());
	}

	/** The wine cellar (ordered or favourite products) in a sorting: aprice, dprice, avail, fav or datum. */
	List<Product> cellar(Customer c, String sorting) {
		Comparator<Product> byDate = Comparator.comparingLong(p -> -c.cellar.get(p.id).orderedAt);
		Map<String, Comparator<Product>> sortings = new HashMap<>();
		sortings.put("aprice", Comparator.comparingInt(p -> p.price));
		sortings.put("dprice", Comparator.comparingInt(p -> -p.price));
		sortings.put("avail", Comparator.comparing((Product p) -> soldOut(p)).thenComparing(byDate));
		sortings.put("fav", Comparator.comparing((Product p) -> !c.cellar.get(p.id).favourite).thenComparing(byDate));
		sortings.put("datum", byDate);
		if (!sortings.containsKey(sorting)) {
			throw new Fail(400, "sorting", "Sortierung " + sorting + " unbekannt.");
		}
		return c.cellar.keySet().stream().map(this::product).sorted(sortings.get(sorting).thenComparingInt(p -> p.id))
				.collect(Collectors.toList());
	}

	/** Toggles the favourite mark (a product not in the cellar joins it); returns the new mark. */
	boolean toggleFavourite(Customer c, int id) {
		product(id);
		CellarEntry entry = c.cellar.computeIfAbsent(id, k -> new CellarEntry());
		entry.favourite = !entry.favourite;
		if (!entry.favourite && entry.orderedAt == 0) {
			c.cellar.remove(id);
		}
		return entry.favourite;
	}

	Customer customerByEmail(String email) {
		return customers.values().stream().filter(c -> c.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
	}

	private Customer newCustomer(int id, String email, String firstName, String lastName) {
		Customer c = new Customer();
		c.id = id;
		c.email = email;
		c.firstName = firstName;
		c.lastName = lastName;
		String letters = firstName.toUpperCase(Locale.ROOT).replaceAll("[^A-Z]", "");
		c.invitecode = letters.substring(0, Math.min(4, letters.length())) + Integer.toString(id * 7919 % 46656, 36).toUpperCase(Locale.ROOT);
		customers.put(id, c);
		return c;
	}

	String openSession(Customer c) {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, c.id);
		return token;
	}

	Customer login(String email, String password) {
		if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
			throw new Fail(400, "login", "Bitte E-Mail-Adresse und Passwort angeben.");
		}
		Customer c = customerByEmail(email);
		if (c == null || !password.equals(c.password)) {
			throw new Fail(401, "login", "E-Mail-Adresse oder Passwort falsch.");
		}
		return c;
	}

	Customer register(JsonObject body) {
		require(body, "email", "first_name", "last_name", "password");
		if (customerByEmail(str(body, "email")) != null) {
			throw new Fail(400, "email", "Diese E-Mail-Adresse ist bereits registriert.");
		}
		checkGender(body);
		Customer c = newCustomer(nextCustomer++, str(body, "email").trim(), str(body, "first_name").trim(), str(body, "last_name").trim());
		c.password = str(body, "password");
		c.gender = str(body, "gender");
		return c;
	}

	private static void checkGender(JsonObject body) {
		if (str(body, "gender") != null && !str(body, "gender").matches("male|female")) {
			throw new Fail(400, "gender", "Bitte eine Anrede wählen.");
		}
	}

	/** The customer of a Facebook access token; a new one for an unknown token. */
	Customer facebook(String token) {
		if (token == null || token.isEmpty()) {
			throw new Fail(401, "access_token", "Anmeldung mit Facebook fehlgeschlagen.");
		}
		for (Customer c : customers.values()) {
			if (token.equals(c.facebookToken)) {
				return c;
			}
		}
		Customer c = newCustomer(nextCustomer, "fb." + nextCustomer++ + "@facebook.example", "Facebook", "Kunde");
		c.facebookToken = token;
		return c;
	}

	/** PUT /customer: the names, gender and dob the body carries. */
	void updateCustomer(Customer c, JsonObject body) {
		checkGender(body);
		c.firstName = body.has("first_name") ? str(body, "first_name") : c.firstName;
		c.lastName = body.has("last_name") ? str(body, "last_name") : c.lastName;
		c.gender = body.has("gender") ? str(body, "gender") : c.gender;
		c.dob = body.has("dob") && !body.get("dob").isJsonNull() ? Long.valueOf(body.get("dob").getAsLong()) : c.dob;
	}

	JsonObject address(Customer c, int id) {
		return c.addresses.stream().filter(a -> num(a, "address_id") == id).findFirst()
				.orElseThrow(() -> new Fail(404, "address_id", "Adresse " + id + " unbekannt."));
	}

	JsonObject defaultAddress(Customer c, String flag) {
		return c.addresses.stream().filter(a -> num(a, flag) == 1).findFirst().orElse(null);
	}

	/** The first address of a customer becomes the default for shipping and billing. */
	void addAddress(Customer c, JsonObject body) {
		require(body, "first_name", "last_name", "street", "zip", "city");
		JsonObject a = body.deepCopy();
		a.addProperty("address_id", nextAddress++);
		a.addProperty("customer_id", c.id);
		for (String flag : new String[] {"is_packstation", "is_default_billing", "is_default_shipping"}) {
			a.addProperty(flag, num(body, flag) == 1 || !flag.equals("is_packstation") && defaultAddress(c, flag) == null ? 1 : 0);
		}
		c.addresses.add(a);
		moveFlags(c, a);
	}

	void updateAddress(Customer c, int id, JsonObject body) {
		JsonObject a = address(c, id);
		body.entrySet().stream().filter(e -> !e.getKey().matches("address_id|customer_id") && !e.getValue().isJsonNull())
				.forEach(e -> a.add(e.getKey(), e.getValue()));
		moveFlags(c, a);
	}

	/** A deleted default passes its flag on to the first address left. */
	void deleteAddress(Customer c, int id) {
		JsonObject a = address(c, id);
		c.addresses.remove(a);
		for (String flag : new String[] {"is_default_billing", "is_default_shipping"}) {
			if (num(a, flag) == 1 && !c.addresses.isEmpty()) {
				c.addresses.get(0).addProperty(flag, 1);
			}
		}
	}

	/** The default flags a carries are taken from the customer's other addresses. */
	private static void moveFlags(Customer c, JsonObject a) {
		for (String flag : new String[] {"is_default_billing", "is_default_shipping"}) {
			for (JsonObject other : c.addresses) {
				if (other != a && num(a, flag) == 1) {
					other.addProperty(flag, 0);
				}
			}
		}
	}

	/** Stores a card the gateway has checked; it becomes payment.cc[0]. */
	int addCard(Customer c, JsonObject body) {
		String pseudo = str(body, "pseudo_card_pan");
		if (pseudo == null || !pseudoPans.containsKey(pseudo)) {
			throw new Fail(400, "pseudo_card_pan", "Die Karte wurde nicht beim Zahlungsdienstleister geprüft.");
		}
		if (!expiryValid(num(body, "expire_year"), num(body, "expire_month"))) {
			throw new Fail(400, "expire_month", "Die Karte ist abgelaufen.");
		}
		c.cards.removeIf(k -> pseudo.equals(str(k, "pseudo_card_pan")));
		JsonObject card = body.deepCopy();
		card.addProperty("creditcard_id", nextCard++);
		card.addProperty("customer_id", c.id);
		card.addProperty("truncated_card_pan", pseudoPans.get(pseudo));
		c.cards.add(0, card);
		return num(card, "creditcard_id");
	}

	void deleteCard(Customer c, int id) {
		if (!c.cards.removeIf(k -> num(k, "creditcard_id") == id)) {
			throw new Fail(404, "creditcard_id", "Kreditkarte " + id + " unbekannt.");
		}
	}

	/** A card is good up to the end of its expiry month. */
	static boolean expiryValid(int year, int month) {
		Calendar now = Calendar.getInstance();
		return month >= 1 && month <= 12 && year * 12 + month >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
	}

	/** ISO 13616: country, check digits, and remainder 1 modulo 97. */
	static boolean ibanValid(String iban) {
		String s = String.valueOf(iban).replace(" ", "").toUpperCase(Locale.ROOT);
		if (!s.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}")) {
			return false;
		}
		StringBuilder digits = new StringBuilder();
		for (char ch : (s.substring(4) + s.substring(0, 4)).toCharArray()) {
			digits.append(Character.getNumericValue(ch));
		}
		return new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue() == 1;
	}

	/** Issues a mandate for the account; SEPA orders must name it. */
	JsonObject mandate(Customer c, JsonObject account) {
		if (!ibanValid(str(account, "sepa_iban"))) {
			throw new Fail(400, "sepa_iban", "Die IBAN ist ungültig.");
		}
		require(account, "sepa_account_holder_first_name", "sepa_account_holder_last_name", "sepa_street", "sepa_zipcode", "sepa_city");
		String id = String.format("VW-%d-%04d", c.id, nextMandate++), creditor = str(settings, "creditor_name");
		String company = str(account, "sepa_company"), bic = str(account, "sepa_bic");
		String text = "<h3>SEPA-Lastschriftmandat</h3><p>Zahlungsempfänger: " + creditor + "<br/>Gläubiger-ID: " + str(settings, "creditor_id")
				+ "<br/>Mandatsreferenz: " + id + "</p><p>Ich ermächtige " + creditor + ", Zahlungen von meinem Konto mittels Lastschrift"
				+ " einzuziehen, und weise mein Kreditinstitut an, die Lastschriften einzulösen.</p><p>Kontoinhaber: "
				+ str(account, "sepa_account_holder_first_name") + " " + str(account, "sepa_account_holder_last_name")
				+ (company != null && !company.isEmpty() ? "<br/>" + company : "") + "<br/>" + str(account, "sepa_street")
				+ "<br/>" + str(account, "sepa_zipcode") + " " + str(account, "sepa_city")
				+ "<br/>IBAN: " + str(account, "sepa_iban").replace(" ", "").toUpperCase(Locale.ROOT).replaceAll("(.{4})(?!$)", "$1 ")
				+ (bic != null && !bic.isEmpty() ? "<br/>BIC: " + bic : "") + "</p><p>" + str(account, "sepa_city") + ", "
				+ new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date()) + "</p>";
		c.mandates.put(id, account.deepCopy());
		return obj("mandate_id", id, "mandate_text", text);
	}

	void purgeCarts() {
		long nowMs = System.currentTimeMillis();
		carts.values().removeIf(cart -> cart.expiresAt <= nowMs);
	}

	Cart cart(Customer c, String device) {
		purgeCarts();
		return carts.get(c.id + "/" + device);
	}

	Cart cartById(Customer c, int id) {
		purgeCarts();
		return carts.values().stream().filter(k -> k.id == id && k.customerId == c.id).findFirst()
				.orElseThrow(() -> new Fail(404, "cart_id", "Diesen Warenkorb gibt es nicht (mehr)."));
	}

	/** Sets absolute quantities; each line tells what is reserved, and why not more. */
	JsonObject putCart(Customer c, String device, JsonArray uploads) {
		Cart cart = cart(c, device);
		if (cart == null) {
			cart = new Cart();
			cart.id = nextCart++;
			cart.customerId = c.id;
			cart.device = device;
			cart.expiresAt = System.currentTimeMillis() + setting("cart_lifetime") * 1000L;
			carts.put(c.id + "/" + device, cart);
		}
		JsonArray lines = new JsonArray();
		for (JsonElement e : uploads) {
			int id = num(e.getAsJsonObject(), "product_id"), want = Math.max(0, num(e.getAsJsonObject(), "qty")), reserved = 0;
			Product p = products.get(id);
			String message = null;
			if (p == null || p.hidden) {
				message = "Produkt " + id + " unbekannt.";
			} else if (!listed(p)) {
				message = "„" + p.title + "“ ist nicht mehr erhältlich.";
			} else {
				int avail = available(p, cart);
				reserved = Math.min(want, Math.min(p.maxInCart, avail));
				if (reserved < want) {
					message = avail <= 0 ? "„" + p.title + "“ ist ausverkauft." : p.maxInCart <= avail
							? "Von „" + p.title + "“ gehen höchstens " + p.maxInCart + " Stück in den Warenkorb."
							: "Von „" + p.title + "“ sind nur noch " + avail + " Stück da.";
				}
			}
			if (reserved > 0) {
				cart.items.put(id, reserved);
			} else {
				cart.items.remove(id);
			}
			lines.add(obj("product_id", id, "price", p != null && !p.hidden ? p.price : null, "reserved_qty", reserved, "update_error_message", message));
		}
		touch(cart);
		return obj("cart_id", cart.id, "expires_in_seconds", cart.items.isEmpty() ? 0 : setting("cart_lifetime"), "products", lines);
	}

	/** Removes the product (or its goody); nothing to remove is fine. Returns the qty removed. */
	int deleteFromCart(Customer c, String device, int productId) {
		Cart cart = cart(c, device);
		if (cart == null) {
			return 0;
		}
		int removed = cart.items.containsKey(productId) ? cart.items.remove(productId) : 0;
		removed += cart.goodies.values().remove(productId) ? 1 : 0;
		touch(cart);
		return removed;
	}

	JsonObject goody(int salesruleId) {
		for (JsonElement e : seed.getAsJsonArray("goodies")) {
			if (num(e.getAsJsonObject(), "salesrule_id") == salesruleId) {
				return e.getAsJsonObject();
			}
		}
		throw new Fail(404, "salesrule_id", "Aktion " + salesruleId + " unbekannt.");
	}

	boolean goodyApplicable(Cart cart, JsonObject goody) {
		return !cart.goodies.containsKey(num(goody, "salesrule_id")) && bottles(cart) >= num(goody, "min_qty")
				&& available(product(num(goody, "product_id")), cart) > 0;
	}

	/** Adds the salesrule's goody when the cart meets its condition (added_goodie [] when it is there already). */
	JsonObject applySalesrule(Customer c, String device, int salesruleId) {
		Cart cart = cart(c, device);
		if (cart == null) {
			throw new Fail(404, "cart", "Es gibt keinen Warenkorb.");
		}
		JsonObject goody = goody(salesruleId);
		if (cart.goodies.containsKey(salesruleId)) {
			return obj("added_goodie", new JsonArray());
		} else if (!goodyApplicable(cart, goody)) {
			throw new Fail(400, "salesrule_id", "Bedingung nicht erfüllt: " + str(goody, "condition_text"));
		}
		cart.goodies.put(salesruleId, num(goody, "product_id"));
		touch(cart);
		return obj("added_goodie", obj("product_id", num(goody, "product_id"), "salesrule_id", salesruleId));
	}

	int bottles(Cart cart) {
		return cart.items.values().stream().mapToInt(Integer::intValue).sum();
	}

	int subtotal(Cart cart) {
		return cart.items.entrySet().stream().mapToInt(e -> products.get(e.getKey()).price * e.getValue()).sum();
	}

	/** Redeems a coupon; a code the cart can't take is a 400 {"message"}. Returns the success message. */
	String redeem(Customer c, Cart cart, String code) {
		JsonObject coupon = null;
		for (JsonElement e : seed.getAsJsonArray("coupons")) {
			coupon = str(e.getAsJsonObject(), "code").equalsIgnoreCase(String.valueOf(code).trim()) ? e.getAsJsonObject() : coupon;
		}
		if (coupon == null) {
			throw new Fail(400, null, "Der Gutscheincode „" + code + "“ ist ungültig.");
		}
		String name = str(coupon, "code");
		if (cart.coupons.containsKey(name) || c.usedCoupons.contains(name)) {
			throw new Fail(400, null, "Der Gutschein „" + name + "“ wurde schon eingelöst.");
		} else if (subtotal(cart) < num(coupon, "min_total")) {
			throw new Fail(400, null, "Der Gutschein „" + name + "“ gilt ab " + eur(num(coupon, "min_total")) + " Warenwert.");
		}
		cart.coupons.put(name, coupon);
		touch(cart);
		return "Der Gutschein „" + name + "“ über " + eur(num(coupon, "value")) + " ist eingelöst.";
	}

	/** After a change: drops goodies and coupons whose condition fails and an empty cart; restarts the expiry. */
	void touch(Cart cart) {
		cart.goodies.keySet().removeIf(rule -> bottles(cart) < num(goody(rule), "min_qty"));
		cart.coupons.values().removeIf(coupon -> subtotal(cart) < num(coupon, "min_total"));
		cart.expiresAt = System.currentTimeMillis() + setting("cart_lifetime") * 1000L;
		if (cart.items.isEmpty()) {
			carts.remove(cart.customerId + "/" + cart.device);
		}
	}

	/** {subtotal, shipping, discount (negative), grand total, tax included in it}. */
	int[] totals(Cart cart) {
		int subtotal = subtotal(cart), shipping = bottles(cart) >= setting("shipping_free_qty") ? 0 : setting("shipping_costs");
		int discount = -Math.min(subtotal, cart.coupons.values().stream().mapToInt(k -> num(k, "value")).sum());
		int grand = subtotal + shipping + discount;
		return new int[] {subtotal, shipping, discount, grand, Math.round(grand * setting("tax") / (100f + setting("tax")))};
	}

	/** Orders the cart: paid (card, SEPA, prepayment), pending (payment page) or canceled (an item has ended). */
	Order order(Customer c, JsonObject body) {
		Cart cart = cartById(c, num(body, "cart_id"));
		require(body, "shipping_street", "shipping_zip", "shipping_city", "billing_street", "billing_zip", "billing_city");
		JsonObject pay = body.get("payment") != null && body.get("payment").isJsonObject() ? body.getAsJsonObject("payment") : new JsonObject();
		Order order = new Order();
		order.method = String.valueOf(str(pay, "method"));
		order.status = "paid";
		if (order.method.equals("PAYONECREDITCARD")) {
			JsonObject card = c.cards.stream().filter(k -> str(k, "pseudo_card_pan").equals(str(pay, "pseudo_card_pan"))).findFirst()
					.orElseThrow(() -> new Fail(400, "pseudo_card_pan", "Diese Kreditkarte ist nicht hinterlegt."));
			if (!expiryValid(num(card, "expire_year"), num(card, "expire_month"))) {
				throw new Fail(400, "pseudo_card_pan", "Die Kreditkarte ist abgelaufen.");
			}
		} else if (order.method.equals("PAYONESEPA")) {
			JsonObject mandate = c.mandates.get(str(pay, "mandate_id"));
			if (mandate == null || !str(mandate, "sepa_iban").replace(" ", "").equalsIgnoreCase(String.valueOf(str(pay, "sepa_iban")).replace(" ", ""))) {
				throw new Fail(400, "mandate_id", "Für dieses Konto gibt es kein SEPA-Mandat.");
			}
		} else if (order.method.equals("PAYONEIDEAL")) {
			JsonElement banks = payment("PAYONEIDEAL").get("options");
			if (!banks.isJsonObject() || str(pay, "bankgrouptype") == null
					|| !banks.getAsJsonObject().getAsJsonObject("bank_types").has(str(pay, "bankgrouptype"))) {
				throw new Fail(400, "bankgrouptype", "Bitte eine Bank wählen.");
			}
			order.status = "pending";
		} else if (order.method.matches("PAYONEPAYPAL|PAYONESOFORTUEBERWEISUNG")) {
			order.status = "pending";
		} else if (!order.method.equals("PREPAYMENT")) {
			throw new Fail(400, "payment", "Zahlungsart " + order.method + " unbekannt.");
		}
		order.id = nextOrder++;
		order.customerId = c.id;
		order.total = totals(cart)[3];
		orders.put(order.id, order);
		if (cart.items.keySet().stream().anyMatch(id -> products.get(id).end <= now())) {
			order.status = "canceled";
			return order;
		}
		order.items.putAll(cart.items);
		cart.goodies.values().forEach(id -> order.items.merge(id, 1, Integer::sum));
		order.items.forEach((id, qty) -> products.get(id).stock -= qty);
		c.usedCoupons.addAll(cart.coupons.keySet());
		carts.remove(c.id + "/" + cart.device);
		if (order.status.equals("paid")) {
			intoCellar(order);
		}
		return order;
	}

	Order order(int id) {
		if (!orders.containsKey(id)) {
			throw new Fail(404, "order_id", "Bestellung " + id + " unbekannt.");
		}
		return orders.get(id);
	}

	/** The payment page's outcome: paid (into the cellar) or canceled (stock back). */
	void settle(Order o, boolean paid) {
		if (o.status.equals("pending")) {
			o.status = paid ? "paid" : "canceled";
			if (paid) {
				intoCellar(o);
			} else {
				o.items.forEach((id, qty) -> products.get(id).stock += qty);
			}
		}
	}

	private void intoCellar(Order o) {
		o.items.keySet().stream().filter(id -> !products.get(id).hidden)
				.forEach(id -> customers.get(o.customerId).cellar.computeIfAbsent(id, k -> new CellarEntry()).orderedAt = now());
	}
}
