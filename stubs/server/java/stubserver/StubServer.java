/*
 * Server stand-in (stubs/server): a small working replacement for the app's backend, on the JDK's
 * HTTP server. It answers the app's public/api and public/catalogapi calls from data/, builds and
 * encrypts packages from plain files, serves streams, thumbnails, feeds and pages, and records
 * views, feedback and ratings. Its licence part (activate, sync) always refuses; its sign-in part
 * (useraccounts, forgotpassword, oauth) is a plain stand-in.
 * Start: stubs/server/start [port]   (default 18080, the app's R.string.server_url)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Element;

import stubserver.Wire.Obj;

public final class StubServer {
	public final Data data;
	public final String base;
	private final HttpServer http;
	/** What the app sent, in order: views started and ended, feedback, ratings, ended activations. */
	public final List<Map<String, String>> views = new CopyOnWriteArrayList<Map<String, String>>();
	public final List<Map<String, String>> endViews = new CopyOnWriteArrayList<Map<String, String>>();
	public final List<Map<String, String>> feedback = new CopyOnWriteArrayList<Map<String, String>>();
	public final List<Map<String, String>> ratings = new CopyOnWriteArrayList<Map<String, String>>();
	public final List<String> endedActivations = new CopyOnWriteArrayList<String>();
	public final List<Map<String, String>> activationRequests = new CopyOnWriteArrayList<Map<String, String>>();
	private final Map<String, String> oauthTokens = new ConcurrentHashMap<String, String>();

	public StubServer(int port, File dataDir) throws Exception {
		data = new Data(dataDir);
		base = "http://localhost:" + port + "/";
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
	}

	public StubServer start() {
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
		new StubServer(port, dir).start();
		System.out.println("Server stand-in on http://localhost:" + port + "/ with data from " + dir);
	}

	// ---- HTTP plumbing

	private static final class Request {
		String path;
		Map<String, String> query = new HashMap<String, String>();
		byte[] body;
		String method;
		String range;
	}

	private void handle(HttpExchange ex) throws IOException {
		Request r = new Request();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getRawPath();
		r.range = ex.getRequestHeaders().getFirst("Range");
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			for (String pair : q.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) r.query.put(decode(pair.substring(0, eq)).toLowerCase(), decode(pair.substring(eq + 1)));
			}
		}
		r.body = ex.getRequestBody().readAllBytes();
		try {
			route(ex, r);
		} catch (Exception e) {
			send(ex, 500, "text/plain", ("Server error: " + e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
		}
	}

	private static void sendObj(HttpExchange ex, Obj o) throws IOException {
		send(ex, 200, "application/octet-stream", Wire.encryptObj(o));
	}

	private void sendPage(HttpExchange ex, String title, String bodyHtml) throws IOException {
		String html = "<html><head><title>" + Wire.escape(title) + "</title></head><body><h1>" + Wire.escape(title) + "</h1>"
				+ bodyHtml + "</body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private String fill(String text) {
		return text.replace("{base}", base).replace("{host}", base.substring("http://".length(), base.length() - 1));
	}

	/** Sends bytes whole, or the part a "bytes=a-[b]" Range asks for. */
	private static void sendRange(HttpExchange ex, String type, byte[] bytes, String range) throws IOException {
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range == null || !range.startsWith("bytes=")) {
			send(ex, 200, type, bytes);
			return;
		}
		String[] ends = range.substring(6).split("-", -1);
		int from = Integer.parseInt(ends[0].trim());
		int to = ends.length > 1 && !ends[1].trim().isEmpty() ? Math.min(Integer.parseInt(ends[1].trim()), bytes.length - 1) : bytes.length - 1;
		if (from >= bytes.length || from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
			send(ex, 416, type, new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
		send(ex, 206, type, Arrays.copyOfRange(bytes, from, to + 1));
	}

	private void route(HttpExchange ex, Request r) throws Exception {
		String p = r.path;
		if (p.startsWith("/public/api/")) api(ex, r, p.substring("/public/api/".length()));
		else if (p.startsWith("/public/catalogapi/")) catalogApi(ex, r, p.substring("/public/catalogapi/".length()));
		else if (p.startsWith("/public/oauth/")) oauth(ex, r, p.substring("/public/oauth/".length()));
		else if (p.startsWith("/public/files/") && p.endsWith(".araloc")) {
			Element c = data.content(decode(p.substring("/public/files/".length(), p.length() - ".araloc".length())));
			if (c == null || !"Package".equals(c.getAttribute("type"))) send(ex, 404, "text/plain", new byte[0]);
			else send(ex, 200, "application/octet-stream", buildPackage(c));
		} else if (p.startsWith("/public/stream/")) stream(ex, r, p.substring("/public/stream/".length()));
		// images go as plain streams: the app reads them with URL.getContent()
		else if (p.startsWith("/public/thumbnails/")) file(ex, "images/" + decode(p.substring("/public/thumbnails/".length())), "application/octet-stream", r);
		else if (p.startsWith("/public/external/")) file(ex, "external/" + decode(p.substring("/public/external/".length())), null, r);
		else if (p.startsWith("/public/feeds/")) file(ex, "feeds/" + decode(p.substring("/public/feeds/".length())), "application/rss+xml", r);
		else if (p.startsWith("/public/pages/")) pages(ex, r, decode(p.substring("/public/pages/".length())));
		else send(ex, 404, "text/plain", new byte[0]);
	}

	private void file(HttpExchange ex, String relative, String type, Request r) throws IOException {
		byte[] bytes = relative.contains("..") ? null : data.file(relative);
		if (bytes == null) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		if (type == null) type = relative.endsWith(".pdf") ? "application/pdf" : "text/html; charset=utf-8";
		if (type.startsWith("text/") || type.contains("rss")) bytes = fill(new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
		sendRange(ex, type, bytes, r.range);
	}

	// ---- public/api

	private void api(HttpExchange ex, Request r, String call) throws Exception {
		if (call.equals("appinfo")) sendObj(ex, appInfo());
		else if (call.startsWith("content/")) {
			Element c = data.content(decode(call.substring("content/".length())));
			if (c == null) send(ex, 404, "text/plain", new byte[0]);
			else sendObj(ex, manifest(c));
		} else if (call.startsWith("publishinfo/")) {
			Element c = data.content(decode(call.substring("publishinfo/".length())));
			if (c == null || "Url".equals(c.getAttribute("type"))) send(ex, 404, "text/plain", new byte[0]);
			else sendObj(ex, publish(c));
		} else if (call.equals("activate")) {
			// the licence server: every activation is refused, with or without a token
			activationRequests.add(Wire.readObj(r.body));
			sendObj(ex, new Obj("ActivationResponse").put("License", null).put("ErrorMessage", refusal()));
		} else if (call.equals("sync")) {
			Wire.readObj(r.body);
			sendObj(ex, new Obj("SyncResponse").put("Manifest", null).put("License", null).put("ErrorMessage", refusal())
					.put("UserExists", false).put("ContentExists", true).put("UserRatedContent", false).put("UserCompletedSurvey", false));
		} else if (call.equals("endactivation")) {
			endedActivations.add(r.query.get("activationid"));
			send(ex, 200, "text/plain", new byte[0]);
		} else if (call.equals("view") || call.equals("endview")) {
			(call.equals("view") ? views : endViews).add(Wire.readObj(r.body));
			send(ex, 200, "text/plain", new byte[0]);
		} else if (call.equals("feedback")) {
			feedback.add(Wire.readObj(r.body));
			send(ex, 200, "text/plain", new byte[0]);
		} else if (call.equals("useraccounts")) sendObj(ex, userAccounts(r.query.get("username"), r.query.get("password")));
		else if (call.equals("forgotpassword")) sendObj(ex, forgotPassword(Wire.readObj(r.body).get("Email")));
		else if (call.equals("contentidlist")) {
			List<Obj> ids = Wire.list();
			for (Element c : contentsOf(r.query.get("userid"))) ids.add(new Obj("ContentIDItem").put("ContentID", c.getAttribute("id")));
			sendObj(ex, new Obj("ContentIDListResponse").put("Content", ids));
		} else if (call.equals("contentaccess")) sendObj(ex, contentAccess(r.query));
		else send(ex, 404, "text/plain", new byte[0]);
	}

	private String refusal() {
		return data.preferences.get("ErrorNotAuthorized");
	}

	private Obj appInfo() {
		Obj prefs = new Obj("ClientPreferences");
		for (Map.Entry<String, String> e : data.preferences.entrySet()) prefs.put(e.getKey(), fill(e.getValue()));
		Obj app = new Obj("ViewerApplication");
		for (Map.Entry<String, String> e : data.application.entrySet()) app.put(e.getKey(), fill(e.getValue()));
		return app.put("ClientPreferences", prefs);
	}

	private List<Obj> attributes(Element c) {
		List<Obj> list = Wire.list();
		if (c != null) {
			for (Element a : Data.children(c, "attribute")) {
				list.add(new Obj("ContentAttribute").put("Key", a.getAttribute("key")).put("Value", a.getAttribute("value")));
			}
		}
		return list;
	}

	private String thumbnailName(Element c) {
		return c.hasAttribute("thumbnail") ? c.getAttribute("thumbnail") : c.getAttribute("id") + ".png";
	}

	private String downloadUrl(Element c) {
		return "Package".equals(c.getAttribute("type")) ? base + "public/files/" + c.getAttribute("id") + ".araloc"
				: base + "public/api/content/" + c.getAttribute("id");
	}

	Obj manifest(Element c) {
		return manifest(c, "Package".equals(c.getAttribute("type")) ? buildPackage(c).length : 0);
	}

	private Obj manifest(Element c, long byteSize) {
		String id = c.getAttribute("id"), type = c.getAttribute("type");
		Element client = data.client(c.getAttribute("client"));
		String survey = c.getAttribute("survey");
		List<Obj> platforms = Wire.list();
		platforms.add(new Obj("Platform").put("Title", "android").put("IsAvailable", true));
		return new Obj("Manifest").put("ContentID", id).put("ClientID", client.getAttribute("id"))
				.put("ClientTitle", client.getAttribute("title")).put("ClientOrderStatus", "Active")
				.put("ContentTitle", c.getAttribute("title")).put("EnableMultiDocumentViewing", true)
				.put("SystemType_2", "ARALOC").put("ActivationsPerUser", 3).put("ViewsPerUser", -1)
				.put("StartDate", null).put("EndDate", null).put("DaysAfterFirstView", -1).put("HideFileExtensions", false)
				.put("DistributionType_2", type).put("DirectDownloadUrl", downloadUrl(c)).put("UsernameLabel", "Username")
				.put("LogoBytes", data.file("images/" + client.getAttribute("logo")))
				.put("ThumbnailBytes", data.file("images/" + thumbnailName(c)))
				.put("ExternalUrl", "Url".equals(type) ? base + "public/" + c.getAttribute("url") : null)
				.put("HttpContentPath", "Streaming".equals(type) ? base + "public/stream/" + id + "/" : null)
				.put("ByteSize", byteSize)
				.put("ActivationType_2", "Private").put("PasswordRequired", true).put("EnableBookmarks", true)
				.put("ClientDaysAllowedOffline", -1).put("ClientEnableAutoActivation", false).put("ServerUrl", base)
				.put("ServerTime", new Date()).put("MobileOrientation", "Any").put("WindowWidth", 1024).put("WindowHeight", 768)
				.put("ContentIsExpired", false).put("EnableSurvey", !survey.isEmpty())
				.put("SurveyRequired", "true".equals(c.getAttribute("surveyRequired"))).put("SurveyBeforeView", "before".equals(survey))
				.put("SurveyOneTime", "true".equals(c.getAttribute("surveyOneTime")))
				.put("SurveyUrl", survey.isEmpty() ? null : base + "public/pages/survey?contentID=" + id)
				.put("Platforms", platforms).put("ContentAttributes", attributes(c))
				.put("LatestPublishDate", Wire.parseDate(c.getAttribute("date"))).put("ServerVersion", "1.0")
				.put("LargeThumbnailUrl", base + "public/thumbnails/" + (c.hasAttribute("large") ? c.getAttribute("large") : thumbnailName(c)))
				.put("NetworkConnectionRequired", false);
	}

	// ---- packages and streams

	private final Map<String, byte[]> packages = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, Map<String, byte[]>> encryptedFiles = new ConcurrentHashMap<String, Map<String, byte[]>>();

	/** The content's files, by path with "/", encrypted with its key. */
	private Map<String, byte[]> encryptedFiles(Element c) {
		return encryptedFiles.computeIfAbsent(c.getAttribute("id"), id -> {
			Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
			collect(c, new File(data.dir, c.getAttribute("folder")), "", files);
			return files;
		});
	}

	private void collect(Element c, File dir, String prefix, Map<String, byte[]> files) {
		File[] list = dir.listFiles();
		if (list == null) return;
		Arrays.sort(list);
		for (File f : list) {
			String path = prefix + f.getName();
			if (f.isDirectory()) collect(c, f, path + "/", files);
			else files.put(path, Wire.encryptFile(data.contentKey(c.getAttribute("id")), cipherOf(c, path), data.file(c.getAttribute("folder") + "/" + path)));
		}
	}

	private static String cipherOf(Element c, String path) {
		Element f = Data.find(Data.children(c, "file"), "path", path);
		return f != null && f.hasAttribute("cipher") ? f.getAttribute("cipher") : "CBC";
	}

	Obj publish(Element c) {
		return new Obj("Publish").put("PublishID", c.getAttribute("id") + "-" + c.getAttribute("date").substring(0, 10))
				.put("StartupFile", c.getAttribute("startup").replace('/', '\\'))
				.put("DateCreated", Wire.parseDate(c.getAttribute("date")))
				.put("PublishedNodes", nodes(c, new File(data.dir, c.getAttribute("folder")), ""));
	}

	private List<Obj> nodes(Element c, File dir, String prefix) {
		List<Obj> list = Wire.list();
		File[] files = dir.listFiles();
		if (files == null) return list;
		Arrays.sort(files);
		for (File f : files) {
			String path = prefix + f.getName();
			Element info = Data.find(Data.children(c, "file"), "path", path);
			Obj node = new Obj("PublishedNode").put("Name", f.getName()).put("IsDirectory", f.isDirectory());
			if (f.isDirectory()) {
				node.put("OriginalSize", 0).put("ByteSize", 0).put("CipherMode", null).put("PublishedNodes", nodes(c, f, path + "/"));
			} else {
				node.put("OriginalSize", f.length()).put("ByteSize", encryptedFiles(c).get(path).length - ("ECB".equals(cipherOf(c, path)) ? 0 : 4))
						.put("CipherMode", cipherOf(c, path)).put("PublishedNodes", Wire.list());
			}
			list.add(node.put("IsUserAdded", info == null || !"false".equals(info.getAttribute("userAdded"))).put("Hidden", false));
		}
		return list;
	}

	/** The package: manifest.xml and publish.xml on the wire format, and every encrypted file at its path. */
	byte[] buildPackage(Element c) {
		return packages.computeIfAbsent(c.getAttribute("id"), id -> {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ZipOutputStream zip = new ZipOutputStream(bytes);
				zip.putNextEntry(new ZipEntry("manifest.xml"));
				zip.write(Wire.encryptObj(manifest(c, 0)));
				zip.putNextEntry(new ZipEntry("publish.xml"));
				zip.write(Wire.encryptObj(publish(c)));
				List<String> dirs = new ArrayList<String>();
				for (Map.Entry<String, byte[]> e : encryptedFiles(c).entrySet()) {
					int slash = e.getKey().lastIndexOf('/');
					if (slash > 0 && !dirs.contains(e.getKey().substring(0, slash + 1))) {
						dirs.add(e.getKey().substring(0, slash + 1));
						zip.putNextEntry(new ZipEntry(e.getKey().substring(0, slash + 1)));
					}
					zip.putNextEntry(new ZipEntry(e.getKey()));
					zip.write(e.getValue());
				}
				zip.close();
				return bytes.toByteArray();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	private void stream(HttpExchange ex, Request r, String rest) throws IOException {
		int slash = rest.indexOf('/');
		Element c = slash < 0 ? null : data.content(decode(rest.substring(0, slash)));
		String path = slash < 0 ? "" : decode(rest.substring(slash + 1)).replace('\\', '/');
		byte[] bytes = c == null || !"Streaming".equals(c.getAttribute("type")) ? null : encryptedFiles(c).get(path);
		if (bytes == null) send(ex, 404, "text/plain", new byte[0]);
		else sendRange(ex, "application/octet-stream", bytes, r.range);
	}

	// ---- sign-in stand-in

	private Obj userAccounts(String username, String password) {
		List<Obj> accounts = Wire.list();
		for (Element u : data.users) {
			if (u.getAttribute("username").equals(username) && u.getAttribute("password").equals(password)) {
				Element client = data.client(u.getAttribute("client"));
				accounts.add(new Obj("UserAccount").put("UserID", u.getAttribute("userID")).put("ClientID", client.getAttribute("id"))
						.put("ClientTitle", client.getAttribute("title")).put("Username", username).put("Password", null));
			}
		}
		return new Obj("UserAccountsResponse").put("UserAccounts", accounts).put("UserAccount", null).put("errorMessage", null);
	}

	private Obj forgotPassword(String email) {
		for (Element u : data.users) {
			if (u.getAttribute("email").equalsIgnoreCase(email) || u.getAttribute("username").equals(email)) {
				return new Obj("ForgotPasswordResponse").put("Successful", true)
						.put("Message", "Password reset instructions were sent to " + u.getAttribute("email") + ".");
			}
		}
		return new Obj("ForgotPasswordResponse").put("Successful", false).put("Message", "No account was found for " + email + ".");
	}

	private void oauth(HttpExchange ex, Request r, String call) throws IOException {
		if (call.equals("authorize") && r.method.equals("POST")) {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : new String(r.body, StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) form.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
			String location = base + "public/oauth/end?error=" + java.net.URLEncoder.encode("Invalid username or password.", StandardCharsets.UTF_8);
			for (Element u : data.users) {
				if (u.getAttribute("username").equals(form.get("username")) && u.getAttribute("password").equals(form.get("password"))) {
					String token = UUID.randomUUID().toString();
					oauthTokens.put(token, u.getAttribute("userID"));
					location = base + "public/oauth/end?tokenid=" + token;
				}
			}
			ex.getResponseHeaders().set("Location", location);
			send(ex, 302, "text/plain", new byte[0]);
		} else if (call.equals("authorize")) file(ex, "pages/authorize.html", null, r);
		else if (call.equals("end")) sendPage(ex, "Signed in", "<p>You can return to the viewer.</p>");
		else send(ex, 404, "text/plain", new byte[0]);
	}

	// ---- content access (Library)

	private List<Element> contentsOf(String userID) {
		Element user = userID == null ? null : data.userByID(userID);
		List<Element> list = new ArrayList<Element>();
		if (user != null) for (Element c : data.contents) if (c.getAttribute("client").equals(user.getAttribute("client"))) list.add(c);
		return list;
	}

	private boolean groupHolds(String groupID, List<Element> contents) {
		for (Element c : contents) if (c.getAttribute("group").equals(groupID)) return true;
		for (Element g : data.groups) if (g.getAttribute("parent").equals(groupID) && groupHolds(g.getAttribute("id"), contents)) return true;
		return false;
	}

	private Obj contentAccess(Map<String, String> q) {
		List<Element> mine = contentsOf(q.get("userid"));
		String groupID = q.containsKey("groupid") ? q.get("groupid") : "";
		String search = q.containsKey("search") ? q.get("search").toLowerCase() : "";
		List<Obj> groups = Wire.list();
		List<Element> matching = new ArrayList<Element>();
		for (Element c : mine) {
			if (search.isEmpty() ? c.getAttribute("group").equals(groupID) : c.getAttribute("title").toLowerCase().contains(search)) matching.add(c);
		}
		if (search.isEmpty()) {
			for (Element g : data.groups) {
				if (!g.getAttribute("parent").equals(groupID) || !groupHolds(g.getAttribute("id"), mine)) continue;
				int groupCount = 0, contentCount = 0;
				for (Element sub : data.groups) if (sub.getAttribute("parent").equals(g.getAttribute("id")) && groupHolds(sub.getAttribute("id"), mine)) groupCount++;
				for (Element c : mine) if (c.getAttribute("group").equals(g.getAttribute("id"))) contentCount++;
				groups.add(new Obj("Group").put("GroupID", g.getAttribute("id")).put("Title", g.getAttribute("title"))
						.put("GroupCount", groupCount).put("ContentCount", contentCount));
			}
		}
		String sort = q.containsKey("sort") ? q.get("sort") : "title";
		String key = sort.equals("date") ? "date" : sort.equals("type") ? "type" : "title";
		Comparator<Element> order = Comparator.comparing((Element c) -> c.getAttribute(key).toLowerCase()).thenComparing(c -> c.getAttribute("id"));
		if ("desc".equalsIgnoreCase(q.get("direction"))) order = order.reversed();
		Collections.sort(matching, order);
		int size = q.containsKey("pagesize") ? Integer.parseInt(q.get("pagesize")) : matching.size();
		int page = q.containsKey("pagenumber") ? Integer.parseInt(q.get("pagenumber")) : 1;
		List<Obj> items = Wire.list();
		for (int i = (page - 1) * size; i < Math.min(matching.size(), page * size); i++) {
			Element c = matching.get(i);
			items.add(new Obj("ContentAccessItem").put("ContentID", c.getAttribute("id")).put("Title", c.getAttribute("title"))
					.put("DistributionType", c.getAttribute("type")).put("ActivationAllowed", true)
					.put("ThumbnailUrl", base + "public/thumbnails/" + thumbnailName(c)).put("DirectDownloadUrl", downloadUrl(c))
					.put("ContentAttributes", attributes(c)).put("ThumbnailBytes", null));
		}
		return new Obj("ContentAccessResponse").put("Groups", groups).put("Content", items).put("ContentTotalCount", matching.size());
	}

	// ---- catalog api

	private void catalogApi(HttpExchange ex, Request r, String call) throws IOException {
		String clientID = r.query.get("clientid");
		if (call.equals("providers")) {
			List<Obj> list = Wire.list();
			for (Element c : data.clients) {
				if (Data.find(data.categories, "provider", c.getAttribute("id")) != null) {
					list.add(new Obj("CatalogProvider").put("ClientID", c.getAttribute("id")).put("Title", c.getAttribute("title")));
				}
			}
			sendObj(ex, new Obj("CatalogProvidersResponse").put("CatalogProviders", list));
		} else if (call.equals("categories")) {
			List<Obj> list = Wire.list();
			for (Element cat : data.categories) {
				if (!cat.getAttribute("provider").equals(clientID)) continue;
				list.add(new Obj("CatalogCategory").put("CatalogCategoryID", cat.getAttribute("id")).put("Title", cat.getAttribute("title"))
						.put("ContentCount", data.items.stream()
								.filter(i -> i.getAttribute("category").equals(cat.getAttribute("id"))).count()));
			}
			sendObj(ex, new Obj("CatalogCategoriesResponse").put("CatalogCategories", list));
		} else if (call.equals("feeds")) {
			List<Obj> list = Wire.list();
			for (Element f : data.feeds) {
				if (f.getAttribute("provider").equals(clientID)) {
					list.add(new Obj("CatalogFeed").put("Url", base + "public/feeds/" + f.getAttribute("file")).put("Title", f.getAttribute("title")));
				}
			}
			sendObj(ex, new Obj("CatalogFeedsResponse").put("CatalogFeeds", list));
		} else if (call.equals("items")) {
			String category = r.query.get("catalogcategoryid");
			String search = r.query.containsKey("search") ? r.query.get("search").toLowerCase() : "";
			List<Obj> list = Wire.list();
			for (Element item : data.items) {
				Element cat = Data.find(data.categories, "id", item.getAttribute("category"));
				if (!cat.getAttribute("provider").equals(clientID) || (category != null && !category.equals(cat.getAttribute("id")))) continue;
				Obj o = catalogItem(item);
				if (search.isEmpty() || ((String) o.fields.get("Title")).toLowerCase().contains(search)
						|| String.valueOf(o.fields.get("Description")).toLowerCase().contains(search)) list.add(o);
			}
			sendObj(ex, new Obj("CatalogItemsResponse").put("CatalogItems", list));
		} else if (call.equals("ratecontent")) {
			ratings.add(Wire.readObj(r.body));
			send(ex, 200, "text/plain", new byte[0]);
		} else send(ex, 404, "text/plain", new byte[0]);
	}

	/** Votes for a content: the ones in the data plus the ones received. */
	int[] votes(Element item) {
		int up = Integer.parseInt(item.getAttribute("votesUp")), down = Integer.parseInt(item.getAttribute("votesDown"));
		for (Map<String, String> rating : ratings) {
			if (rating.get("ContentID").equals(item.getAttribute("content"))) {
				if ("true".equals(rating.get("VotedUp"))) up++;
				else down++;
			}
		}
		return new int[] { up, down };
	}

	private Obj catalogItem(Element item) {
		Element c = data.content(item.getAttribute("content"));
		String sku = item.getAttribute("sku");
		String title = item.hasAttribute("title") ? item.getAttribute("title") : c.getAttribute("title");
		String summary = c == null ? title : Data.find(Data.children(c, "attribute"), "key", "Summary").getAttribute("value");
		List<Obj> payments = Wire.list();
		if (!item.getAttribute("payment").isEmpty()) {
			for (String provider : item.getAttribute("payment").split(",")) {
				String[] parts = provider.split("\\|");
				payments.add(new Obj("PaymentProvider").put("ProviderName", parts[0]).put("SKU", sku).put("Url", base + "public/pages/" + parts[1]));
			}
		}
		int[] votes = votes(item);
		List<Obj> platforms = Wire.list();
		platforms.add(new Obj("Platform").put("Title", "android").put("IsAvailable", true));
		return new Obj("CatalogItem").put("ContentID", item.getAttribute("content")).put("SKU", sku).put("Title", title)
				.put("Description", summary).put("ThumbnailUrl", base + "public/thumbnails/" + (c == null ? "field-guide.png" : thumbnailName(c)))
				.put("Price", Double.parseDouble(item.getAttribute("price"))).put("Discontinued", "true".equals(item.getAttribute("discontinued")))
				.put("DateCreated", c == null ? null : Wire.parseDate(c.getAttribute("date")))
				.put("PreviewUrl", "true".equals(item.getAttribute("preview")) ? base + "public/pages/preview/" + sku : null)
				.put("EcommerceUrl", "true".equals(item.getAttribute("discontinued")) ? null : base + "public/pages/shop/" + sku)
				.put("Tags", null).put("Rating", new Obj("Rating").put("VotedUp", votes[0]).put("VotedDown", votes[1]))
				.put("ContentAttributes", attributes(c)).put("PaymentProviders", payments).put("Platforms", platforms);
	}

	// ---- pages

	private void pages(HttpExchange ex, Request r, String page) throws IOException {
		if (page.equals("survey")) file(ex, "pages/survey.html", null, r);
		else if (page.endsWith("/end")) file(ex, "pages/end.html", null, r);
		else if (page.startsWith("preview/") || page.startsWith("shop/")) {
			Element item = Data.find(data.items, "sku", page.substring(page.indexOf('/') + 1));
			if (item == null) {
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			Obj o = catalogItem(item);
			if (page.startsWith("preview/")) sendPage(ex, "Preview: " + o.fields.get("Title"), "<p>" + Wire.escape(String.valueOf(o.fields.get("Description"))) + "</p>");
			else sendPage(ex, "Checkout: " + o.fields.get("Title"), "<p>Price: " + o.fields.get("Price") + (r.query.containsKey("provider") ? " by " + Wire.escape(r.query.get("provider")) : "")
					+ "</p><p>Payments are not taken here: this order stays unpaid.</p>");
		} else if (page.startsWith("articles/")) {
			String link = base + "public/pages/" + page;
			for (Element f : data.feeds) {
				String feed = fill(new String(data.file("feeds/" + f.getAttribute("file")), StandardCharsets.UTF_8));
				int at = feed.indexOf("<link>" + link + "</link>");
				if (at < 0) continue;
				String title = feed.substring(feed.lastIndexOf("<title>", at) + 7, feed.lastIndexOf("</title>", at));
				String description = feed.substring(feed.indexOf("<description>", at) + 13, feed.indexOf("</description>", at));
				sendPage(ex, title, "<div>" + description.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") + "</div>");
				return;
			}
			send(ex, 404, "text/plain", new byte[0]);
		} else file(ex, "pages/" + page, null, r);
	}
}
