import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, as the host runs it, and plays it through
 * its own key handling.
 */
public class GameRunTest {

	private GameCanvas canvas;

	/** Presses a key and lets go once the game has taken it. */
	private void press(int key) throws InterruptedException {
		// The game clears the key state once it has read the key; the wait is up to 3000 x 10 ms.
		canvas.keyPressed(key);
		for (int i = 0; i < 3000 && canvas.getKeyState(key); i++)
			Thread.sleep(10);
		assertFalse("key " + key + " taken", canvas.getKeyState(key));
		canvas.keyReleased(key);
	}

	private static Thread gameThread() {
		// The game thread is found by its MainPRG.run frame so the test can wait for it to end.
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals("MainPRG") && e.getMethodName().equals("run"))
					return t;
		return null;
	}

	private static void save(String record) throws Exception {
		RecordStore store = RecordStore.openRecordStore("ShadowData", true);
		// setRecord(1) needs record 1 to exist, so a fresh store gets an empty one first.
		if (store.getNumRecords() == 0)
			store.addRecord(new byte[0], 0, 0);
		store.setRecord(1, record.getBytes(), 0, record.length());
		store.closeRecordStore();
	}

	@Test
	public void introMenuStageSelectPauseQuitAndExitWithTheSave() throws Exception {
		// A save from an earlier run: Rogers has reached stage 3, Yagami stage 4, sound on
		File home = Files.createTempDirectory("home").toFile();
		// Must come before Host.start, which acts only once per JVM and then ignores the rms
		// argument.
		System.setProperty("user.home", home.getPath());
		Host.start("file");
		save("341000000000000");
		Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "--propertiesjad", "target/game.jad", "MainPRG"});
		for (int i = 0; i < 1000 && (MainPRG.midlet == null || canvas == null); i++) {
			Thread.sleep(10);
			if (MainPRG.midlet != null)
				canvas = (GameCanvas) Display.getDisplay(MainPRG.midlet).getCurrent();
		}
		Thread game = gameThread();
		// The title waits for fire once the intro has played; then the menu: select stage
		press(Canvas.KEY_NUM5);
		press(Canvas.KEY_NUM5);
		// Stage select (Rogers): down picks stage 2, within his progress; fire starts it
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM5);
		// Waits for the pause hint to go, then 2 s for the level to draw.
		for (int i = 0; i < 1000 && canvas.pauseHintShown; i++)
			Thread.sleep(10);
		Thread.sleep(2000);
		// From stage 2 on, level 1 is seen through the light box around the player
		assertTrue(canvas.clipLeft > 0);
		// The check at the end expects the game's own progress back, so Exit must overwrite this
		// record.
		save("999999999999999");
		// * pauses with the full pause menu, # quits to the main menu, also with a banner loaded
		MainPRG.banner = new AdBanner("http://127.0.0.1/", Image.createImage(1, 1));
		press(Canvas.KEY_STAR);
		assertTrue(canvas.paused);
		assertFalse(canvas.pauseHintShown);
		press(Canvas.KEY_POUND);
		// Main menu: down to Exit, which writes the save and ends the MIDlet
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM5);
		// The thread ending within 10 s shows Exit ended the MIDlet.
		game.join(10000);
		assertFalse(game.isAlive());
		RecordStore store = RecordStore.openRecordStore("ShadowData", false);
		assertEquals("341000000000000", new String(store.getRecord(1)));
	}
}
