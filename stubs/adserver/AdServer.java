/*
 * Stand-in for the SDK's ad server, which can't be had here: a plain HTTP server on 127.0.0.1 and
 * a free port that the tests point the SDK at through the request's "env". It answers ad requests
 * with the JSON a test gave for the site, site-frame requests with the frame list given for the
 * site, other paths with the bytes given for them, and records every tracking event.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer {

	private static final Pattern AD = Pattern.compile("/ads/(mobile/(.+)\\.mob|mobilejs/(.+)\\.mobjs)");
	private static final String NO_AD = "{\"response\":\"false\"}";

	private final HttpServer server;
	private final Map<String, String> ads = new ConcurrentHashMap<String, String>();
	private final Map<String, String> frames = new ConcurrentHashMap<String, String>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final List<Map<String, String>> events = new CopyOnWriteArrayList<Map<String, String>>();

	public AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The host:port to give as the request's "env". */
	public String host() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void ad(String siteId, String json) {
		ads.put(siteId, json);
	}

	public void frames(String siteId, String json) {
		frames.put(siteId, json);
	}

	public void file(String path, byte[] body) {
		files.put(path, body);
	}

	/** Every request's path and query, in the order they came. */
	public List<String> requests() {
		return requests;
	}

	/** The query of each /ads/event/track.gif request, field by field. */
	public List<Map<String, String>> events() {
		return events;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(query == null ? path : path + "?" + query);
		Map<String, String> params = parse(query);
		Matcher ad = AD.matcher(path);
		if (ad.matches()) {
			String siteId = ad.group(2) != null ? ad.group(2) : ad.group(3);
			String body = ads.get(siteId);
			send(exchange, "application/json", (body == null ? NO_AD : body).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/ads/mobileSiteFrames")) {
			String body = frames.get(String.valueOf(params.get("siteId")));
			send(exchange, "application/json", (body == null ? NO_AD : body).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/ads/event/track.gif")) {
			events.add(params);
			send(exchange, "image/gif", new byte[0]);
		} else if (files.containsKey(path)) {
			send(exchange, "application/octet-stream", files.get(path));
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
