// Stand-in for the portal's update server, which can't be had here: it offers one APK file as one version.
// POST /vcheck (form field model_name) answers the version check's JSON; GET /<file> sends the file.
// Run: java stubs/portal/UpdateServer.java PORT VERSION APK-FILE
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * start binds to loopback and answers /vcheck with JSON built from the version, the APK's name
 * without .apk and the decoded model_name; a port of 0 gets a free port, which the advertised URL
 * carries.
 */
public class UpdateServer {

	public static HttpServer start(int port, String version, Path apk) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		String file = apk.getFileName().toString();
		String name = file.replaceFirst("\\.apk$", "");
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
		server.createContext("/vcheck", exchange -> {
			String model = "";
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : form.split("&")) {
				if (pair.startsWith("model_name=")) {
					model = URLDecoder.decode(pair.substring(11), StandardCharsets.UTF_8);
				}
			}
			String json = "{\"app_version\": " + quote(version) + ", \"app_name\": " + quote(name)
					+ ", \"app_update_url\": " + quote(url)
					+ ", \"update_title\": " + quote("Version " + version + " available")
					+ ", \"update_message\": " + quote(name + " " + version + " is ready for " + model + ".") + "}";
			reply(exchange, json.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/" + file, exchange -> reply(exchange, Files.readAllBytes(apk)));
		server.start();
		return server;
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void reply(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
		System.out.println("Serving " + args[2] + " as version " + args[1]);
	}
}
