import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameCanvasTest {

	@BeforeClass
	public static void host() {
		Host.start();
	}

	@Test
	public void loadImageBytesRecoloursTheFoundPalette() {
		GameCanvas canvas = new GameCanvas();
		canvas.loadImage(8, "/pics/title_screen.png");
		// 16 entries of 3 bytes; entry 1 (bytes 3-5) becomes 250,10,20, which is 0xfa0a14.
		byte[] palette = new byte[48];
		palette[3] = (byte) 250;
		palette[4] = 10;
		palette[5] = 20;
		canvas.loadImageBytes(9, "/pics/title_screen.png", palette);
		assertEquals(0xfa0a14, Host.pixel(canvas.images[9], 0, 0));
		// Slot 8, loaded from the same file, must keep its own colours.
		assertTrue(Host.pixel(canvas.images[8], 0, 0) != 0xfa0a14);
	}

	/** A file in the folder the test resources are loaded from */
	private File inClasses(String name) throws Exception {
		// Assumes the classes are a folder, not a jar, so files written here load as resources by
		// "/" + name.
		return new File(new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()), name);
	}

	/** Writes a black indexed PNG with the given palette size into the classes folder */
	private String indexedPng(String name, int width, int height, int colours) throws Exception {
		// All-zero colour arrays make every palette entry black.
		byte[] black = new byte[colours];
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(8, colours, black, black, black));
		ImageIO.write(image, "png", inClasses(name));
		return "/" + name;
	}

	// A broken PNG can keep the host waiting for its pixels, hence the time limit
	@Test(timeout = 10000)
	public void loadImageBytesFindsLongPalettesPastStrayPBytesAndGivesNullWithoutOne() throws Exception {
		GameCanvas canvas = new GameCanvas();
		byte[] palette = {(byte) 250, 10, 20};
		// 48 entries: the length's low byte is 0x90
		canvas.loadImageBytes(9, indexedPng("long_palette.png", 4, 4, 48), palette);
		assertEquals(0xfa0a14, Host.pixel(canvas.images[9], 0, 0));
		// A 'P' (0x50) in the signature, the width, the height and the length of 112 entries
		canvas.loadImageBytes(9, indexedPng("stray_p.png", 80, 80, 112), palette);
		assertEquals(0xfa0a14, Host.pixel(canvas.images[9], 0, 0));
		// drop.png is expected to have no palette, so the slot is left null.
		canvas.loadImageBytes(9, "/pics/drop.png", palette);
		assertNull(canvas.images[9]);
	}

	@Test
	public void loadImageFallsBackToThePackedResourceFile() throws Exception {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/pics/drop.png"));
		byte[] png = new byte[in.available()];
		in.readFully(png);
		// One 40-byte index entry (name padded with spaces, offset, length), then the data
		File pack = inClasses("images");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(pack));
		out.writeBytes("packed_drop.png                 ");
		// The 32-character name and two 4-byte ints make 40 bytes, so the data starts at offset
		// 40.
		out.writeInt(40);
		out.writeInt(png.length);
		out.write(png);
		out.close();
		GameCanvas canvas = new GameCanvas();
		canvas.loadResourceIndex("/images");
		// The index holds only the file name, so the lookup is expected to drop the /pics/ folder.
		canvas.loadImage(49, "/pics/packed_drop.png");
		assertEquals(15, canvas.images[49].getWidth());
		assertEquals(11, canvas.images[49].getHeight());
		// Found neither as a resource nor in the pack, so the slot stays null.
		canvas.loadImage(48, "/pics/missing.png");
		assertNull(canvas.images[48]);
	}
}
