import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the GIF decoder library that AdLoader uses for a GIF banner. Only the members
 * AdLoader calls are here; the decoding is handed on to the JDK's GIF reader (javax.imageio).
 */
public final class GifDecoder {

	private Vector frames = new Vector();

	/**
	 * Reads every frame of the GIF. Returns 0 on success, 1 when the data is not a readable GIF.
	 */
	public int read(InputStream in) {
		// A null stream gives 1 here; the library decoder gives 2 for it.
		try {
			ImageInputStream stream = ImageIO.createImageInputStream(in);
			ImageReader reader = (ImageReader) ImageIO.getImageReadersByFormatName("gif").next();
			reader.setInput(stream);
			int count = reader.getNumImages(true);
			for (int i = 0; i < count; i++)
				frames.addElement(reader.read(i));
			reader.dispose();
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	public int getFrameCount() {
		return frames.size();
	}

	public Image getFrame(int n) {
		if (n < 0 || n >= frames.size())
			return null;
		BufferedImage frame = (BufferedImage) frames.elementAt(n);
		int w = frame.getWidth();
		int h = frame.getHeight();
		int[] rgb = frame.getRGB(0, 0, w, h, null, 0, w);
		return Image.createRGBImage(rgb, w, h, true);
	}
}
