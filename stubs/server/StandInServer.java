// Stand-in for the servers the SiGMA app calls, so that it can run and be tested without them:
// the mobile framework services of mobile.example / proxy-test.example (LoginServlet, VersionServlet, ItonlineServlet,
// ClientCrashLogServlet under /m/uniportal/service/ and /m/Service/, and the update package /m/client/SiGMA.apk),
// the SiGMA business services of portal.example (SOAPServlet, over http and https), Google's reverse geocoding on
// maps.googleapis.com, the usage log of app.example / w3-beta.example and the EDM upload services (upload token of
// mobile.example, server list, ping and uploads of edoc*.example; see the EDM section). Other hosts of the hosts file get 404.
// It answers from seed.json (users' purviews, sites, system inventory, unsigned DNs, places, latest version), keeps
// sessions and the unsigned DN list in memory, and appends every upload to files in the store directory.
// It writes raw HTTP/1.1 itself so that header names keep their case (the app reads ms_login_flag, ms_latest_version).
// Run (JDK 17, nothing else): java stubs/server/StandInServer.java <keystore.p12> <storeDir> [seed.json]
// The keystore (PKCS12, password "changeit") holds the TLS key for https. Ports: 80 and 443 on 127.0.0.1, or the
// system properties standin.http.port / standin.https.port / standin.address. seed.json defaults to the one beside this file.
// Test control (loopback only): POST /standin/reset, POST /standin/expire-sessions, POST /standin/edm-cut,
// POST /standin/latest-version?version=V (the version the server offers, with its update package, until the next reset),
// POST /standin/password-expiry?notice=T (the password-expiry notice every login reply carries, until the next reset).

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer
{
	static final long SESSION_MILLIS = 30 * 60 * 1000L;
	static final int MAX_BODY = 64 * 1024 * 1024;
	static final String SOAP_PATH = "/m/uniportal/service/SOAPServlet";

	static final Object lock = new Object();
	static final SecureRandom random = new SecureRandom();
	static final Map<String, Long> sessions = new HashMap<>();
	static List<Map<String, Object>> unsignedDns = new ArrayList<>();
	static Map<String, Object> seed;
	static Path storeDir;
	static volatile String latestVersion;
	static volatile String passwordNotice = "";
	static volatile byte[] apk;
	static volatile String apkMd5;

	public static void main(String[] args) throws Exception
	{
		if (args.length < 2) {
			System.err.println("usage: java StandInServer.java <keystore.p12> <storeDir> [seed.json]");
			System.exit(2);
		}
		Path seedPath = args.length > 2 ? Paths.get(args[2]) : defaultSeed();
		seed = obj(Json.parse(new String(Files.readAllBytes(seedPath), StandardCharsets.UTF_8)));
		storeDir = Paths.get(args[1]);
		Files.createDirectories(storeDir);
		resetState();
		setLatestVersion(text(seed.get("latestVersion")));

		SSLContext ssl;
		try {
			ssl = sslContext(args[0]);
		} catch (Exception e) {
			System.err.println("StandInServer: cannot load keystore " + args[0] + ": " + e);
			System.exit(1);
			return;
		}
		int httpPort = Integer.getInteger("standin.http.port", 80);
		int httpsPort = Integer.getInteger("standin.https.port", 443);
		InetAddress loopback = InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1"));
		ServerSocket http = listen(null, httpPort, loopback);
		ServerSocket https = listen(ssl, httpsPort, loopback);
		System.out.println("StandInServer: http on " + loopback.getHostAddress() + ":" + httpPort + ", https on port " + httpsPort
				+ ", seed " + seedPath + ", store " + storeDir);
		new Thread(() -> acceptLoop(http), "standin-http").start();
		new Thread(() -> acceptLoop(https), "standin-https").start();
	}

	static Path defaultSeed()
	{
		try {
			Path source = Paths.get(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			Path beside = source.resolveSibling("seed.json");
			if (Files.isRegularFile(beside)) {
				return beside;
			}
		} catch (Exception e) {
			// not started from the source file: fall back to the checkout layout
		}
		return Paths.get("stubs", "server", "seed.json");
	}

	static ServerSocket listen(SSLContext ssl, int port, InetAddress address)
	{
		try {
			return ssl == null ? new ServerSocket(port, 50, address)
					: ssl.getServerSocketFactory().createServerSocket(port, 50, address);
		} catch (IOException e) {
			System.err.println("StandInServer: cannot listen on " + address.getHostAddress() + ":" + port + " (" + e.getMessage()
					+ "); is another server using it?");
			System.exit(1);
			return null;
		}
	}

	static SSLContext sslContext(String keystore) throws Exception
	{
		char[] password = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	static void acceptLoop(ServerSocket server)
	{
		while (true) {
			try {
				Socket socket = server.accept();
				Thread t = new Thread(() -> serve(socket), "standin-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				System.err.println("StandInServer: accept failed: " + e.getMessage());
			}
		}
	}

	// One request per connection: every answer says Connection: close.
	static void serve(Socket socket)
	{
		try (Socket s = socket) {
			s.setSoTimeout(60000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			Request req = new Request();
			Response res = null;
			try {
				if (!req.read(in, out)) {
					return;
				}
			} catch (ProtocolException e) {
				res = Response.json(400, map("error", "bad request: " + e.getMessage()));
			}
			if (res == null) {
				req.loopback = s.getInetAddress().isLoopbackAddress();
				try {
					res = route(req);
				} catch (Exception e) {
					e.printStackTrace();
					res = Response.json(500, map("error", String.valueOf(e)));
				}
			}
			if (res == EDM_DROP) {
				System.out.println(req.method + " " + req.host + " " + req.path + " dropped" + (req.note == null ? "" : " " + req.note));
				return;
			}
			res.write(out);
			System.out.println(req.method + " " + req.host + " " + req.path + " " + res.status
					+ (req.note == null ? "" : " " + req.note));
		} catch (IOException e) {
			System.out.println("- connection from " + socket.getInetAddress().getHostAddress() + " failed: " + e);
		}
	}

	static Response route(Request r) throws IOException
	{
		String host = r.host;
		String path = r.path;
		boolean get = "GET".equals(r.method);
		boolean post = "POST".equals(r.method);
		if (path.startsWith("/standin/")) {
			return control(r);
		}
		if (get || post) {
			Response file = downloadFile(r);
			if (file != null) {
				return file;
			}
		}
		Response edm = edm(r);
		if (edm != null) {
			return edm;
		}
		if (host.equals("mobile.example") || host.equals("proxy-test.example")) {
			String service = null;
			if (path.startsWith("/m/uniportal/service/")) {
				service = path.substring("/m/uniportal/service/".length());
			} else if (path.startsWith("/m/Service/")) {
				service = path.substring("/m/Service/".length());
			}
			if (post && "LoginServlet".equals(service)) {
				return login(r);
			}
			if (get && "VersionServlet".equals(service)) {
				return version(r);
			}
			if (post && "ItonlineServlet".equals(service)) {
				return itonline(r);
			}
			if (post && "ClientCrashLogServlet".equals(service)) {
				return crashLog(r);
			}
			if ((get || post) && path.equals("/m/client/SiGMA.apk")) {
				Response res = new Response(200, apk);
				res.header("Content-Type", "application/vnd.android.package-archive");
				return res;
			}
		}
		if (host.equals("portal.example") && post && path.equals(SOAP_PATH)) {
			return soap(r);
		}
		if (host.equals("maps.googleapis.com") && get && path.equals("/maps/api/geocode/json")) {
			return geocode(r);
		}
		if ((host.equals("app.example") || host.equals("w3-beta.example")) && get
				&& path.equals("/ws/ibehavior/transmit/sensor")) {
			append("insight.log", r.query + "\n");
			return Response.json(200, map("result", "ok"));
		}
		return notFound(r);
	}

	static Response notFound(Request r)
	{
		return Response.json(404, map("error", "not found", "path", r.path));
	}

	// ---- test control -------------------------------------------------------------------------------------------

	static Response control(Request r) throws IOException
	{
		if (!r.loopback || !"POST".equals(r.method)) {
			return notFound(r);
		}
		if (r.path.equals("/standin/reset")) {
			synchronized (lock) {
				resetState();
				try (DirectoryStream<Path> files = Files.newDirectoryStream(storeDir)) {
					for (Path p : files) {
						if (Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) {
							Files.delete(p);
						}
					}
				}
				setLatestVersion(text(seed.get("latestVersion")));
			}
			return Response.json(200, map("reset", "ok"));
		}
		if (r.path.equals("/standin/latest-version") && r.param("version") != null && !r.param("version").isEmpty()) {
			synchronized (lock) {
				setLatestVersion(r.param("version"));
			}
			return Response.json(200, map("latestVersion", latestVersion));
		}
		if (r.path.equals("/standin/password-expiry") && r.param("notice") != null) {
			passwordNotice = r.param("notice");
			return Response.json(200, map("expired", passwordNotice));
		}
		if (r.path.equals("/standin/expire-sessions")) {
			int count;
			synchronized (lock) {
				count = sessions.size();
				sessions.clear();
			}
			return Response.json(200, map("expired", (long) count));
		}
		if (r.path.equals("/standin/edm-cut")) {
			return edmCut(r);
		}
		return notFound(r);
	}

	static void resetState()
	{
		synchronized (lock) {
			unsignedDns = new ArrayList<>();
			for (Object dn : list(seed.get("unsignedDns"))) {
				unsignedDns.add(new LinkedHashMap<>(obj(dn)));
			}
			sessions.clear();
			passwordNotice = "";
			edmReset();
		}
	}

	// ---- framework services -------------------------------------------------------------------------------------

	// The uid and password come RSA-encrypted with a key this stand-in does not hold, so any non-empty pair signs in.
	static Response login(Request r)
	{
		String uid = r.param("uid");
		String password = r.param("password");
		if (uid == null || uid.isEmpty() || password == null || password.isEmpty()) {
			return Response.json(200, map("login", "failed"));
		}
		String token = newToken();
		synchronized (lock) {
			sessions.put(token, System.currentTimeMillis() + SESSION_MILLIS);
		}
		Response res = Response.json(200, map("login", "successed", "expired", passwordNotice));
		res.header("ms_login_flag", newToken());
		res.header("ms_latest_version", latestFlag(r));
		res.header("Set-Cookie", "w3Token=" + token + "; Path=/");
		return res;
	}

	static Response version(Request r)
	{
		Response res = Response.json(200, map("LatestVerContent", text(seed.get("LatestVerContent")), "valid", "1",
				"clientMD5", apkMd5));
		res.header("ms_latest_version", latestFlag(r));
		return res;
	}

	// "1" when the client's version (header client) is not older than the latest version, else "0".
	static String latestFlag(Request r)
	{
		return compareVersions(r.header("client"), latestVersion) >= 0 ? "1" : "0";
	}

	// The version offered and the update package built for it.
	static void setLatestVersion(String version) throws IOException
	{
		byte[] data = buildApk(version);
		try {
			apkMd5 = md5Hex(data);
		} catch (Exception e) {
			throw new IOException(e);
		}
		apk = data;
		latestVersion = version;
	}

	static int compareVersions(String a, String b)
	{
		String[] x = (a == null ? "" : a.trim()).split("\\.");
		String[] y = (b == null ? "" : b.trim()).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long u = i < x.length ? leadingNumber(x[i]) : 0;
			long v = i < y.length ? leadingNumber(y[i]) : 0;
			if (u != v) {
				return u < v ? -1 : 1;
			}
		}
		return 0;
	}

	static long leadingNumber(String s)
	{
		int end = 0;
		while (end < s.length() && end < 18 && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Long.parseLong(s.substring(0, end));
	}

	static Response itonline(Request r) throws IOException
	{
		String body = r.param("body");
		if (body == null || body.isEmpty()) {
			return Response.json(200, map("submit", "failed"));
		}
		append("ItonlineServlet.jsonl", Json.write(new LinkedHashMap<String, Object>(r.params)) + "\n");
		return Response.json(200, map("submit", "successed"));
	}

	static Response crashLog(Request r) throws IOException
	{
		String log = r.param("errorLog");
		if (log != null) {
			append("ClientCrashLogServlet.log", log + "\n");
		}
		return Response.json(200, map("errorInfo", null, "errorMsg", "ok"));
	}

	// ---- reverse geocoding --------------------------------------------------------------------------------------

	static Response geocode(Request r)
	{
		// Unlike Google's Geocoding API, which needs an API key and gives each result address
		// components, geometry, a place id and types, this stub ignores any key. It answers at
		// most one result: the seed place nearest to latlng, holding only formatted_address.
		String latlng = r.param("latlng");
		double lat = Double.NaN;
		double lng = Double.NaN;
		if (latlng != null) {
			String[] parts = latlng.split(",", -1);
			if (parts.length == 2) {
				try {
					lat = Double.parseDouble(parts[0].trim());
					lng = Double.parseDouble(parts[1].trim());
				} catch (NumberFormatException e) {
					lat = Double.NaN;
				}
			}
		}
		if (Double.isNaN(lat) || Double.isNaN(lng) || Double.isInfinite(lat) || Double.isInfinite(lng)) {
			return Response.json(200, map("status", "INVALID_REQUEST", "results", new ArrayList<Object>()));
		}
		Map<String, Object> nearest = null;
		double best = Double.MAX_VALUE;
		for (Object o : list(seed.get("places"))) {
			Map<String, Object> place = obj(o);
			double d = distance(lat, lng, number(place.get("lat")), number(place.get("lng")));
			if (d < best) {
				best = d;
				nearest = place;
			}
		}
		if (nearest == null) {
			return Response.json(200, map("status", "ZERO_RESULTS", "results", new ArrayList<Object>()));
		}
		List<Object> results = new ArrayList<>();
		results.add(map("formatted_address", localized(obj(nearest.get("address")), r.param("language"))));
		return Response.json(200, map("status", "OK", "results", results));
	}

	static String localized(Map<String, Object> texts, String lang)
	{
		// Google's API translates the address into the requested language. This stub only picks
		// among the seed place's texts: the exact lowercased tag, then the part before '-' or '_',
		// then en, then the first text.
		String l = lang == null ? "" : lang.trim().toLowerCase();
		if (texts.containsKey(l)) {
			return text(texts.get(l));
		}
		int cut = l.indexOf('-') >= 0 ? l.indexOf('-') : l.indexOf('_');
		if (cut > 0 && texts.containsKey(l.substring(0, cut))) {
			return text(texts.get(l.substring(0, cut)));
		}
		if (texts.containsKey("en")) {
			return text(texts.get("en"));
		}
		return texts.isEmpty() ? "" : text(texts.values().iterator().next());
	}

	// great-circle distance in kilometres
	static double distance(double lat1, double lng1, double lat2, double lng2)
	{
		double p1 = Math.toRadians(lat1);
		double p2 = Math.toRadians(lat2);
		double dp = p2 - p1;
		double dl = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	// ---- download files -------------------------------------------------------------------------------------------

	// A file of seed.json "files" on its host and path, whole (200) or one "Range: bytes=a-b" / "bytes=a-" (206), sent
	// at the file's bytesPerSecond when it has one. Its bytes are the lines "<path> line <n>" cut to its size.
	static Response downloadFile(Request r)
	{
		Map<String, Object> file = null;
		for (Object o : list(seed.get("files"))) {
			if (text(obj(o).get("host")).equals(r.host) && text(obj(o).get("path")).equals(r.path)) {
				file = obj(o);
			}
		}
		if (file == null) {
			return null;
		}
		byte[] data = fileBytes(r.path, (int) number(file.get("size")));
		int start = 0;
		int end = data.length - 1;
		String range = r.header("Range");
		boolean partial = range != null && range.trim().startsWith("bytes=");
		if (partial) {
			String[] bounds = range.trim().substring("bytes=".length()).split("-", -1);
			try {
				start = Integer.parseInt(bounds[0].trim());
				if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
					end = Math.min(end, Integer.parseInt(bounds[1].trim()));
				}
			} catch (NumberFormatException e) {
				start = data.length;
			}
			if (start >= data.length || start > end) {
				Response res = new Response(416, new byte[0]);
				res.header("Content-Range", "bytes */" + data.length);
				return res;
			}
		}
		byte[] body = new byte[end - start + 1];
		System.arraycopy(data, start, body, 0, body.length);
		Response res = new Response(partial ? 206 : 200, body);
		res.header("Content-Type", text(file.get("type")));
		res.header("Accept-Ranges", "bytes");
		if (partial) {
			res.header("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
			r.note = start + "-" + end;
		}
		res.bytesPerSecond = (long) number(file.get("bytesPerSecond"));
		return res;
	}

	static byte[] fileBytes(String path, int size)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(size + 64);
		for (int n = 1; bytes.size() < size; n++) {
			bytes.writeBytes((path + " line " + n + "\n").getBytes(StandardCharsets.US_ASCII));
		}
		byte[] data = new byte[size];
		System.arraycopy(bytes.toByteArray(), 0, data, 0, size);
		return data;
	}

	// ---- SiGMA business services --------------------------------------------------------------------------------

	static Response soap(Request r) throws IOException
	{
		if (!"SiGMA".equals(r.param("service"))) {
			return fail("unknown service");
		}
		Object parsed;
		try {
			parsed = Json.parse(r.param("params") == null ? "" : r.param("params"));
		} catch (IllegalArgumentException e) {
			return fail("bad params");
		}
		if (!(parsed instanceof Map)) {
			return fail("bad params");
		}
		Map<String, Object> params = obj(parsed);
		String method = text(params.get("method"));
		r.note = method;
		if (method.equals("login")) {
			return purview(params);
		}
		if (!hasSession(r)) {
			return Response.json(200, map("errorInfo", "(1000)session timeout"));
		}
		switch (method) {
		case "siteDownload":
			return siteDownload(params);
		case "siteInventoryDownload":
			return inventoryDownload(params);
		case "siteCountReportUpload":
			return countReportUpload(params);
		case "unsigedDnDownload":
			return unsignedDnDownload(params);
		case "signedDnUpload":
			return signedDnUpload(params);
		default:
			return fail("unknown method");
		}
	}

	static Response fail(String message)
	{
		return Response.json(200, map("Return", "fail", "ErrorMsg", message));
	}

	static boolean hasSession(Request r)
	{
		long now = System.currentTimeMillis();
		synchronized (lock) {
			sessions.values().removeIf(expiry -> expiry < now);
			for (String cookies : r.headers("Cookie")) {
				for (String cookie : cookies.split(";")) {
					int eq = cookie.indexOf('=');
					if (eq > 0 && cookie.substring(0, eq).trim().equals("w3Token")
							&& sessions.containsKey(cookie.substring(eq + 1).trim())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	static Response purview(Map<String, Object> params)
	{
		String user = text(params.get("userID"));
		String purview = "N";
		for (Object o : list(seed.get("users"))) {
			Map<String, Object> u = obj(o);
			if (!user.isEmpty() && text(u.get("userID")).equalsIgnoreCase(user)) {
				purview = text(u.get("purview"));
				break;
			}
		}
		return Response.json(200, map("Return", purview));
	}

	static final String[] SITE_KEYS = { "Project_Name", "Project_Code", "Site_ID", "Contract_No", "Physical_Site_Code",
			"CES_Site_ID", "Physical_Site_ID", "Address", "Site_Name" };

	static Response siteDownload(Map<String, Object> params)
	{
		String projectCode = text(params.get("projectCode")).trim();
		String siteId = text(params.get("siteID")).trim();
		String cesSiteId = text(params.get("cesSiteId")).trim();
		if (projectCode.isEmpty() && siteId.isEmpty() && cesSiteId.isEmpty()) {
			return fail("no query");
		}
		List<Object> found = new ArrayList<>();
		for (Object o : list(seed.get("sites"))) {
			Map<String, Object> site = obj(o);
			if (matches(projectCode, site.get("Project_Code")) && matches(siteId, site.get("Site_ID"))
					&& matches(cesSiteId, site.get("CES_Site_ID"))) {
				Map<String, Object> out = new LinkedHashMap<>();
				for (String key : SITE_KEYS) {
					out.put(key, text(site.get(key)));
				}
				found.add(out);
			}
		}
		return Response.json(200, map("Return", "success", "Sites", found));
	}

	static boolean matches(String criterion, Object value)
	{
		return criterion.isEmpty() || criterion.equalsIgnoreCase(text(value).trim());
	}

	// the seed site a CES site's inventory or DNs belong to, preferring one of the given project
	static Map<String, Object> siteOf(String cesSiteId, String projectCode)
	{
		Map<String, Object> first = null;
		for (Object o : list(seed.get("sites"))) {
			Map<String, Object> site = obj(o);
			if (!cesSiteId.isEmpty() && cesSiteId.equalsIgnoreCase(text(site.get("CES_Site_ID")))) {
				if (projectCode.equalsIgnoreCase(text(site.get("Project_Code")))) {
					return site;
				}
				if (first == null) {
					first = site;
				}
			}
		}
		return first == null ? new HashMap<>() : first;
	}

	static Response inventoryDownload(Map<String, Object> params)
	{
		String projectCode = text(params.get("projectCode"));
		String cesSiteId = text(params.get("cesSiteId"));
		List<Object> details = new ArrayList<>();
		for (Object o : list(seed.get("inventory"))) {
			Map<String, Object> row = obj(o);
			if (cesSiteId.isEmpty() || !cesSiteId.trim().equalsIgnoreCase(text(row.get("CES_Site_ID")))) {
				continue;
			}
			Map<String, Object> site = siteOf(text(row.get("CES_Site_ID")), projectCode.trim());
			details.add(map("Project_Name", text(site.get("Project_Name")), "Contract_No", text(site.get("Contract_No")),
					"Site_ID", text(site.get("Site_ID")), "Item_Code", text(row.get("Item_Code")),
					"Site_Qty", text(row.get("Site_Qty")), "Serial_No", text(row.get("Serial_No"))));
		}
		return Response.json(200, map("Return", "success", "Project_Code", projectCode, "CES_Site_ID", cesSiteId,
				"Details", details));
	}

	static Response countReportUpload(Map<String, Object> params) throws IOException
	{
		Object report = nested(params.get("siteCountReport"));
		List<Object> sites = report instanceof Map ? list(obj(report).get("Sites")) : new ArrayList<>();
		boolean empty = sites.isEmpty();
		for (Object site : sites) {
			if (!(site instanceof Map) || list(obj(site).get("Item_List")).isEmpty()) {
				empty = true;
			}
		}
		if (empty) {
			return Response.json(200, map("Return", "1", "ErrorMsg", "empty report"));
		}
		for (Object site : sites) {
			if (!knownSite(text(obj(site).get("Site_ID")), text(obj(site).get("CES_Site_ID")))) {
				return Response.json(200, map("Return", "1", "ErrorMsg", "unknown site"));
			}
		}
		append("siteCountReportUpload.jsonl", Json.write(params) + "\n");
		return Response.json(200, map("Return", "0"));
	}

	// a report is taken only for a site of the seed data: same site id and CES site id
	static boolean knownSite(String siteId, String cesSiteId)
	{
		for (Object o : list(seed.get("sites"))) {
			Map<String, Object> site = obj(o);
			if (siteId.trim().equalsIgnoreCase(text(site.get("Site_ID")).trim())
					&& cesSiteId.trim().equalsIgnoreCase(text(site.get("CES_Site_ID")).trim())) {
				return true;
			}
		}
		return false;
	}

	static final String[] DN_KEYS = { "Project_Name", "Site_ID", "Contract_No", "Dn_No", "RAD", "Header_ID",
			"Inventory_Code", "queryFlag" };

	static Response unsignedDnDownload(Map<String, Object> params)
	{
		String projectCode = text(params.get("projectCode"));
		String cesSiteId = text(params.get("cesSiteId"));
		if (cesSiteId.trim().isEmpty()) {
			return fail("no CES site id");
		}
		List<Object> details = new ArrayList<>();
		synchronized (lock) {
			for (Map<String, Object> dn : unsignedDns) {
				if (cesSiteId.isEmpty() || !cesSiteId.trim().equalsIgnoreCase(text(dn.get("CES_Site_ID")))
						|| !matches(projectCode.trim(), dn.get("Project_Code"))) {
					continue;
				}
				Map<String, Object> site = siteOf(text(dn.get("CES_Site_ID")), text(dn.get("Project_Code")));
				Map<String, Object> out = new LinkedHashMap<>();
				for (String key : DN_KEYS) {
					Object value = dn.containsKey(key) ? dn.get(key) : site.get(key);
					out.put(key, key.equals("queryFlag") ? (Object) (long) number(value) : text(value));
				}
				details.add(out);
			}
		}
		return Response.json(200, map("Return", "success", "CES_Site_ID", cesSiteId, "Project_Code", projectCode,
				"Details", details));
	}

	static Response signedDnUpload(Map<String, Object> params) throws IOException
	{
		Object signed = nested(params.get("signedDnList"));
		if (!(signed instanceof Map) || !(obj(signed).get("DN_List") instanceof List)) {
			return Response.json(200, map("Return", "1", "ErrorMsg", "no DN_List"));
		}
		synchronized (lock) {
			List<Map<String, Object>> remove = new ArrayList<>();
			for (Object o : list(obj(signed).get("DN_List"))) {
				String dnNo = o instanceof Map ? text(obj(o).get("DN_No")) : "";
				Map<String, Object> dn = null;
				for (Map<String, Object> d : unsignedDns) {
					if (text(d.get("Dn_No")).equals(dnNo)) {
						dn = d;
					}
				}
				if (dn == null) {
					return Response.json(200, map("Return", "1", "ErrorMsg", "unknown DN " + dnNo));
				}
				remove.add(dn);
			}
			append("signedDnUpload.jsonl", Json.write(params) + "\n");
			for (Map<String, Object> dn : remove) {
				unsignedDns.remove(dn);
			}
		}
		return Response.json(200, map("Return", "0"));
	}

	// a value the app may send as a nested object or as a JSON string
	static Object nested(Object value)
	{
		if (value instanceof String) {
			try {
				return Json.parse((String) value);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return value;
	}

	// ---- EDM uploads: upload token, server list, ping, one-shot and resumable uploads -----------------------------
	// mobile.example's MEAPServlet?method=getSOAToken gives a signed-in client an upload token. The edoc*.example hosts
	// (context /edoc, http and https) answer the server list of a business system (seed.json edmServers), page/ping.jsp,
	// the one-shot multipart upload (token in the query X-Huawei-Auth) and the resumable upload (token in the header
	// Hw-Soa-Token). hw_edm_code, hw_upload_code and Hw-Soa-Token come encrypted as com.huawei.it.edm.encrypt.EdmAESEncryptor
	// does it: AES/ECB/PKCS5Padding, key = the MD5 of "mjet-edm-upload" (UTF-8), Base64 text. A resumable upload creates
	// an empty file of the document's size (createEmptyFile), writes each part at its position (uploadFile), tells how
	// many bytes it holds from the start (getFileLength: currentSize) and, when the file is whole and its CRC32 matches
	// (checkFile), stores it in the store under its name. Its answers carry their fields one level down, in "result".
	// Every EDM call is logged to edm.log in the store. Test control: POST /standin/edm-cut?at=N[&hold=ms] drops the
	// next upload part that covers byte N: it keeps the bytes before N, waits hold ms and closes without an answer.

	static final String EDM_KEY = "mjet-edm-upload";
	static final Response EDM_DROP = new Response(0, new byte[0]);
	static final Set<String> edmTokens = new HashSet<>();
	static final Map<String, EdmDoc> edmDocs = new HashMap<>();
	static long edmCutAt = -1;
	static long edmCutHold;

	static final class EdmDoc
	{
		String id;
		String name;
		long size;
		Path file;
		final BitSet held = new BitSet();
	}

	static final class Part
	{
		String filename;
		byte[] data;

		String text()
		{
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	// null when the request is no EDM call
	static Response edm(Request r) throws IOException
	{
		if ((r.host.equals("mobile.example") || r.host.equals("proxy-test.example"))
				&& (r.path.equals("/m/uniportal/service/MEAPServlet") || r.path.equals("/m/Service/MEAPServlet"))) {
			return edmToken(r);
		}
		if (!r.host.equals("edoc.example") && !r.host.equals("edoc-beta.example") && !r.host.equals("edoc-alpha.example")) {
			return null;
		}
		if (r.path.equals("/edoc/page/ping.jsp")) {
			return Response.json(200, map("ping", "ok"));
		}
		if (!"POST".equals(r.method)) {
			return null;
		}
		switch (r.path) {
		case "/edoc/rest/public/mobile/serverList":
			return edmServerList(r);
		case "/edoc/rest/public/mobile/upload":
			return edmUpload(r);
		case "/edoc/medm/rest/public/soamedmdocument/upload":
			return edmOneShotUpload(r);
		default:
			return null;
		}
	}

	static Response edmToken(Request r)
	{
		if (!"getSOAToken".equals(r.param("method"))) {
			return fail("unknown method");
		}
		if (!hasSession(r)) {
			return Response.json(200, map("errorInfo", "(1000)session timeout"));
		}
		String token = newToken();
		synchronized (lock) {
			edmTokens.add(token);
		}
		Response res = new Response(200, token.getBytes(StandardCharsets.UTF_8));
		res.header("Content-Type", "text/plain;charset=UTF-8");
		return res;
	}

	static boolean edmTokenValid(String token)
	{
		if (token == null) {
			return false;
		}
		synchronized (lock) {
			return edmTokens.contains(token) || edmTokens.contains(Request.decode(token));
		}
	}

	static String edmDecrypt(String text)
	{
		try {
			byte[] key = MessageDigest.getInstance("MD5").digest(EDM_KEY.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	// the JSON object an encrypted code part carries, or null
	static Map<String, Object> edmCode(Part part)
	{
		String json = part == null ? null : edmDecrypt(part.text());
		try {
			Object o = json == null ? null : Json.parse(json);
			return o instanceof Map ? obj(o) : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	static Response edmServerList(Request r) throws IOException
	{
		Map<String, Object> code = edmCode(multipart(r).get("hw_edm_code"));
		if (code == null || text(code.get("hw_user_id")).isEmpty()) {
			return Response.json(200, map("errorInfo", "(4000)bad hw_edm_code"));
		}
		String system = text(code.get("hw_system_name"));
		Map<String, Object> servers = obj(obj(seed.get("edmServers")).get(system));
		edmLog("serverList " + system + " " + servers.size());
		return Response.json(200, map("LocalServerListVO", map("bocsList", Json.write(servers))));
	}

	static Response edmResult(long success, String message, Object... more)
	{
		Map<String, Object> result = map(more);
		result.put("is_success", success);
		result.put("return_message", message);
		return Response.json(200, map("result", result));
	}

	static Response edmUpload(Request r) throws IOException
	{
		Map<String, Part> parts = multipart(r);
		Map<String, Object> code = edmCode(parts.get("hw_upload_code"));
		if (code == null) {
			return edmResult(0, "EDM-0901 bad hw_upload_code");
		}
		String method = text(code.get("methodName"));
		r.note = method;
		String token = r.header("Hw-Soa-Token") == null ? null : edmDecrypt(r.header("Hw-Soa-Token"));
		if (!edmTokenValid(token)) {
			edmLog(method + " refused: token");
			return edmResult(0, "EDM-0907 upload token invalid or expired");
		}
		if (method.equals("createEmptyFile")) {
			return edmCreate(code);
		}
		EdmDoc doc;
		synchronized (lock) {
			doc = edmDocs.get(text(code.get("hw_doc_path")));
		}
		if (doc == null) {
			return edmResult(0, "EDM-0904 unknown hw_doc_path");
		}
		switch (method) {
		case "uploadFile":
			return edmPart(doc, code, parts.get("hw_upload_file"));
		case "getFileLength":
			synchronized (lock) {
				long current = Math.min(doc.held.nextClearBit(0), doc.size);
				edmLog("getFileLength " + doc.name + " " + current);
				return edmResult(1, "EDM-0000", "currentSize", current);
			}
		case "checkFile":
			return edmCheck(doc, text(code.get("checksum")));
		default:
			return edmResult(0, "EDM-0901 unknown method " + method);
		}
	}

	static Response edmCreate(Map<String, Object> code) throws IOException
	{
		String name = null;
		long size = -1;
		try {
			name = new String(Base64.getDecoder().decode(text(code.get("hw_doc_name"))), StandardCharsets.UTF_8);
			size = Long.parseLong(text(code.get("hw_doc_size")));
		} catch (IllegalArgumentException e) {
			// reported below
		}
		if (name == null || name.isEmpty() || size < 0 || size > MAX_BODY || text(code.get("hw_user_id")).isEmpty()
				|| text(code.get("hw_system_name")).isEmpty()) {
			return edmResult(0, "EDM-0902 bad document");
		}
		EdmDoc doc = new EdmDoc();
		doc.name = name;
		doc.size = size;
		doc.id = newToken();
		String path = "/" + text(code.get("hw_system_name")) + "/" + doc.id;
		synchronized (lock) {
			Files.createDirectories(storeDir.resolve("edm-parts"));
			doc.file = storeDir.resolve("edm-parts").resolve(doc.id);
			try (RandomAccessFile f = new RandomAccessFile(doc.file.toFile(), "rw")) {
				f.setLength(size);
			}
			edmDocs.put(path, doc);
			edmLog("createEmptyFile " + name + " " + size);
		}
		return edmResult(1, "EDM-0000", "hw_doc_path", path);
	}

	static Response edmPart(EdmDoc doc, Map<String, Object> code, Part file) throws IOException
	{
		long start;
		long end;
		try {
			start = Long.parseLong(text(code.get("startPosition")));
			end = Long.parseLong(text(code.get("endPosition")));
		} catch (NumberFormatException e) {
			return edmResult(0, "EDM-0903 bad position");
		}
		if (file == null || start < 0 || start > end || end > doc.size) {
			return edmResult(0, "EDM-0903 bad part");
		}
		long cutAt;
		long hold;
		synchronized (lock) {
			cutAt = edmCutAt >= start && edmCutAt < end ? edmCutAt : -1;
			hold = edmCutHold;
			if (cutAt >= 0) {
				edmCutAt = -1;
			}
		}
		int length = (int) Math.min(file.data.length, (cutAt >= 0 ? cutAt : end) - start);
		synchronized (lock) {
			try (RandomAccessFile f = new RandomAccessFile(doc.file.toFile(), "rw")) {
				f.seek(start);
				f.write(file.data, 0, length);
			}
			doc.held.set((int) start, (int) (start + length));
			edmLog("uploadFile " + doc.name + " " + start + "-" + end + " wrote " + length + (cutAt >= 0 ? " cut" : ""));
		}
		if (cutAt >= 0) {
			try {
				Thread.sleep(hold);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return EDM_DROP;
		}
		if (length != end - start) {
			return edmResult(0, "EDM-0906 part incomplete");
		}
		return edmResult(1, "EDM-0000");
	}

	static Response edmCheck(EdmDoc doc, String checksum) throws IOException
	{
		synchronized (lock) {
			CRC32 crc = new CRC32();
			try (CheckedInputStream in = new CheckedInputStream(Files.newInputStream(doc.file), crc)) {
				in.transferTo(OutputStream.nullOutputStream());
			}
			boolean whole = doc.held.nextClearBit(0) >= doc.size;
			if (!whole || !String.valueOf(crc.getValue()).equals(checksum)) {
				edmLog("checkFile " + doc.name + " failed");
				return edmResult(0, "EDM-0905 file check failed");
			}
			Files.copy(doc.file, storeDir.resolve(edmFileName(doc.name)), StandardCopyOption.REPLACE_EXISTING);
			edmLog("checkFile " + doc.name + " stored");
		}
		return edmResult(1, "EDM-0000", "hw_doc_id", "DOC" + doc.id.substring(0, 12));
	}

	static Response edmOneShotUpload(Request r) throws IOException
	{
		if (!edmTokenValid(r.param("X-Huawei-Auth"))) {
			edmLog("upload refused: token");
			return Response.json(400, map("return_message", "EDM-0907 upload token invalid or expired"));
		}
		Map<String, Part> parts = multipart(r);
		Part file = null;
		for (Part p : parts.values()) {
			if (p.filename != null) {
				file = p;
			}
		}
		String name = parts.containsKey("hw_doc_name") ? parts.get("hw_doc_name").text() : "";
		if (file == null || name.isEmpty()) {
			return Response.json(400, map("return_message", "EDM-0902 no document"));
		}
		synchronized (lock) {
			Files.write(storeDir.resolve(edmFileName(name)), file.data);
			edmLog("upload " + name + " " + file.data.length);
		}
		return Response.json(200, map("hw_doc_name", name, "hw_doc_id", "DOC" + newToken().substring(0, 12),
				"return_message", "EDM-0000"));
	}

	static String edmFileName(String name)
	{
		String n = name.replaceAll("[/\\\\]", "_");
		return n.startsWith(".") ? "_" + n : n;
	}

	static void edmLog(String line) throws IOException
	{
		append("edm.log", line + "\n");
	}

	static Response edmCut(Request r)
	{
		try {
			synchronized (lock) {
				edmCutAt = Long.parseLong(r.param("at"));
				edmCutHold = r.param("hold") == null ? 0 : Long.parseLong(r.param("hold"));
			}
		} catch (NumberFormatException e) {
			return Response.json(400, map("error", "at and hold are numbers"));
		}
		return Response.json(200, map("cut", edmCutAt));
	}

	static void edmReset()
	{
		synchronized (lock) {
			edmTokens.clear();
			edmDocs.clear();
			edmCutAt = -1;
			try (DirectoryStream<Path> files = Files.newDirectoryStream(storeDir.resolve("edm-parts"))) {
				for (Path p : files) {
					Files.delete(p);
				}
			} catch (IOException e) {
				// no parts yet
			}
		}
	}

	// the parts of a multipart/form-data body by name; a part cut off before its closing delimiter runs to the end
	static Map<String, Part> multipart(Request r)
	{
		Map<String, Part> parts = new LinkedHashMap<>();
		String type = r.header("Content-Type");
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
		if (!m.find()) {
			return parts;
		}
		String body = new String(r.body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + m.group(1).trim();
		int pos = body.indexOf(delimiter);
		while (pos >= 0) {
			int start = pos + delimiter.length();
			int headEnd = body.indexOf("\r\n\r\n", start);
			if (body.startsWith("--", start) || headEnd < 0) {
				break;
			}
			String head = body.substring(start, headEnd);
			int next = body.indexOf("\r\n" + delimiter, headEnd + 4);
			Part part = new Part();
			part.filename = edmAttribute(head, "filename");
			part.data = Arrays.copyOfRange(r.body, headEnd + 4, next < 0 ? r.body.length : next);
			String name = edmAttribute(head, "name");
			if (name != null) {
				parts.put(name, part);
			}
			pos = next < 0 ? -1 : next + 2;
		}
		return parts;
	}

	static String edmAttribute(String head, String key)
	{
		Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	// ---- helpers ------------------------------------------------------------------------------------------------

	static void append(String file, String text) throws IOException
	{
		synchronized (lock) {
			Files.write(storeDir.resolve(file), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		}
	}

	static String newToken()
	{
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	static String md5Hex(byte[] data) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	// A deterministic zip holding one stored text entry with the version.
	static byte[] buildApk(String version) throws IOException
	{
		byte[] content = ("SiGMA update package\nversion=" + version + "\n").getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			ZipEntry entry = new ZipEntry("version.txt");
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(content.length);
			entry.setCompressedSize(content.length);
			CRC32 crc = new CRC32();
			crc.update(content);
			entry.setCrc(crc.getValue());
			entry.setTimeLocal(LocalDateTime.of(2014, 1, 1, 0, 0));
			zip.putNextEntry(entry);
			zip.write(content);
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	static Map<String, Object> map(Object... keysAndValues)
	{
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> obj(Object o)
	{
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o)
	{
		return o instanceof List ? (List<Object>) o : new ArrayList<>();
	}

	static String text(Object o)
	{
		if (o == null) {
			return "";
		}
		if (o instanceof String) {
			return (String) o;
		}
		if (o instanceof Number || o instanceof Boolean) {
			return String.valueOf(o);
		}
		return Json.write(o);
	}

	static double number(Object o)
	{
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		try {
			return Double.parseDouble(text(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---- HTTP/1.1 -----------------------------------------------------------------------------------------------

	static final class Request
	{
		String method = "-";
		String host = "-";
		String path = "-";
		String query = "";
		String note;
		boolean loopback;
		final List<String[]> headerList = new ArrayList<>();
		final Map<String, String> params = new LinkedHashMap<>();
		byte[] body = new byte[0];

		String header(String name)
		{
			for (String[] h : headerList) {
				if (h[0].equalsIgnoreCase(name)) {
					return h[1];
				}
			}
			return null;
		}

		List<String> headers(String name)
		{
			List<String> values = new ArrayList<>();
			for (String[] h : headerList) {
				if (h[0].equalsIgnoreCase(name)) {
					values.add(h[1]);
				}
			}
			return values;
		}

		String param(String name)
		{
			return params.get(name);
		}

		// false when the client closed the connection before sending a request
		boolean read(InputStream in, OutputStream out) throws IOException
		{
			String line = readLine(in);
			while (line != null && line.isEmpty()) {
				line = readLine(in);
			}
			if (line == null) {
				return false;
			}
			String[] parts = line.split(" ");
			if (parts.length != 3 || !parts[2].startsWith("HTTP/")) {
				throw new ProtocolException("request line " + line);
			}
			method = parts[0];
			String target = parts[1];
			while (true) {
				String h = readLine(in);
				if (h == null) {
					throw new EOFException("end of stream in headers");
				}
				if (h.isEmpty()) {
					break;
				}
				int colon = h.indexOf(':');
				if (colon <= 0) {
					throw new ProtocolException("header " + h);
				}
				headerList.add(new String[] { h.substring(0, colon).trim(), h.substring(colon + 1).trim() });
			}
			String hostHeader = header("Host");
			if (target.startsWith("http://") || target.startsWith("https://")) {
				int start = target.indexOf("//") + 2;
				int slash = target.indexOf('/', start);
				hostHeader = slash < 0 ? target.substring(start) : target.substring(start, slash);
				target = slash < 0 ? "/" : target.substring(slash);
			}
			host = hostName(hostHeader);
			int q = target.indexOf('?');
			path = q < 0 ? target : target.substring(0, q);
			query = q < 0 ? "" : target.substring(q + 1);

			if ("100-continue".equalsIgnoreCase(header("Expect"))) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
			String te = header("Transfer-Encoding");
			if (te != null && te.toLowerCase().contains("chunked")) {
				body = readChunked(in);
			} else if (header("Content-Length") != null) {
				int length;
				try {
					length = Integer.parseInt(header("Content-Length").trim());
				} catch (NumberFormatException e) {
					throw new ProtocolException("Content-Length " + header("Content-Length"));
				}
				if (length < 0 || length > MAX_BODY) {
					throw new ProtocolException("Content-Length " + length);
				}
				body = in.readNBytes(length);
				if (body.length != length) {
					throw new EOFException("body shorter than Content-Length");
				}
			}
			parseForm(query, params);
			String type = header("Content-Type");
			if (body.length > 0 && (type == null || type.toLowerCase().contains("application/x-www-form-urlencoded"))) {
				parseForm(new String(body, StandardCharsets.ISO_8859_1), params);
			}
			return true;
		}

		static String hostName(String hostHeader)
		{
			if (hostHeader == null || hostHeader.isEmpty()) {
				return "-";
			}
			String h = hostHeader.trim().toLowerCase();
			if (h.startsWith("[")) {
				int end = h.indexOf(']');
				return end < 0 ? h : h.substring(0, end + 1);
			}
			int colon = h.indexOf(':');
			return colon < 0 ? h : h.substring(0, colon);
		}

		static void parseForm(String form, Map<String, String> into)
		{
			if (form.isEmpty()) {
				return;
			}
			for (String pair : form.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				into.put(decode(name), decode(value));
			}
		}

		static String decode(String s)
		{
			try {
				return URLDecoder.decode(s, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return s;
			}
		}

		static byte[] readChunked(InputStream in) throws IOException
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while (true) {
				String sizeLine = readLine(in);
				if (sizeLine == null) {
					throw new EOFException("end of stream in chunked body");
				}
				int semi = sizeLine.indexOf(';');
				int size;
				try {
					size = Integer.parseInt((semi < 0 ? sizeLine : sizeLine.substring(0, semi)).trim(), 16);
				} catch (NumberFormatException e) {
					throw new ProtocolException("chunk size " + sizeLine);
				}
				if (size < 0 || body.size() + size > MAX_BODY) {
					throw new ProtocolException("chunk size " + sizeLine);
				}
				if (size == 0) {
					String trailer;
					do {
						trailer = readLine(in);
					} while (trailer != null && !trailer.isEmpty());
					return body.toByteArray();
				}
				byte[] chunk = in.readNBytes(size);
				if (chunk.length != size) {
					throw new EOFException("short chunk");
				}
				body.write(chunk);
				readLine(in);
			}
		}

		// a CRLF- or LF-terminated line in ISO-8859-1, or null at the end of the stream
		static String readLine(InputStream in) throws IOException
		{
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1) {
				if (c == '\n') {
					break;
				}
				line.write(c);
				if (line.size() > 65536) {
					throw new ProtocolException("line too long");
				}
			}
			if (c == -1 && line.size() == 0) {
				return null;
			}
			String s = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
			return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
		}
	}

	static final class Response
	{
		final int status;
		final byte[] body;
		final List<String[]> headerList = new ArrayList<>();
		long bytesPerSecond;

		Response(int status, byte[] body)
		{
			this.status = status;
			this.body = body;
		}

		static Response json(int status, Object value)
		{
			Response res = new Response(status, Json.write(value).getBytes(StandardCharsets.UTF_8));
			res.header("Content-Type", "application/json;charset=UTF-8");
			return res;
		}

		void header(String name, String value)
		{
			headerList.add(new String[] { name, value });
		}

		void write(OutputStream out) throws IOException
		{
			StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status))
					.append("\r\n");
			for (String[] h : headerList) {
				head.append(h[0]).append(": ").append(h[1]).append("\r\n");
			}
			head.append("Content-Length: ").append(body.length).append("\r\n");
			head.append("Connection: close\r\n\r\n");
			out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			if (bytesPerSecond > 0) {
				writePaced(out);
			} else {
				out.write(body);
			}
			out.flush();
		}

		// the body in 8 KB pieces at bytesPerSecond, as over a slow link
		void writePaced(OutputStream out) throws IOException
		{
			for (int off = 0; off < body.length; off += 8192) {
				int n = Math.min(8192, body.length - off);
				out.write(body, off, n);
				out.flush();
				try {
					Thread.sleep(n * 1000L / bytesPerSecond);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IOException("interrupted");
				}
			}
		}

		static String reason(int status)
		{
			switch (status) {
			case 200:
				return "OK";
			case 206:
				return "Partial Content";
			case 416:
				return "Range Not Satisfiable";
			case 400:
				return "Bad Request";
			case 404:
				return "Not Found";
			default:
				return "Internal Server Error";
			}
		}
	}

	// ---- JSON: objects keep their key order, numbers are Long or Double, output is ASCII ---------------------------

	static final class Json
	{
		private final String s;
		private int i;

		private Json(String s)
		{
			this.s = s;
		}

		static Object parse(String text)
		{
			Json p = new Json(text);
			p.space();
			Object value = p.value();
			p.space();
			if (p.i != text.length()) {
				throw p.error("trailing text");
			}
			return value;
		}

		private IllegalArgumentException error(String what)
		{
			return new IllegalArgumentException("JSON: " + what + " at " + i);
		}

		private void space()
		{
			while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t' || s.charAt(i) == '\n'
					|| s.charAt(i) == '\r')) {
				i++;
			}
		}

		private Object value()
		{
			if (i >= s.length()) {
				throw error("end of text");
			}
			char c = s.charAt(i);
			if (c == '{') {
				return object();
			}
			if (c == '[') {
				return array();
			}
			if (c == '"') {
				return string();
			}
			if (c == '-' || (c >= '0' && c <= '9')) {
				return number();
			}
			if (s.startsWith("true", i)) {
				i += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", i)) {
				i += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", i)) {
				i += 4;
				return null;
			}
			throw error("unexpected '" + c + "'");
		}

		private Map<String, Object> object()
		{
			Map<String, Object> m = new LinkedHashMap<>();
			i++;
			space();
			if (i < s.length() && s.charAt(i) == '}') {
				i++;
				return m;
			}
			while (true) {
				space();
				if (i >= s.length() || s.charAt(i) != '"') {
					throw error("expected a key");
				}
				String key = string();
				space();
				if (i >= s.length() || s.charAt(i) != ':') {
					throw error("expected ':'");
				}
				i++;
				space();
				m.put(key, value());
				space();
				if (i < s.length() && s.charAt(i) == ',') {
					i++;
				} else if (i < s.length() && s.charAt(i) == '}') {
					i++;
					return m;
				} else {
					throw error("expected ',' or '}'");
				}
			}
		}

		private List<Object> array()
		{
			List<Object> a = new ArrayList<>();
			i++;
			space();
			if (i < s.length() && s.charAt(i) == ']') {
				i++;
				return a;
			}
			while (true) {
				space();
				a.add(value());
				space();
				if (i < s.length() && s.charAt(i) == ',') {
					i++;
				} else if (i < s.length() && s.charAt(i) == ']') {
					i++;
					return a;
				} else {
					throw error("expected ',' or ']'");
				}
			}
		}

		private String string()
		{
			StringBuilder sb = new StringBuilder();
			i++;
			while (true) {
				if (i >= s.length()) {
					throw error("unterminated string");
				}
				char c = s.charAt(i++);
				if (c == '"') {
					return sb.toString();
				}
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				if (i >= s.length()) {
					throw error("unterminated escape");
				}
				char e = s.charAt(i++);
				switch (e) {
				case '"':
				case '\\':
				case '/':
					sb.append(e);
					break;
				case 'b':
					sb.append('\b');
					break;
				case 'f':
					sb.append('\f');
					break;
				case 'n':
					sb.append('\n');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'u':
					if (i + 4 > s.length()) {
						throw error("short \\u escape");
					}
					try {
						sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					} catch (NumberFormatException x) {
						throw error("bad \\u escape");
					}
					i += 4;
					break;
				default:
					throw error("bad escape \\" + e);
				}
			}
		}

		private Object number()
		{
			int start = i;
			if (s.charAt(i) == '-') {
				i++;
			}
			int digits = i;
			while (i < s.length() && Character.isDigit(s.charAt(i))) {
				i++;
			}
			if (i == digits) {
				throw error("bad number");
			}
			boolean real = false;
			if (i < s.length() && s.charAt(i) == '.') {
				real = true;
				i++;
				int frac = i;
				while (i < s.length() && Character.isDigit(s.charAt(i))) {
					i++;
				}
				if (i == frac) {
					throw error("bad number");
				}
			}
			if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
				real = true;
				i++;
				if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
					i++;
				}
				int exp = i;
				while (i < s.length() && Character.isDigit(s.charAt(i))) {
					i++;
				}
				if (i == exp) {
					throw error("bad number");
				}
			}
			String n = s.substring(start, i);
			if (!real) {
				try {
					return Long.parseLong(n);
				} catch (NumberFormatException e) {
					// too long for a long
				}
			}
			return Double.parseDouble(n);
		}

		static String write(Object value)
		{
			StringBuilder sb = new StringBuilder();
			write(value, sb);
			return sb.toString();
		}

		private static void write(Object value, StringBuilder sb)
		{
			if (value == null) {
				sb.append("null");
			} else if (value instanceof String) {
				quote((String) value, sb);
			} else if (value instanceof Double || value instanceof Float) {
				double d = ((Number) value).doubleValue();
				sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : String.valueOf(d));
			} else if (value instanceof Number || value instanceof Boolean) {
				sb.append(value);
			} else if (value instanceof Map) {
				sb.append('{');
				Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<?, ?> e = it.next();
					quote(String.valueOf(e.getKey()), sb);
					sb.append(':');
					write(e.getValue(), sb);
					if (it.hasNext()) {
						sb.append(',');
					}
				}
				sb.append('}');
			} else if (value instanceof List) {
				sb.append('[');
				List<?> l = (List<?>) value;
				for (int k = 0; k < l.size(); k++) {
					if (k > 0) {
						sb.append(',');
					}
					write(l.get(k), sb);
				}
				sb.append(']');
			} else {
				quote(value.toString(), sb);
			}
		}

		private static void quote(String s, StringBuilder sb)
		{
			sb.append('"');
			for (int k = 0; k < s.length(); k++) {
				char c = s.charAt(k);
				switch (c) {
				case '"':
					sb.append("\\\"");
					break;
				case '\\':
					sb.append("\\\\");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;
				case '\b':
					sb.append("\\b");
					break;
				case '\f':
					sb.append("\\f");
					break;
				default:
					if (c < 0x20 || c > 0x7e) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
				}
			}
			sb.append('"');
		}
	}
}
