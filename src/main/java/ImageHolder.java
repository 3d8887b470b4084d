/*
 * Wraps one image in a public field; the constructor's int argument is discarded.
 */
import javax.microedition.lcdui.Image;

final class ImageHolder {

	public Image image;

	public ImageHolder(Image image, int unused) {
		this.image = image;
	}
}
