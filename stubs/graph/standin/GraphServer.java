/*
 * Stand-in for Facebook's Graph API, which can't be reached here: a small HTTPS server on this
 * machine (a free port, chosen at start) that answers from a JSON data set:
 *   {"token": "...", "friends": [{"id", "name"}], "albums": [{"id", "owner", "type"}],
 *    "photos": [{"id", "album", "source", "created_time", "from": {"id", "name"}}]}
 * where a photo's source names an image file in the photo folder. It serves GET me/friends,
 * {user}/albums and {album}/photos in Graph's {"data": [...]} shape, the batch that the SDK posts
 * for a RequestBatch, POST {photo}/likes (kept: see likes()) and the image files at the source
 * URLs it hands out. An unknown id or token gets a Graph error answer. start() points the SDK at
 * it through Settings.setFacebookDomain; the host name graph.localhost is mapped to this machine
 * by the hosts file that the build gives the JVM (stubs/hosts).
 */
package standin;

import com.facebook.Settings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphServer {

	/** Made by the build (keytool), for the host name graph.localhost. */
	private static final String KEYSTORE = "target/graph.p12";
	private static final char[] PASSWORD = "graphstandin".toCharArray();

	/** The data set; a test may change it while the server runs (under its lock). */
	public final JSONObject data;
	private final File photoDir;
	private final List<String> likes = Collections.synchronizedList(new ArrayList<String>());
	private final AtomicInteger graphRequests = new AtomicInteger();
	private HttpsServer server;

	public GraphServer(JSONObject data, File photoDir) {
		this.data = data;
		this.photoDir = photoDir;
	}

	public static JSONObject read(File dataFile) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
	}

	public void start() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();

		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		Settings.setFacebookDomain("localhost:" + server.getAddress().getPort());
	}

	public void stop() {
		server.stop(0);
	}

	/** The ids of the photos liked so far, in order. */
	public List<String> likes() {
		return new ArrayList<String>(likes);
	}

	/** How many Graph API calls (batches count once; image files not at all) were answered. */
	public int graphRequests() {
		return graphRequests.get();
	}

	private String photoUrl(String file) {
		return "https://graph.localhost:" + server.getAddress().getPort() + "/photos/" + file;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			if (path.startsWith("/photos/")) {
				File file = new File(photoDir, path.substring("/photos/".length()));
				if (file.isFile()) {
					send(exchange, 200, Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, new byte[0]);
				}
				return;
			}
			graphRequests.incrementAndGet();
			byte[] raw = readAll(exchange.getRequestBody());
			if (raw.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
				raw = readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
			}
			String body = new String(raw, StandardCharsets.UTF_8);
			String method = exchange.getRequestMethod();
			String[] answer;
			if (method.equals("POST") && path.equals("/")) {
				JSONArray batch = new JSONArray(params(body).get("batch"));
				JSONArray results = new JSONArray();
				for (int i = 0; i < batch.length(); i++) {
					JSONObject item = batch.getJSONObject(i);
					// Each item is checked only against the token in its own relative_url or body;
					// the batch's top-level access_token is not passed down, unlike Graph, which
					// uses it for items that name none.
					String[] one = answer(item.getString("method"), item.getString("relative_url"), item.optString("body"));
					// Each batch result carries only code and body, while Graph's batch results
					// also carry a list of headers.
					results.put(new JSONObject().put("code", Integer.parseInt(one[0])).put("body", one[1]));
				}
				answer = new String[] { "200", results.toString() };
			} else {
				answer = answer(method, path.substring(1) + "?" + exchange.getRequestURI().getRawQuery(), body);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			send(exchange, Integer.parseInt(answer[0]), answer[1].getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** One Graph call; url is relative, as in a batch item. Returns the status code and body. */
	private String[] answer(String method, String url, String body) throws JSONException {
		int query = url.indexOf('?');
		Map<String, String> params = params((query < 0 ? "" : url.substring(query + 1)) + "&" + body);
		List<String> path = new ArrayList<String>();
		for (String part : (query < 0 ? url : url.substring(0, query)).split("/")) {
			if (!part.isEmpty() && !part.matches("v\\d+\\.\\d+")) {
				path.add(part);
			}
		}
		synchronized (data) {
			if (!data.getString("token").equals(params.get("access_token"))) {
				return error(190, "OAuthException", "Invalid OAuth access token.");
			}
			String id = path.size() == 2 ? path.get(0) : "";
			String edge = path.size() == 2 ? path.get(1) : "";
			JSONArray found = new JSONArray();
			// Here me is known only for the friends edge: me/albums or me/photos falls to the
			// unsupported error, while Graph reads me as the token's user.
			if (method.equals("GET") && id.equals("me") && edge.equals("friends")) {
				found = data.getJSONArray("friends");
			} else if (method.equals("GET") && edge.equals("albums") && find("friends", "id", id).length() > 0) {
				JSONArray albums = find("albums", "owner", id);
				for (int i = 0; i < albums.length(); i++) {
					JSONObject album = albums.getJSONObject(i);
					// Albums carry only id and type, and a fields parameter is ignored for every
					// edge, while Graph returns the fields that a request names.
					found.put(new JSONObject().put("id", album.get("id")).put("type", album.get("type")));
				}
			} else if (method.equals("GET") && edge.equals("photos") && find("albums", "id", id).length() > 0) {
				JSONArray photos = find("photos", "album", id);
				for (int i = 0; i < photos.length(); i++) {
					JSONObject photo = new JSONObject(photos.getJSONObject(i).toString());
					photo.remove("album");
					if (photo.has("source")) {
						photo.put("source", photoUrl(photo.getString("source")));
					}
					found.put(photo);
				}
			} else if (method.equals("POST") && edge.equals("likes") && find("photos", "id", id).length() > 0) {
				likes.add(id);
				return new String[] { "200", "{\"success\":true}" };
			} else {
				return error(100, "GraphMethodException", "Unsupported " + method + " request: " + url);
			}
			// The whole list comes in one answer with no paging object, unlike Graph, which splits
			// long lists into pages with paging links.
			return new String[] { "200", new JSONObject().put("data", found).toString() };
		}
	}

	/** The entries of one list in the data set whose field equals the value. */
	private JSONArray find(String list, String field, String value) throws JSONException {
		JSONArray all = data.getJSONArray(list);
		JSONArray found = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (value.equals(all.getJSONObject(i).optString(field, null))) {
				found.put(all.getJSONObject(i));
			}
		}
		return found;
	}

	private static String[] error(int code, String type, String message) throws JSONException {
		JSONObject error = new JSONObject().put("message", message).put("type", type).put("code", code);
		return new String[] { "400", new JSONObject().put("error", error).toString() };
	}

	/** Form or query parameters; the SDK may join two queries with a second '?'. */
	private static Map<String, String> params(String text) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : text.split("[&?]")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
