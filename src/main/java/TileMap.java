/*
 * Loads a layered tile map and draws its layer 0 into a screen viewport from a tileset of
 * 16x16-pixel tiles. loadMap fills tiles from the shared /map resource or a named one, and
 * loadTiles puts the tileset image into game.images. createBuffer, which needs the loaded map
 * size, makes an offscreen image for a block of layer 0. Each render refreshes that block when the
 * view nears its edge, draws it once and draws the tiles around it directly. Ids registered with
 * addFlatBlock are filled with a solid colour instead, and render marks each 2x2 tile block it
 * covers in visited.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	private GameCanvas game;

	public int mapWidth;

	public int mapHeight;

	private int layerCount;

	/**
	 * Indexed [layer][x][y]; bytes are signed, so render draws only ids 1 to 127 and skips 0 and
	 * negatives.
	 */
	public byte tiles[][][];

	public byte visited[][];

	private int tilesetIndex;

	private int tilesPerRow;

	private int viewX;

	private int viewY;

	private int viewW;

	private int viewH;

	private int bufferTilesW;

	private int bufferTilesH;

	private int bufferPxW;

	private int bufferPxH;

	private int scrollX;

	private int scrollY;

	private Image buffer;

	public Graphics bufferGraphics;

	private int bufferState;

	private long lastScrollTime;

	public boolean redrawPending;

	public boolean bufferReady;

	private int flatCount;

	private int flatColors[];

	private short flatIds[];

	public TileMap(GameCanvas g, int x1, int y1, int x2, int y2) {
		game = g;
		tilesetIndex = tilesPerRow = flatCount = mapWidth = mapHeight = layerCount = 0;
		tiles = null;
		visited = null;
		setViewport(x1, y1, x2, y2);
		flatColors = new int[3];
		flatIds = new short[3];
		bgBlue = bgGreen = bgRed = -1;
	}

	public final void setViewport(int x, int y, int x2, int y2) {
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		if (x2 > game.width)
			x2 = game.width;
		if (y2 > game.height)
			y2 = game.height;
		viewX = x;
		viewY = y;
		// Bounds are inclusive, so (0, 0, 239, 319) gives a 240 by 320 viewport.
		viewW = x2 - x + 1;
		viewH = y2 - y + 1;
	}

	/**
	 * Returns the layer count, -1 if the named resource is missing or -2 if reading fails. It
	 * clears the buffer first, so createBuffer must run again before render uses one.
	 */
	public final int loadMap(String name, int addr, int cacheOffset) {
		byte data[] = null;
		Class cl = getClass();
		clearBuffer();
		if (game.resourceExists("/map")) {
			layerCount = 2;
			DataInputStream stream = new DataInputStream(
					cl.getResourceAsStream("/map"));
			try {
				mapWidth = stream.readShort();
				mapHeight = stream.readShort();
				// skip the maps stored before the requested one in the shared stream
				for (int n = 1; n != addr; n++) {
					// Each body is 2 * width * height bytes; skip may pass fewer bytes than asked,
					// so it repeats. addr counts from 1, so addr 3 passes two maps.
					for (long toSkip = layerCount * mapWidth
							* mapHeight; toSkip > 0L; toSkip -= stream
							.skip(toSkip))
						;
					mapWidth = stream.readShort();
					mapHeight = stream.readShort();
				}

				System.out.println((new StringBuffer()).append(
						"Loading stream map ").append(name).append(" (")
						.append(layerCount).append(",").append(mapWidth)
						.append(",").append(mapHeight).append(")")
						.toString());
				System.gc();
				data = new byte[layerCount * mapWidth * mapHeight];
				stream.readFully(data, 0, layerCount * mapWidth * mapHeight);
				stream.close();
			} catch (IOException e) {
				try {
					stream.close();
				} catch (Exception _e) {
				}
				System.out.println((new StringBuffer()).append(
						"Unable to load ").append(name).append(" from ").append(
						"map stream").toString());
				return -2;
			}
		} else {
			int packageSize;
			if ((packageSize = game.resourceLength(name)) == -1)
				return -1;
			DataInputStream stream = new DataInputStream(cl
					.getResourceAsStream(name));
			try {
				mapWidth = stream.readShort();
				mapHeight = stream.readShort();
				// A 2404-byte resource holding a 40 by 30 map gives (2404 - 4) / 1200 = 2 layers.
				layerCount = (packageSize - 4) / (mapWidth * mapHeight);
				System.out.println((new StringBuffer()).append(
						"Loading map ").append(name).append(" (").append(
						layerCount).append(",").append(mapWidth).append(",")
						.append(mapHeight).append(")").toString());
				data = new byte[layerCount * mapWidth * mapHeight];
				stream.readFully(data);
				stream.close();
			} catch (Exception e) {
				try {
					stream.close();
				} catch (Exception _e) {
				}
				System.out.println((new StringBuffer()).append(
						"Unable to load map ").append(name).toString());
				return -2;
			}
		}
		tiles = null;
		tiles = new byte[layerCount][mapWidth][mapHeight];
		// One cell per 2x2 block plus one, so an odd width such as 41 still has index 20 for
		// column 40.
		visited = new byte[mapWidth / 2 + 1][mapHeight / 2 + 1];
		int pos = 0;
		for (int k = 0; k < layerCount; k++) {
			for (int y = 0; y < mapHeight; y++) {
				for (int x = 0; x < mapWidth; x++) {
					tiles[k][x][y] = data[pos];
					pos++;
				}

			}

		}

		if (visited != null) {
			for (int y = 0; y < mapHeight / 2; y++) {
				for (int x = 0; x < mapWidth / 2; x++)
					visited[x][y] = 0;

			}

		}
		System.gc();
		return layerCount;
	}

	public final boolean loadTiles(String name, int offset) {
		// The tileset always uses slot 56; a 128-pixel-wide image gives 8 tiles per row. Returns
		// false if game.loadImage left that slot null.
		tilesetIndex = 56;
		game.loadImage(tilesetIndex, name);
		if (game.images[tilesetIndex] != null) {
			tilesPerRow = game.images[tilesetIndex].getWidth() / 16;
			return true;
		} else {
			return false;
		}
	}

	int bgRed;
	int bgGreen;
	int bgBlue;
	
	
	public final void drawBackground() {
		if (bgRed == -1)
			return;
		game.graphics.setColor(bgRed, bgGreen, bgBlue);
		game.graphics.fillRect(viewX, viewY, viewW, viewH);
	}

	/**
	 * x1 and y1 are the map pixel shown at the viewport's top-left. The tile range starts one tile
	 * before x1 / 16 and spans viewW / 16 + 3 tiles, clamped to the map: x1 100 and viewW 240 give
	 * columns 5 to 22.
	 */
	public final void render(int x1, int y1, int byLayer) {
		
		boolean useBuffer = bufferState == 0 && bufferReady;
		int x0 = x1 / 16;
		if ((x0 -= 1) < 0)	x0 = 0;
		int y0 = y1 / 16;
		if ((y0 -= 1) < 0)	y0 = 0;
		int x2 = x0 + viewW / 16 + 3;
		if (x2 > mapWidth)	x2 = mapWidth;
		int y2 = y0 + viewH / 16 + 3;
		if (y2 > mapHeight)	y2 = mapHeight;
		
		// Redraw the offscreen buffer around the view when the view nears its edge or a redraw is pending
		if (
				useBuffer 
				&& (MainPRG.playerState == 0 || MainPRG.playerState == 0x4000 || MainPRG.playerState == 1024) 
				&& ((scrollX + bufferTilesW < x0 + 4 || scrollX > x2 - 4 || scrollY + bufferTilesH < y0 + 4 || scrollY > y2 - 4) && game
						.getGameTime() - lastScrollTime > 1000L || redrawPending)
		) {
			// Centres the buffer on the visible columns: x0 5, x2 23 and 24 buffer columns give
			// (23 + 5 - 24) / 2 = 2, covering columns 2 to 25.
			int x = (x2 + x0 - bufferTilesW) / 2;
			int y = (y2 + y0 - bufferTilesH) / 2;
			int bufferLayer = 0;
			lastScrollTime = game.getGameTime();
			scrollX = x;
			scrollY = y;
			if (scrollX < 0)
				scrollX = 0;
			if (scrollY < 0)
				scrollY = 0;
			if (scrollX + bufferTilesW >= mapWidth)
				scrollX = mapWidth - bufferTilesW - 1;
			if (scrollY + bufferTilesH >= mapHeight)
				scrollY = mapHeight - bufferTilesH - 1;
			x = scrollX;
			y = scrollY;
			int xEnd = x + bufferTilesW;
			int yEnd = y + bufferTilesH;
			if (bgRed != -1) {
				bufferGraphics.setColor(bgRed, bgGreen, bgBlue);
				bufferGraphics.setClip(0, 0, bufferPxW, bufferPxH);
				bufferGraphics.fillRect(0, 0, bufferPxW, bufferPxH);
			}
			for (int yi = y; yi < yEnd; yi++) {
				for (int xi = x; xi < xEnd; xi++) {
					short id;
					if ((id = (short) tiles[bufferLayer][xi][yi]) <= 0)
						continue;
					bufferGraphics.setClip(0, 0, bufferPxW, bufferPxH);
					int setX = (xi - x) << 4;
					int setY = (yi - y) << 4;
					if (findFlatColor(id, true, bufferGraphics)) {
						int len;
						// A flat tile takes in every equal tile to its right in the row, filled as
						// one rectangle, and xi jumps past the run.
						for (len = 0; xi + len < xEnd
								&& tiles[bufferLayer][xi + len][yi] == id; len++);
						bufferGraphics.fillRect(setX, setY, len * 16, 16);
						xi += len - 1;
					} else {
						bufferGraphics.setClip(setX, setY, 16, 16);
						// The whole tileset is drawn shifted under a 16x16 clip so that only the
						// tile for id shows.
						bufferGraphics.drawImage(game.images[tilesetIndex],
								setX - (id % tilesPerRow << 4), setY
										- (id / tilesPerRow << 4), Graphics.LEFT | Graphics.TOP);
					}
				}
			}
			bufferGraphics.setClip(0, 0, bufferPxW, bufferPxH);
			redrawPending = false;
		}
		
		
		game.graphics.setClip(viewX, viewY, viewW, viewH);
		int bufferXStart = scrollX;
		int bufferXEnd = bufferXStart + bufferTilesW;
		int bufferYStart = scrollY;
		int bufferYEnd = bufferYStart + bufferTilesH;
		boolean renderBufferDone = false;
		for (int yi = y0; yi < y2; yi++) {
			for (int xi = x0; xi < x2; xi++) {
				visited[xi / 2][yi / 2] = 1;
				short id;
				if ((id = (short) tiles[0][xi][yi]) <= 0)
					continue;
				// Strict bounds leave the buffer's first row and column to be drawn tile by tile;
				// the buffer image is drawn once, at the first non-empty tile inside it.
				if (useBuffer && xi > bufferXStart && xi < bufferXEnd && yi > bufferYStart
						&& yi < bufferYEnd) {
					if (!renderBufferDone) {
						renderBufferDone = true;
						game.graphics.setClip(viewX, viewY, viewW, viewH);
						int posX = (bufferXStart << 4) + viewX - x1;
						int posY = (bufferYStart << 4) + viewY - y1;
						game.graphics.drawImage(buffer, posX, posY, Graphics.LEFT | Graphics.TOP);
					}
				} else {
					// Map pixel minus camera plus viewport origin: column 10 with x1 100 and viewX
					// 0 lands at x 60.
					int posX = (xi << 4) + viewX - x1;
					int posY = (yi << 4) + viewY - y1;
					if (findFlatColor(id, true, game.graphics)) {
						game.graphics.setClip(viewX, viewY, viewW, viewH);
						int len;
						// Run tiles are marked here because xi jumps over them, so the loop's own
						// marking never reaches them.
						for (len = 0; xi + len < x2
								&& tiles[0][xi + len][yi] == id; len++)
							visited[(xi + len) / 2][yi / 2] = 1;
						game.graphics.fillRect(posX, posY, len * 16, 16);
						xi += len - 1;
					} else {
						game.graphics.setClip(viewX, viewY, viewW, viewH);
						game.graphics.clipRect(posX, posY, 16, 16);
						// Id 13 with 8 tiles per row is column 5, row 1, so the tileset is shifted
						// 80 pixels left and 16 up.
						game.graphics.drawImage(game.images[tilesetIndex], posX
								- (id % tilesPerRow << 4), posY
								- (id / tilesPerRow << 4), Graphics.LEFT | Graphics.TOP);
					}
				}
			}

		}

		game.graphics.setClip(0, 0, game.width + 1, game.height + 1);
	}

	/**
	 * Takes pixel coordinates and returns -1 outside the map; division truncates toward zero, so x
	 * from -15 to -1 still reads column 0.
	 */
	public final int getTile(int x, int y, int layer) {
		byte tile = 0;
		try {
			tile = tiles[layer][x / 16][y / 16];
		} catch (ArrayIndexOutOfBoundsException e) {
			tile = -1;
		}
		return tile;
	}

	/**
	 * Ignores positions outside the map; the value is cut to a byte, so 200 is stored as -56,
	 * which render treats as empty.
	 */
	public final void setTile(int val, int x, int y, int layer) {
		try {
			tiles[layer][x / 16][y / 16] = (byte) val;
		} catch (ArrayIndexOutOfBoundsException _ex) {
		}
	}

	public final int getLayerCount() {
		return layerCount;
	}

	/**
	 * Keeps at most three entries and returns false when full; an id added twice is matched only
	 * by its first entry.
	 */
	public final boolean addFlatBlock(short tileId, int color) {
		color = 0;
		if (flatCount == 3) {
			System.out.println("Maximum number of flat block reached");
			return false;
		} else {
			flatColors[flatCount] = color;
			flatIds[flatCount] = tileId;
			flatCount++;
			return true;
		}
	}

	private boolean findFlatColor(short id, boolean assign, Graphics graphics) {
		for (int i = 0; i < flatCount; i++)
			if (flatIds[i] == id) {
				graphics.setColor(flatColors[i]);
				return true;
			}

		return false;
	}

	/**
	 * loadMap rebuilds tiles and visited but not the flat-block arrays, so addFlatBlock must not
	 * follow release.
	 */
	public final void release() {
		tiles = null;
		visited = null;
		flatColors = null;
		flatIds = null;
		clearBuffer();
		System.gc();
	}

	/**
	 * With under 15000 bytes free the buffer stays off and render draws every tile directly.
	 */
	public final void createBuffer(int ignored) {
		Runtime rt = Runtime.getRuntime();
		clearBuffer();

		if (rt.freeMemory() < 15000L)
			return;
		int requestTilesW = 24;
		int requestTilesH = 12;
		// Asks for 24 by 12 tiles but keeps one tile under the map size, so a 20 by 10 map gives
		// 19 by 9 tiles, or 304 by 144 pixels.
		if (requestTilesW >= mapWidth)
			requestTilesW = mapWidth - 1;
		if (requestTilesH >= mapHeight)
			requestTilesH = mapHeight - 1;
		redrawPending = true;
		bufferTilesW = requestTilesW;
		bufferTilesH = requestTilesH;
		bufferState = 0;
		bufferPxW = bufferTilesW << 4;
		bufferPxH = bufferTilesH << 4;
		buffer = Image.createImage(bufferPxW, bufferPxH);
		if (buffer == null) return;
		bufferGraphics = buffer.getGraphics();
		System.out.println((new StringBuffer()).append(
				"Map buffer offscreen: ").append(bufferTilesW).append(
				",").append(bufferTilesH).toString());
		scrollX = scrollY = -1;
		lastScrollTime = -1L;
		bufferReady = true;

	}

	private void clearBuffer() {
		bufferGraphics = null;
		System.gc();
		buffer = null;
		System.gc();
		bufferState = -1;
		bufferReady = false;
	}
}
