import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator's default device without a window, as its headless mode does, so the
 * game's classes can create images, canvases and connections in a test.
 */
final class Host {

	private static boolean started;

	/** The RGB colour of one pixel of an image. */
	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops alpha, so results compare with 0xRRGGBB values.
		return rgb[0] & 0xffffff;
	}

	static void start() {
		start("memory");
	}

	/** rms: "memory", or "file" for record stores kept under user.home as the host keeps them */
	static synchronized void start(String rms) {
		if (started)
			return;
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return Host.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				// URLs passed to platformRequest open nothing here.
				return false;
			}
		};
		Common emulator = new Common(context);
		// "--rms" picks the record store kind: "memory" or "file".
		emulator.initParams(new ArrayList(Arrays.asList("--rms", rms)),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		// Record stores need this before any openRecordStore.
		MIDletBridge.getRecordStoreManager().init(emulator);
		// Resources and properties are looked up through the current MIDlet, as for the game.
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		// An empty MIDlet becomes the current one so lookups that go through it work before the
		// game starts.
		MIDletBridge.setCurrentMIDlet(new MIDlet() {
			protected void startApp() {
			}

			protected void pauseApp() {
			}

			protected void destroyApp(boolean unconditional) {
			}
		});
		started = true;
	}
}
