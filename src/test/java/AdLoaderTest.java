import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Fetches the banner from a server on loopback, reached the way the README starts the game: through
 * the JVM's HTTP proxy setting, with the game's URLs left as they are.
 */
public class AdLoaderTest {

	private static HttpServer server;

	private static volatile int status;

	private static volatile String type;

	private static volatile byte[] body;

	@BeforeClass
	public static void serve() throws IOException {
		Host.start();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getResponseHeaders().set("Content-Type", type);
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterClass
	public static void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private static void answer(int code, String contentType, byte[] data) {
		status = code;
		type = contentType;
		body = data;
	}

	@Test
	public void pickAdGivesThePngBannerAndItsLink() throws IOException {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/pics/ammo1.png"));
		byte[] png = new byte[in.available()];
		in.readFully(png);
		answer(200, "image/png", png);
		AdBanner banner = AdLoader.pickAd(0);
		assertEquals("http://click.buzzcity.net/click.php?partnerid=PARTNER_ID", banner.url);
		assertEquals(32, banner.image.getWidth());
		assertEquals(10, banner.image.getHeight());
	}

	@Test
	public void pickAdDecodesAGifBanner() throws IOException {
		BufferedImage picture = new BufferedImage(40, 12, BufferedImage.TYPE_INT_RGB);
		picture.setRGB(0, 0, 0xff0000);
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		ImageIO.write(picture, "gif", gif);
		answer(200, "image/gif", gif.toByteArray());
		AdBanner banner = AdLoader.pickAd(0);
		assertEquals(40, banner.image.getWidth());
		int[] rgb = new int[1];
		banner.image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		assertEquals(0xff0000, rgb[0] & 0xffffff);
	}

	@Test
	public void pickAdGivesNoBannerOnAnErrorStatus() {
		answer(500, "text/plain", "busy".getBytes());
		assertNull(AdLoader.pickAd(0));
	}
}
