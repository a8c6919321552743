/*
 * Plain stand-in for Facebook's Graph server (graph.facebook.com, API v2.2), which can't be had
 * here. It answers the calls that the game's Facebook class makes from the data that the run gives
 * it: the user behind each access token (id, locale, and edges such as "friends" as arrays), and
 * the picture of each user id. Posts to /me/feed are kept on their user under "feed". A token it
 * doesn't know gets Graph's error answer.
 *
 * The host's part comes with it: an https handler, installed once per JVM, that sends
 * graph.facebook.com's requests to this server on 127.0.0.1 (a free port) and every other host to
 * the JDK's own https handler. Its connection applies chunked streaming only to a body that is
 * written, as Android's does; the JDK's refuses to read a response once chunked mode is set.
 */
package jp.obririx.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphServerStandIn {
	private static final String HOST = "graph.facebook.com";
	private static final String PORT = "jp.obririx.host.graph.port";
	// Made before the handler is installed, so it keeps the JDK's own https handler.
	private static final URL JDK_HTTPS = jdkHttps();

	private final HttpServer mServer;
	private final Map<String, JSONObject> mUsers = new HashMap<String, JSONObject>();
	private final Map<String, byte[]> mPictures = new HashMap<String, byte[]>();

	private static URL jdkHttps() {
		try {
			return new URL("https://localhost/");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts a server with no data and sends graph.facebook.com's requests to it from now on. */
	public static GraphServerStandIn start() throws IOException {
		GraphServerStandIn graph = new GraphServerStandIn();
		synchronized (GraphServerStandIn.class) {
			if (System.getProperty(PORT) == null) {
				URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Https() : null);
			}
			System.setProperty(PORT, String.valueOf(graph.mServer.getAddress().getPort()));
		}
		return graph;
	}

	private GraphServerStandIn() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The user behind accessToken; the run adds its edges (arrays) to the object returned. */
	public synchronized JSONObject putUser(String accessToken, String id, String locale) throws JSONException {
		JSONObject user = new JSONObject().put("id", id).put("locale", locale);
		mUsers.put(accessToken, user);
		return user;
	}

	public synchronized void putPicture(String userId, byte[] picture) {
		mPictures.put(userId, picture);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> params = new HashMap<String, String>();
			putQuery(params, ex.getRequestURI().getRawQuery());
			// "/v2.2//me/feed" is "me/feed"; a path without a version is the same call.
			String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/(v\\d+\\.\\d+/)?", "");
			String[] parts = path.split("/");
			boolean pictureEdge = parts.length == 2 && parts[1].equals("picture");
			if (pictureEdge && !"false".equals(params.get("redirect"))) {
				byte[] picture = mPictures.get(parts[0]);
				if (picture == null) {
					answer(ex, 404, error("No picture", 100));
				} else {
					ex.getResponseHeaders().set("Content-Type", "image/jpeg");
					answer(ex, 200, picture);
				}
				return;
			}
			JSONObject user = mUsers.get(params.get("access_token"));
			if (user == null) {
				answer(ex, 400, error("Invalid OAuth access token.", 190));
			} else if (pictureEdge) {
				String url = "https://" + HOST + "/" + parts[0] + "/picture?type=square";
				answer(ex, 200, new JSONObject().put("data", new JSONObject().put("url", url)));
			} else if (path.equals("me")) {
				answer(ex, 200, new JSONObject().put("id", user.get("id")).put("locale", user.get("locale")));
			} else if (path.equals("me/feed") && ex.getRequestMethod().equals("POST")) {
				JSONObject post = new JSONObject();
				for (String field : new String[] {"name", "caption", "message", "picture"}) {
					post.putOpt(field, params.get(field));
				}
				user.append("feed", post);
				post.put("id", user.get("id") + "_" + user.getJSONArray("feed").length());
				answer(ex, 200, new JSONObject().put("id", post.get("id")));
			} else if (parts.length == 2 && parts[0].equals("me") && user.optJSONArray(parts[1]) != null) {
				answer(ex, 200, new JSONObject().put("data", user.getJSONArray(parts[1])));
			} else {
				answer(ex, 400, error("Unknown path components: /" + path, 2500));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static JSONObject error(String message, int code) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("message", message).put("type", "OAuthException").put("code", code));
	}

	private static void answer(HttpExchange ex, int status, JSONObject json) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
		answer(ex, status, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static void putQuery(Map<String, String> params, String query) {
		if (query == null) return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static class Https extends URLStreamHandler {
		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			if (!HOST.equals(u.getHost())) {
				return new URL(JDK_HTTPS, u.toString()).openConnection();
			}
			return new Connection(u, new URL("http", "127.0.0.1", Integer.getInteger(PORT), u.getFile()));
		}

		@Override
		protected URLConnection openConnection(URL u, Proxy p) throws IOException {
			return HOST.equals(u.getHost()) ? openConnection(u) : new URL(JDK_HTTPS, u.toString()).openConnection(p);
		}

		@Override
		protected int getDefaultPort() {
			return 443;
		}
	}

	// Keeps what the caller sets, and opens the JDK's connection to the server when it connects.
	private static class Connection extends HttpURLConnection {
		private final URL mTarget;
		private HttpURLConnection mReal;

		Connection(URL url, URL target) {
			super(url);
			mTarget = target;
		}

		@Override
		public void connect() throws IOException {
			if (mReal != null) return;
			HttpURLConnection real = (HttpURLConnection) mTarget.openConnection();
			real.setRequestMethod(method);
			real.setDoOutput(doOutput);
			if (doOutput && chunkLength != -1) {
				real.setChunkedStreamingMode(chunkLength);
			}
			real.setInstanceFollowRedirects(instanceFollowRedirects);
			real.setConnectTimeout(getConnectTimeout());
			real.setReadTimeout(getReadTimeout());
			for (Map.Entry<String, List<String>> header : getRequestProperties().entrySet()) {
				for (String value : header.getValue()) {
					real.addRequestProperty(header.getKey(), value);
				}
			}
			real.connect();
			mReal = real;
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			connect();
			return mReal.getOutputStream();
		}

		@Override
		public InputStream getInputStream() throws IOException {
			connect();
			return mReal.getInputStream();
		}

		@Override
		public InputStream getErrorStream() {
			return mReal == null ? null : mReal.getErrorStream();
		}

		@Override
		public int getResponseCode() throws IOException {
			connect();
			return mReal.getResponseCode();
		}

		@Override
		public Map<String, List<String>> getHeaderFields() {
			return mReal == null ? super.getHeaderFields() : mReal.getHeaderFields();
		}

		@Override
		public void disconnect() {
			if (mReal != null) mReal.disconnect();
		}

		@Override
		public boolean usingProxy() {
			return false;
		}
	}
}
