import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Fetches the banner from the ad server stand-in on loopback, reached the way the README starts the
 * game: through the JVM's HTTP proxy setting, with the game's URLs left as they are.
 */
public class AdLoaderTest {

	private HttpServer server;

	@BeforeClass
	public static void host() {
		Host.start();
	}

	private void serve(String file) throws IOException {
		// Port 0 lets the system pick a free port, read back below for the proxy setting.
		server = AdServer.start(0, file);
		// The game's plain-HTTP URLs go through this proxy to the loopback server; stop clears
		// both settings so they don't carry into other tests.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		// Every test must call serve first, or server is still null here.
		server.stop(0);
	}

	@Test
	public void pickAdGivesThePngBannerAndItsLink() throws Exception {
		serve(new File(getClass().getResource("/pics/ammo1.png").toURI()).getPath());
		AdBanner banner = AdLoader.pickAd(0);
		assertEquals("http://click.buzzcity.net/click.php?partnerid=PARTNER_ID", banner.url);
		assertEquals(32, banner.image.getWidth());
		assertEquals(10, banner.image.getHeight());
	}

	@Test
	public void pickAdDecodesAGifBanner() throws IOException {
		BufferedImage picture = new BufferedImage(40, 12, BufferedImage.TYPE_INT_RGB);
		picture.setRGB(0, 0, 0xff0000);
		File gif = File.createTempFile("banner", ".gif");
		gif.deleteOnExit();
		ImageIO.write(picture, "gif", gif);
		serve(gif.getPath());
		AdBanner banner = AdLoader.pickAd(0);
		assertEquals(40, banner.image.getWidth());
		assertEquals(0xff0000, Host.pixel(banner.image, 0, 0));
	}

	// A broken PNG can keep the host waiting for its pixels, hence the time limit
	@Test(timeout = 10000)
	public void pickAdReadsABannerSentWithoutALengthInTwoParts() throws Exception {
		final byte[] png = Files.readAllBytes(new File(getClass().getResource("/pics/ammo1.png").toURI()).toPath());
		serve("none");
		server.createContext("/show.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getResponseHeaders().set("Content-Type", "image/png");
				// A length of 0 sends the body chunked, with no Content-Length.
				exchange.sendResponseHeaders(200, 0);
				OutputStream out = exchange.getResponseBody();
				// The first 20 bytes cover the 8-byte PNG signature and part of IHDR; the pause
				// makes them arrive on their own.
				out.write(png, 0, 20);
				out.flush();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				out.write(png, 20, png.length - 20);
				out.close();
			}
		});
		// With no length only the first part is available when the body is opened
		AdBanner banner = AdLoader.pickAd(0);
		assertEquals(32, banner.image.getWidth());
	}

	@Test
	public void pickAdGivesNoBannerOnAnErrorStatus() throws IOException {
		// No such file gives a 404, for which pickAd must return null.
		serve("no-such-banner.png");
		assertNull(AdLoader.pickAd(0));
	}
}
