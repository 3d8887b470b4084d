import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the ad network's server, for trying the sponsor banner on this machine. It is not
 * part of the game's jar. Run with the JDK alone: java stubs/AdServer.java PORT FILE
 * The game reaches it through the JVM's HTTP proxy setting (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so the game's own URLs stay as they are. The banner request (show.php)
 * is answered with FILE, typed by its extension (png, jpg/jpeg or gif); anything else, or a
 * missing FILE, gets a plain 404.
 */
public final class AdServer {

	public static HttpServer start(int port, final String file) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body;
				String type;
				int status;
				if (exchange.getRequestURI().getPath().endsWith("/show.php") && new File(file).isFile()) {
					body = Files.readAllBytes(Paths.get(file));
					type = typeOf(file);
					status = 200;
				} else {
					body = "Not found\n".getBytes("US-ASCII");
					type = "text/plain";
					status = 404;
				}
				exchange.getResponseHeaders().set("Content-Type", type);
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	static String typeOf(String file) {
		String name = file.toLowerCase();
		if (name.endsWith(".png"))
			return "image/png";
		if (name.endsWith(".gif"))
			return "image/gif";
		return "image/jpeg";
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Ad server stand-in on 127.0.0.1:" + args[0] + " serving " + args[1]);
	}
}
