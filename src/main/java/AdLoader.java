/*
 * Fetches a banner over HTTP. pickAd builds a random session string and returns whatever
 * fetchDefaultAd produces, which pairs a fixed link URL with an image downloaded by loadImage. A
 * failed download gives null rather than an exception. loadImage accepts status 200 or 302 and
 * rejects declared lengths over 40960 bytes. It decodes GIFs with GifDecoder and other types with
 * Image.createImage, and closes its stream and connection on every path.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class AdLoader {

	private static Random random;

	private static final int MAX_IMAGE_SIZE = 40960;

	/**
	 * Catches every exception from loading, so callers get null instead.
	 */
	private static AdBanner fetchDefaultAd() {
		String url = "http://click.buzzcity.net/click.php?partnerid=PARTNER_ID";
		String imageUrl = "http://ads.buzzcity.net/show.php?partnerid=PARTNER_ID";
		AdBanner adBanner = null;
		try {
			Image i = loadImage(imageUrl);
			adBanner = new AdBanner(url, i);
		} catch (Exception e) {
		}
		return adBanner;
	}

	public static AdBanner pickAd(int whichAd) {
		char[] ch = new char[26];
		for (int i = 0; i < ch.length; i++)
			ch[i] = (char) (65 + i);

		char[] rand = new char[8];
		for (int i = 0; i < rand.length; i++) {
			int r = random.nextInt();
			// Negatives map onto 0..Integer.MAX_VALUE; a plain negation would leave
			// Integer.MIN_VALUE negative.
			if (r < 0)	r = -(r + 1);
			// Picks a letter A to Z: r = 27 gives 27 % 26 = 1, so 'B', and r = -1 becomes 0, so
			// 'A'.
			rand[i] = ch[r % ch.length];
		}

		AdBanner adBanner = null;
		String sessionID = (new StringBuffer()).append("CT").append(
				new String(rand)).toString();
		String platform = System.getProperty("microedition.platform");
		int adSelect = 4;
		adBanner = fetchDefaultAd();

		return adBanner;
	}

	private static Image loadImage(String url) throws IOException {
		HttpConnection httpCon = null;
		DataInputStream dataIn = null;
		Image image = null;
		int reallen = 0;
		try {
			httpCon = (HttpConnection) Connector.open(url);
			int status = httpCon.getResponseCode();
			if (status == 200 || status == 302) {
				// getLength gives -1 when no length is sent, which sends non-GIF bodies to the
				// read-to-end loop.
				reallen = (int) httpCon.getLength();
				String type = httpCon.getType();
				String extension;
				// Only GIF is told apart; PNG, JPEG and any other type are all decoded by
				// Image.createImage.
				if ("image/png".equals(type))
					extension = ".png";
				else if ("image/jpeg".equals(type))
					extension = ".jpg";
				else if ("image/gif".equals(type))
					extension = ".gif";
				else
					extension = ".jpg";
				dataIn = httpCon.openDataInputStream();
				// A GIF is decoded from the stream itself; other types without a length are read to
				// the end below.
				if (reallen <= 0 && extension.equals(".gif"))
					reallen = dataIn.available();
				if (reallen > MAX_IMAGE_SIZE)
					throw new IOException((new StringBuffer()).append(
							"Image too large = ").append(reallen).toString());
				if (reallen > 0)
					if (extension.equals(".gif")) {
						GifDecoder gifDec = new GifDecoder();
						gifDec.read(dataIn);
						int frameCount = gifDec.getFrameCount();
						// Returns the last frame of an animation, so 3 frames give getFrame(2).
						image = gifDec.getFrame(frameCount - 1);
						return image;
					} else {
						byte[] data = new byte[reallen];
						dataIn.readFully(data);
						image = Image.createImage(data, 0, data.length);
						return image;
					}
				// With no usable length, reads up to 40960 bytes until EOF and decodes the bytes read.
				byte[] buffer = new byte[MAX_IMAGE_SIZE];
				boolean eof = false;
				byte b = 0;
				int bytesRead = 0;
				while (!eof && bytesRead < buffer.length) {
					try {
						b = dataIn.readByte();
					} catch (EOFException e) {
						eof = true;
					}
					if (!eof)
						buffer[bytesRead++] = b;
				}
				image = Image.createImage(buffer, 0, bytesRead);
				return image;
			}
			// Reached only for status codes other than 200 and 302.
			throw new IOException((new StringBuffer()).append(
					"HTTP Response Code = ").append(status).toString());
		} finally {
			if (dataIn != null)
				dataIn.close();
			if (httpCon != null)
				httpCon.close();
		}
	}

	static {
		random = new Random();
	}
}
