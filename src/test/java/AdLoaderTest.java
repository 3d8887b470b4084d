import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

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
		server = AdServer.start(0, file);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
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

	@Test
	public void pickAdGivesNoBannerOnAnErrorStatus() throws IOException {
		serve("no-such-banner.png");
		assertNull(AdLoader.pickAd(0));
	}
}
