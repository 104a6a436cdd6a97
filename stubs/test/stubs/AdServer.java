// Stand-in for the SDK's ad server, which is not rebuilt: an HTTP server on 127.0.0.1 that answers
// "ad?appKey=K" with the ad under K in a JSON file of ads ("{server}" there stands for its own
// address), serves the files beside that JSON file, answers every other request with "ok", and
// prints and keeps every request. Point the SDK at it with the system property eldato.server.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdServer implements HttpHandler {
	/** Every request, as "GET /path?query", in the order received. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final File ads;
	private final HttpServer server;

	public AdServer(File ads) throws IOException {
		this.ads = ads;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String request = exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query);
		requests.add(request);
		System.out.println("ad server: " + request);
		byte[] body = "ok".getBytes("UTF-8");
		int status = 200;
		File file = new File(ads.getParentFile(), path);
		if (path.equals("/ad")) {
			String key = query != null && query.startsWith("appKey=") ? URLDecoder.decode(query.substring(7), "UTF-8") : "";
			try {
				String all = new String(Files.readAllBytes(ads.toPath()), "UTF-8").replace("{server}", url());
				JSONObject ad = new JSONObject(all).optJSONObject(key);
				body = (ad == null ? "no ad" : ad.toString()).getBytes("UTF-8");
				status = ad == null ? 404 : 200;
			} catch (JSONException e) {
				throw new IOException(ads + ": " + e.getMessage(), e);
			}
		} else if (!path.contains("..") && file.isFile()) {
			body = Files.readAllBytes(file.toPath());
		}
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
