/*
 * Pairs a URL string with an image in two public fields.
 */
import javax.microedition.lcdui.Image;

public final class AdBanner {

	public String url;

	public Image image;

	public AdBanner(String url, Image image) {
		this.url = url;
		this.image = image;
	}
}
