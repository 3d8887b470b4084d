import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Wrapper around J2ME Canvas for game rendering with double-buffering
 */
public final class GameCanvas extends Canvas {

	static boolean active = false;

	private Random random = new Random();
	private int[] cosineTable = new int[361]; // Cosine lookup table (scaled by 100, -100 to 100)

	RecordStore recordStore;

	public Graphics graphics;
	private Image backBuffer;
	public int width, height, centerX, centerY;
	public int clipLeft, clipTop, clipRight, clipBottom;

	private boolean[] keyStatesPos = new boolean[300]; // Positive keycodes (0-299)
	private boolean[] keyStatesNeg = new boolean[300]; // Negative keycodes mapped to 0-299
	public boolean[] gameActionStates = new boolean[20];

	public Image[] images = new Image[100];

	static boolean smallScreen = false;
	private static boolean needsRedraw;

	public boolean paused;
	public boolean pauseOverlay;      // Show pause menu overlay
	public boolean pauseHintShown;    // Show only the short pause text instead of the full menu
	private long pauseStartTime, pausedDuration;

	private Class resourceClass = getClass();

	/** Reference to the main program */
	private MainPRG program;

	private boolean pendingFlag = false;

	/** Timer for the delayed splash logo */
	private Timer timer = new Timer();

	// Splash ad support
	private boolean logoVisible = true;
	private int splashDelay = 10000; // 10 seconds
	private int logoY = 0; // Y position for scrolling logo animation

	// CRC32 table for PNG chunk checksums
	private static long[] crcTable = new long[256];
	private boolean crcTableReady = false;

	/**
	 * Setup this GameCanvas : set window size and other stuff
	 * 
	 * @param fullScreenClip When true, reset the clip area to the full screen
	 * @param midlet The main program
	 */
	public final void start(boolean fullScreenClip, MainPRG midlet) {
		// Pick an ad, falling back to the second slot
		MainPRG.banner = AdLoader.pickAd(0);
		if (MainPRG.banner == null) {
			MainPRG.banner = AdLoader.pickAd(1);
		}

		timer.schedule(new RefreshTask(this), splashDelay);

		program = midlet; // Store reference to main program

		// Detect screen dimensions
		width = getWidth();
		height = getHeight();
		// A reported height of 146 is treated as a 160 pixel screen, and smallScreen is set, which
		// keeps the pause overlay font unchanged.
		if (height == 146) {
			height = 160;
			smallScreen = true;
		}
		centerX = width / 2;
		centerY = height / 2;

		// The back buffer is kept across calls to start, so a later call does not resize it.
		if (backBuffer == null) {
			backBuffer = Image.createImage(width, height);
		}

		graphics = null;
		graphics = backBuffer.getGraphics();
		fillRectColor(0, 0, width, height, 0, 0, 0);

		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);

		// Without fullScreenClip, the clip fields keep their previous values, which are all zero on
		// the first call.
		if (!fullScreenClip) {
			return;
		}

		clipLeft = 0;
		clipTop = 0;

		// Set clip size to the full screen
		clipRight = width;
		clipBottom = height;
	}

	public final void releaseGraphics() {
		graphics = null;
		System.gc();
	}

	/**
	 * Generate a random number from 0 to max (inclusive)
	 */
	public final long random(long max) {
		long result = random.nextInt();
		if (result < 0)
			result = -result;
		// Scales the non-negative int into 0..max. For example, with max 10 and result
		// Integer.MAX_VALUE / 2, this gives 10 * 1073741823 / 2147483647 = 4. max is reached only
		// when result equals Integer.MAX_VALUE.
		return (max * result) / Integer.MAX_VALUE;
	}

	/**
	 * Draw text using TopLeft align at specified pixels
	 * 
	 * @param x Horizontal coord of top left align point (in pixels)
	 * @param y Vertical coord of top left align point (in pixels)
	 * @param text The text to draw at [x, y]
	 */
	public final void drawText(int x, int y, String text) {
		graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draw text using Center align
	 * 
	 * @param x Horizontal coord of center align point (in pixels)
	 * @param y Vertical coord of center align point (in pixels)
	 * @param text The text to draw at [x, y]
	 */
	public final void drawCenteredText(int x, int y, String text) {
		graphics.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Load an image from a classpath resource or from the packed resource file
	 * 
	 * @param imageIndex Index of the image to be loaded
	 * @param fileName File to load
	 */
	public final void loadImage(int imageIndex, String fileName) {
		// A classpath file with the same name takes priority over the packed resource.
		try {
			// Try the classpath resource first
			images[imageIndex] = Image.createImage(fileName);
		} catch (IOException e) {
			// Fall back to the packed resource file
			byte[] data = loadResource(fileName);
			if (data != null) {
				try {
					images[imageIndex] = Image.createImage(data, 0, data.length);
				} catch (Exception e2) {
				}
			}
		}
	}

	public final void releaseImage(int imageIndex) {
		images[imageIndex] = null;
	}

	/**
	 * Check if a resource exists in the classpath
	 * 
	 * @param filename File to be searched
	 * @return True when exists otherwise false
	 */
	public final boolean resourceExists(String filename) {
		InputStream inputStream = resourceClass.getResourceAsStream(filename);

		if (inputStream == null) {
			return false;
		}

		try {
			inputStream.close();
		} catch (IOException ioe) {
		}

		return true;
	}

	/**
	 * Draw the image indexed by imageIndex on specified place
	 * 
	 * @param imageIndex Image index to be drawn
	 * @param x Horizontal draw position, in pixels
	 * @param y Vertical draw position, in pixels
	 * @param clipSetting If AND 1 then adjust clip to prevent drawing outside of
	 *                    clipping area
	 */
	public final void drawImageClipped(int imageIndex, int x, int y, int clipSetting) {
		// Restrict to the clipping area
		if ((clipSetting & 0x1) != 0) {
			applyClip();
		}

		try {
			graphics.drawImage(images[imageIndex], x, y, Graphics.LEFT | Graphics.TOP);

		} catch (NullPointerException e) {
		}
	}

	/**
	 * Set current gray color
	 * 
	 * @param level Gray level (0 = black, 255 = White)
	 */
	public final void setGray(int level) {
		graphics.setColor(level, level, level);
	}
	
	/**
	 * Clear screen to black
	 */
	public final void clearScreen() {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, width, height);
	}

	/**
	 * Called through the Repaint loop
	 */
	protected final void paint(Graphics g) {

		// needsRedraw is static and set by repaintRegion, so a paint with no pending request only
		// draws the overlays.
		if (needsRedraw) {
			if (graphics != null) {
				// Copy the back buffer to the screen
				g.clipRect(0, 0, width, height);
				g.setClip(0, 0, width, height);
				g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			} else {
				// No back buffer graphics: draw straight onto the screen
				graphics = g;
				if (MainPRG.loadingPercent >= 0)
					program.drawLoadingBar();
				else if (program.pendingText != "")
					program.drawTitleText();
				else
					program.drawWorld(0);
				graphics = null;
			}
			needsRedraw = false;
		}

		// Draw the pause overlay centered on the screen
		LanguageTable strings = MainPRG.strings;
		if (paused) {
			if (pauseOverlay) {
				if (!smallScreen) {
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				}
				int lineSpacing;
				// The panel height is four text lines plus 20 pixels. For example, a 12 pixel font
				// gives 68.
				int bgHeight = (((lineSpacing = g.getFont().getHeight()) << 2) + 20);
				int textTopY;
				g.setColor(255, 100, 100);
				g.fillRect(centerX - 47, textTopY = centerY - (bgHeight / 2), 93, bgHeight);
				g.setColor(0, 0, 0);
				g.drawRect(centerX - 47 + 1, textTopY + 1, 90, bgHeight - 3);

				String pauseText = strings.getLine(43);
				// The literal "NULL" is what getLine returns for a missing string here, in which
				// case the built-in English text is used.
				if (pauseText.equals("NULL")) {
					g.drawString("Pause - Press *", centerX, centerY - (lineSpacing / 2),
							Graphics.TOP | Graphics.HCENTER);
				} else if (pauseHintShown) {
					// Short pause text only
					g.drawString(pauseText, centerX, centerY - (lineSpacing / 2),
							Graphics.TOP | Graphics.HCENTER);
				} else {
					// Full menu
					textTopY++;
					g.drawRect(centerX - 47 + 1, textTopY, 90, lineSpacing + 2);
					textTopY += 2;

					g.drawString(strings.getLine(13), centerX, textTopY, Graphics.TOP | Graphics.HCENTER);
					// The first gap is 3 pixels larger than the others, to clear the box drawn
					// around the title line.
					g.drawString("* - " + strings.getLine(42), centerX, textTopY += lineSpacing + 3, Graphics.TOP | Graphics.HCENTER);
					g.drawString("1 - " + strings.getLine(5), centerX, textTopY += lineSpacing, Graphics.TOP | Graphics.HCENTER);
					g.drawString("2 - " + strings.getLine(44), centerX, textTopY += lineSpacing, Graphics.TOP | Graphics.HCENTER);
					g.drawString("# - " + strings.getLine(7), centerX, textTopY + lineSpacing,
							Graphics.TOP | Graphics.HCENTER);
				}
			}
		}

		// Draw splash ad logo if visible and loaded
		if (MainPRG.banner != null && logoVisible) {
			// Draw centered at top, at the current scroll position
			g.drawImage(MainPRG.banner.image, getWidth() / 2, logoY, Graphics.HCENTER | Graphics.TOP);
		}
	}

	protected final void showNotify() {
	}

	protected final void hideNotify() {
		pause();
	}

	/**
	 * Returns keyState for key, and marks the key as released
	 */
	public final boolean consumeKey(int keyReg) {
		// Key code 0 never reports pressed here, even though setKeyState accepts it.
		if (keyReg == 0)
			return false;
		boolean pressed = getKeyState(keyReg);
		setKeyState(keyReg, false);
		return pressed;
	}

	public final void setKeyState(int whichKey, boolean state) {
		// Key codes are kept within -299..299. A negative code is stored under its negation, and
		// code 0 shares slot 0 with the negative table.
		if (abs(whichKey) >= 300)
			return;
		if (whichKey > 0)
			keyStatesPos[whichKey] = state;
		else
			keyStatesNeg[-whichKey] = state;
	}

	public final boolean getKeyState(int whichKey) {
		if (abs(whichKey) >= 300)
			return false;
		else if (whichKey > 0)
			return keyStatesPos[whichKey];
		else
			return keyStatesNeg[-whichKey];
	}

	/**
	 * Keypress events
	 */
	protected final void keyPressed(int keyCode) {
		// Hide the splash logo
		logoVisible = false;

		try {
			// Map keycode to game action and set state
			int action = getGameAction(keyCode);
			gameActionStates[action] = true;
			setKeyState(keyCode, true);

			// Any other positive key opens the ad link and quits
			if (keyCode != Canvas.KEY_NUM1 && keyCode != Canvas.KEY_NUM2
					&& keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_NUM4
					&& keyCode != Canvas.KEY_NUM5 && keyCode != Canvas.KEY_NUM6
					&& keyCode != Canvas.KEY_NUM7 && keyCode != Canvas.KEY_NUM8
					&& keyCode != Canvas.KEY_STAR && keyCode != Canvas.KEY_POUND
					&& action != Canvas.LEFT && action != Canvas.RIGHT
					&& action != Canvas.UP && action != Canvas.DOWN
					&& action != Canvas.FIRE && action != Canvas.GAME_A
					&& keyCode > 0) {
				if (MainPRG.banner != null) {
					try {
						MainPRG.midlet.platformRequest(MainPRG.banner.url);
					} catch (Exception urle) {
					}
					MainPRG.midlet.notifyDestroyed();
				}
			}

		} catch (Exception e) {
		}
	}

	protected final void keyReleased(int keyCode) {
		gameActionStates[getGameAction(keyCode)] = false;
		setKeyState(keyCode, false);
	}

	public final void clearInput() {
		for (int i = 0; i < gameActionStates.length; i++)
			gameActionStates[i] = false;
		for (int i = 0; i < keyStatesPos.length; i++)
			keyStatesPos[i] = false;
		for (int i = 0; i < keyStatesNeg.length; i++)
			keyStatesNeg[i] = false;
	}

	/**
	 * Query game time in milliseconds
	 * 
	 * @return Current game time in mS
	 */
	public final long getGameTime() {
		// Time spent paused is subtracted, so game time stands still while paused.
		return System.currentTimeMillis() - pausedDuration;
	}

	/**
	 * Pause the game
	 */
	public final void pause() {
		// Repeated pause calls must not move pauseStartTime, or part of the pause would be counted
		// as play time.
		if (!paused) {
			paused = true;
			// pauseStartTime is stored in game time. resume then adds the game-time gap, so each
			// pause is counted once. For example, pausing at 5000 and resuming at 8000 adds 3000
			// to pausedDuration.
			pauseStartTime = getGameTime();
		}
	}

	/**
	 * Continue the game
	 */
	public final void resume() {
		if (paused) {
			paused = false;
			pausedDuration += getGameTime() - pauseStartTime;
		}
	}

	/**
	 * Trigger the native MIDLET Repaint event
	 * 
	 * @param left Left Screen coord (in pixels)
	 * @param top Top Screen coord (in pixels)
	 * @param right Right Screen coord (in pixels)
	 * @param bottom Bottom Screen coord (in pixels)
	 */
	public final void repaintRegion(int left, int top, int right, int bottom) {
		needsRedraw = true;
		// The region is inclusive on both edges. The clip limits later back-buffer drawing to the
		// region being repainted.
		if (graphics != null)
			graphics.setClip(left, top, right - left + 1, bottom - top + 1);
		repaint(left, top, right - left + 1, bottom - top + 1);
		// And immediately force repaint on all supporting systems
		serviceRepaints();
	}

	/**
	 * Apply a flat color to given region
	 * 
	 * @param left Region left pos, in pixels
	 * @param top Region top pos, in pixels
	 * @param width Region width, in pixels
	 * @param height Region height, in pixels
	 * @param red Red component of color
	 * @param green Green component of color
	 * @param blue Blue component of color
	 */
	public final void fillRectColor(int left, int top, int width, int height, int red, int green, int blue) {
		graphics.setColor(red, green, blue);
		graphics.fillRect(left, top, width, height);
	}

	/**
	 * Shorthand function for fillRectColor
	 */
	public final void fillRectGray(int left, int top, int width, int height, int gray) {
		fillRectColor(left, top, width, height, gray, gray, gray);
	}

	/**
	 * Query the data length of resource fileName
	 * 
	 * @param filename Filename of resource to be analyzed
	 * @return Length of the file or -1 on error
	 */
	public final int resourceLength(String filename) {
		DataInputStream dis = new DataInputStream(resourceClass.getResourceAsStream(filename));
		int length = 0;
		byte[] temp = new byte[4096];
		int bytesRead = 0;
		try {
			// Keep reading bytes until we stop reading
			while ((bytesRead = dis.read(temp)) > 0)
				length += bytesRead;
			dis.close();
			dis = null;
		} catch (Exception e) {
			try {
				dis.close();
			} catch (Exception e2) {
			}
			length = -1;
		}

		return length;
	}

	/**
	 * Loads a PNG image with its palette replaced
	 * 
	 * @param filename Filename of PNG image to be loaded
	 * @param palette Palette bytes (RGB triples) written into the PLTE chunk
	 *                found in the file
	 * @return The image, or null on failure
	 */
	private Image loadPngImage(String filename, byte[] palette) {

		int paletteStart = 0;
		int streamIndex = 0;
		byte[] fileData;
		int actualLength = 0;
		// Read from the classpath, or else from the packed resource file
		if (!resourceExists(filename)) {
			fileData = loadResource(filename);
			if (fileData != null) {
				actualLength = fileData.length;
			} else {
				return null;
			}
		} else {
			actualLength = resourceLength(filename);

			// Read entire file into memory
			if (actualLength != -1) {
				DataInputStream dis = new DataInputStream(resourceClass.getResourceAsStream(filename));

				fileData = new byte[actualLength];
				try {
					dis.readFully(fileData);
					dis.close();
					dis = null;
				} catch (Exception e) {
					try {
						dis.close();
					} catch (Exception e2) {
					}
					return null;
				}
			} else {
				return null;
			}
		}

		int chunkMatches = 0;
		int paletteSize = 0;

		streamIndex = 0;

		// Search for the PLTE chunk type
		while (streamIndex < fileData.length && chunkMatches < 4) {

			// Palette entry count from the low 16 bits of the preceding chunk length
			if (streamIndex > 1) {
				// The two bytes before the current position are the low 16 bits of a chunk length
				// when the current byte starts a chunk type. For example, a length of 0x0030 (48)
				// gives 16 palette entries of 3 bytes each.
				paletteSize = ((fileData[streamIndex - 1] & 0xff) + ((fileData[streamIndex - 2] & 0xff) << 8)) / 3;
			}

			// Chunk type bytes are matched one at a time, and each match advances streamIndex, so
			// after a full "PLTE" match the loop ends with streamIndex just past the 'E'.
			if (streamIndex + 3 < fileData.length && fileData[streamIndex] == 'P') {
				chunkMatches++;
				streamIndex++;
				if (fileData[streamIndex] == 'L') {
					chunkMatches++;
					streamIndex++;
					if (fileData[streamIndex] == 'T') {
						chunkMatches++;
						streamIndex++;
						if (fileData[streamIndex] == 'E') {
							chunkMatches++;
						}
					}
				}
			}

			// A partial match does not count, and the search goes on at the byte after its 'P'
			if (chunkMatches < 4) {
				streamIndex -= chunkMatches;
				chunkMatches = 0;
			}

			// Up to next byte
			streamIndex++;
		}

		// The chunk data starts here, and the CRC below also reads the 4 type bytes just before
		// this position.
		paletteStart = streamIndex; // Position just after the chunk type

		// The palette is filled once a full "PLTE" match was found.
		if (chunkMatches >= 4) {
			// Write the new palette, 3 bytes per entry
			int paletteIndex = 0;
			// Copying stops at whichever runs out first, the new palette or the palette size. Each
			// pass reads three bytes, so the new palette should hold whole RGB triples.
			while (paletteIndex < palette.length && (paletteIndex / 3) < paletteSize) {
				fileData[streamIndex] = palette[paletteIndex];
				streamIndex++;
				fileData[streamIndex] = palette[paletteIndex + 1];
				streamIndex++;
				fileData[streamIndex] = palette[paletteIndex + 2];
				streamIndex++;
				paletteIndex += 3;
			}
		} else {
			// Without a PLTE chunk there is no palette to write or checksum
			return null;
		}

		// Recalculate CRC
		// PNG uses a 32-bit CRC, calculated over the chunk type and data fields
		long crc;
		int i, n, j;
		long k;

		// Calculate CRC table
		if (!crcTableReady) {
			// Builds the standard CRC-32 table with the reflected polynomial 0xedb88320 that PNG
			// uses. It is built once and then reused on later calls.
			for (n = 0; n < 256; ++n) {
				k = n;
				for (j = 0; j < 8; ++j) {
					if ((k & 0x1) != 0) {
						k = 0xedb88320L ^ (k >> 1);
					} else {
						k >>= 1;
					}
				}
				crcTable[n] = k;
			}
			crcTableReady = true;
		}

		crc = 0xffffffffL;

		// CRC over the chunk type and the palette data
		for (i = paletteStart - 4; i < paletteStart + paletteSize * 3; i++) {
			crc = crcTable[(int) ((crc ^ fileData[i]) & 0xff)] ^ (crc >> 8);
		}

		crc = crc ^ 0xffffffffL;

		// Write the 4 byte CRC right after the chunk data
		i = paletteStart + paletteSize * 3;
		fileData[i] = (byte) ((crc & 0xff000000L) >> 24);
		fileData[i + 1] = (byte) ((crc & 0xff0000L) >> 16);
		fileData[i + 2] = (byte) ((crc & 0xff00L) >> 8);
		fileData[i + 3] = (byte) (crc & 0xffL);

		// Convert PNG data to Image object
		Image appImage;
		try {
			// Create image from complete PNG data
			appImage = Image.createImage(fileData, 0, actualLength);
		} catch (Exception e) {
			return null;
		}

		System.gc();

		return appImage;
	}

	/** Load a PNG image with its palette replaced into the given slot */
	final void loadImageBytes(int slot, String fileName, byte[] palette) {
		images[slot] = loadPngImage(fileName, palette);
	}

	public final void resetClip() {
		graphics.setClip(0, 0, width + 1, height + 1);
	}

	private void applyClip() {
		// clipRight and clipBottom are inclusive, which is why 1 is added to each extent.
		graphics.clipRect(clipLeft, clipTop, clipRight - clipLeft + 1, clipBottom - clipTop + 1);
	}

	public final void drawSpriteFrame(int index, int x, int y, int frame, int width, int height) {
		// Frames sit side by side in 92 pixel columns, so frame n starts at x = n * 92 in the
		// image.
		int drawX = x - frame * 92;
		// Clip to one 92 pixel wide frame column
		graphics.setClip(x, 0, 92, this.height + 1);
		applyClip();
		graphics.drawImage(images[index], drawX, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draw the sprite indexed by spriteID
	 * 
	 * @param imageIndex Image index to be drawn
	 * @param x Horizontal draw position
	 * @param y Vertical draw position
	 * @param spriteID Sprite index to draw
	 * @param spriteFrames Frame rectangles (x, y, width, height) in the image
	 * @param clipSettings If AND 1 then adjust clip to prevent drawing outside of
	 *                     clipping area, if AND 2 then draw mirrored
	 */
	public final void drawSprite(int imageIndex, int x, int y, int spriteID, short[][] spriteFrames, int clipSettings) {

		// Get translation info for image slice from inTable
		short sliceX = spriteFrames[spriteID][0];
		short sliceY = spriteFrames[spriteID][1];
		short sliceWidth = spriteFrames[spriteID][2];
		short sliceHeight = spriteFrames[spriteID][3];

		// Use one shot drawing or slow sliced technique ?
		if ((clipSettings & 0x2) == 0) {
			// The clip is set to one slice, so only that part of the sprite sheet shows through
			// when the whole image is drawn offset by -sliceX, -sliceY.
			graphics.setClip(x, y, sliceWidth, sliceHeight);
			if ((clipSettings & 1) != 0) {
				applyClip();
			}
			graphics.drawImage(images[imageIndex], x - sliceX, y - sliceY, Graphics.LEFT | Graphics.TOP);

		} else {
			// Mirrored, one pixel column at a time
			for (int i = 0; i < sliceWidth; i++) {
				graphics.setClip(x + i, y, 1, sliceHeight);
				if ((clipSettings & 1) != 0) {
					applyClip();
				}
				// Column i of the output takes source column sliceX + (sliceWidth - 1 - i), which
				// flips the sprite horizontally. For example, with sliceWidth 4, output column 0
				// shows source column sliceX + 3. This costs one clip and one draw per pixel
				// column.
				graphics.drawImage(images[imageIndex], (x - sliceX + ((i << 1) - (sliceWidth - 1))), y - sliceY, Graphics.LEFT | Graphics.TOP);
			}
		}

	}

	/**
	 * Constructor of GameCanvas
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		paused = false;
		pauseHintShown = true; // Show the short pause text
		pausedDuration = 0;
		backBuffer = null;
		graphics = null;
	}

	public final void loadResourceIndex(String filename) {
		byte[] filenameStream = new byte[32]; // Temporary buffer for entry filenames

		resourcePath = filename;

		DataInputStream dis = new DataInputStream(resourceClass.getResourceAsStream(resourcePath));

		try {
			// Skip header
			dis.skip(32);

			// Entry count from the header (40 bytes per entry)
			int files = dis.readInt() / 40;
			dis.close(); // Close resource

			entryNames = new String[files];
			entryOffsets = new int[files];
			entryLengths = new int[files];
			// The file is reopened so the entries are read from byte 0, starting with the first
			// entry.
			dis = new DataInputStream(resourceClass.getResourceAsStream(resourcePath));
			for (int i = 0; i < files; i++) {

				// Read next 32 bytes and convert to string
				dis.read(filenameStream);

				// Trim trailing spaces from the name
				int nameLen = 32;
				// Scans back from the end and stops at the first non-space byte, so only trailing
				// spaces are removed. A name of all spaces becomes empty.
				for (int j = filenameStream.length - 1; j >= 0; j--) {
					if (filenameStream[j] == ' ') {
						nameLen = j;
					} else {
						j = -1;
					}
				}
				entryNames[i] = new String(filenameStream, 0, nameLen);

				// Read info
				entryOffsets[i] = dis.readInt();
				entryLengths[i] = dis.readInt();

			}

			dis.close();

		} catch (Exception e) {
			try {
				dis.close();
			} catch (Exception e2) {
			}
		}
	}

	// Index of the files packed in one resource file
	private String resourcePath;
	private String[] entryNames;
	private int[] entryLengths;
	private int[] entryOffsets;

	// Load a file's bytes from the packed resource file
	private byte[] loadResource(String fileResource) {
		int i;
		int m = -1;
		// Go past directory separator
		int nameStart = 0;
		// Only the part after the last '/' is matched, because index names carry no directory.
		for (i = 0; i < fileResource.length(); i++) {
			if (fileResource.charAt(i) == '/')
				nameStart = i + 1;
		}
		fileResource = fileResource.substring(nameStart);
		// If a name appears more than once, the last matching entry is used.
		for (i = 0; i < entryNames.length; i++) {
			if (entryNames[i].equals(fileResource)) {
				m = i;
			}
		}

		if (m < 0)
			return null;

		// Load data
		byte[] result = new byte[entryLengths[m]];
		DataInputStream dis = new DataInputStream(resourceClass.getResourceAsStream(resourcePath));
		try {
			dis.skip(entryOffsets[m]);
			dis.readFully(result);

			dis.close();

		} catch (Exception e) {
			try {
				dis.close();
			} catch (Exception e2) {
			}
			result = null;
		}

		return result;
	}

	public final void initCosineTable() {
		// Fill only key values at 22.5 degree intervals
		cosineTable[0] = 100;
		cosineTable[22] = 92;
		cosineTable[45] = 70;
		cosineTable[68] = 37;
		cosineTable[90] = 0;
		cosineTable[112] = -37;
		cosineTable[135] = -70;
		cosineTable[158] = -92;
		cosineTable[180] = -100;
		cosineTable[202] = -92;
		cosineTable[225] = -70;
		cosineTable[248] = -37;
		cosineTable[270] = 0;
		cosineTable[292] = 37;
		cosineTable[315] = 70;
		cosineTable[338] = 92;
		cosineTable[360] = 100;

		// Linear interpolation between the key values
		interpolateCosine(0, 22);
		interpolateCosine(22, 45);
		interpolateCosine(45, 68);
		interpolateCosine(68, 90);
		interpolateCosine(90, 112);
		interpolateCosine(112, 135);
		interpolateCosine(135, 158);
		interpolateCosine(158, 180);
		interpolateCosine(180, 202);
		interpolateCosine(202, 225);
		interpolateCosine(225, 248);
		interpolateCosine(248, 270);
		interpolateCosine(270, 292);
		interpolateCosine(292, 315);
		interpolateCosine(315, 338);
		interpolateCosine(338, 360);

		
	}

	private void interpolateCosine(int start, int end) {
		int i;

		int startValue = cosineTable[start];
		int endValue = cosineTable[end];
		int length = end - start;
		for (i = (start + 1); i < end; i++) {
			// For example, between index 0 (100) and index 22 (92), index 11 gets 100 + (-8 * 11)
			// / 22 = 96. Integer division truncates toward zero.
			cosineTable[i] = startValue + (((endValue - startValue) * (i - start)) / length);
		}
	}

	/**
	 * Retrieve cos(degree) * 100 from the lookup table
	 * 
	 * @param degree Angle, specified as degree ranging from [0 to 360)
	 * @return The table value, or 0 outside that range
	 */
	public final int cosine(int degree) {
		// Index 360 is filled but never returned, so callers must wrap the angle into 0..359
		// themselves.
		if (degree >= 360 || degree < 0)
			return 0; // Return zero

		return cosineTable[degree];
	}

	// J2ME does not provide some common functionality, implement manually...
	/**
	 * Calculate the sign of input integer
	 */
	public static int sign(int x) {
		if (x > 0)
			return 1;
		if (x < 0)
			return -1;
		return 0;
	}

	/**
	 * Calculate the absolute value of the input integer
	 */
	public static int abs(int x) {
		return x >= 0 ? x : -x;
	}

	/**
	 * Minimum function of two integers
	 */
	public static int min(int a, int b) {
		return (a < b ? a : b);
	}

	/**
	 * Maximum function of two integers
	 */
	public static int max(int a, int b) {
		return (a > b ? a : b);
	}

	/**
	 * Function to open a RecordStore or create it if needed
	 */
	public final boolean openRecordStore(String recordStoreName) {
		try {
			// Open the Record Store, create it if not exist
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	public final int getRecordCount() {
		int recordCount = -1;

		try {
			recordCount = recordStore.getNumRecords();
		} catch (Exception rse) {
		}

		return recordCount;
	}

	/**
	 * Writes string to recordstore
	 */
	public final void writeRecord(String outputString) {
		// Convert string to byte buffer
		byte[] byteBuffer = outputString.getBytes();

		try {
			// Add the data to the Record Store
			recordStore.addRecord(byteBuffer, 0, byteBuffer.length);
		} catch (Exception e) {
		}
	}

	public final String readLastRecord() {

		String inputString = "";

		try {
			// Load character data into output
			byte[] buffer = recordStore.getRecord(recordStore.getNextRecordID() - 1);

			// Read the Record Store data into string
			for (int i = 0; i < buffer.length; i++)
				inputString += (char) buffer[i];

		} catch (Exception e) {
		}
		return inputString;
	}

	/*
	 * Static accessors used by the splash timer task.
	 */
	/**
	 * Enable the display of the image logo
	 * 
	 * @param gameCanvas GameCanvas object
	 * @param show Unused; the logo is always enabled
	 */
	static boolean enableLogo(final GameCanvas gameCanvas, boolean show) {
		// The show argument is ignored, and the result is always true.
		gameCanvas.logoVisible = true;
		return true;
	}

	/**
	 * Animate scrolling in sponsor logo
	 * 
	 * @param gameCanvas GameCanvas object
	 */
	static void scrollLogo(final GameCanvas gameCanvas) {
		if (MainPRG.banner != null && gameCanvas.logoVisible) {
			boolean first = true;
			// The logo slides down one pixel per step from fully above the screen until its top
			// reaches 0.
			for (int ty = -MainPRG.banner.image.getHeight(); ty < 0; ty++) {
				gameCanvas.logoY = ty;
				gameCanvas.repaint();

				try {
					// Wait longer before the first step
					Thread.sleep(first ? 5000 : 100);
				} catch (Exception e) {
				}
				first = false;
			}
		}
	}

	// Font used for text on the back buffer
	Font font;

	/**
	 * Retrieve the delay before the splash logo appears
	 * 
	 * @param gameCanvas GameCanvas object
	 * @return The delay in milliseconds
	 */
	static int getSplashDelay(final GameCanvas gameCanvas) {
		return gameCanvas.splashDelay;
	}

	/**
	 * Retrieve the timer for splash screen
	 * 
	 * @param gameCanvas GameCanvas object
	 * @return The timer used for splash screen
	 */
	static Timer getTimer(final GameCanvas gameCanvas) {
		return gameCanvas.timer;
	}

}
