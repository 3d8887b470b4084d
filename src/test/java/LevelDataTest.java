import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelDataTest {

	private static GameCanvas canvas;

	@BeforeClass
	public static void host() {
		Host.start();
		canvas = new GameCanvas();
		// Set by hand, as no display sizes this canvas.
		canvas.width = 176;
		canvas.height = 220;
	}

	private static int count(TileMap map, int layer, int value) {
		int n = 0;
		for (int x = 0; x < map.mapWidth; x++)
			for (int y = 0; y < map.mapHeight; y++)
				if (map.tiles[layer][x][y] == value)
					n++;
		return n;
	}

	@Test
	public void eachLevelHasFloorUnderItsStartItsItemsAnEndAndATwoColumnRightEdge() {
		// start column, start row, items and the tile (layer 0) or marker (layer 1) that ends it,
		// as playLevel sets them
		int[][] levels = {{4, 9, 4, 0, 7}, {3, 39, 8, 0, 7}, {2, 49, 7, 0, 7}, {14, 7, 7, 0, 7},
				{3, 28, 8, 0, 7}, {2, 79, 0, 1, 29}, {4, 5, 0, 1, 26}};
		for (int level = 1; level <= 7; level++) {
			int[] l = levels[level - 1];
			TileMap map = new TileMap(canvas, 0, 0, 176, 187);
			assertEquals(2, map.loadMap("/pics/map" + level + ".MAP", level, 2));
			// The start tile is floor (3) and the one above it is empty (0), so the player stands
			// on it.
			assertEquals("floor under the start of level " + level, 3, map.getTile(l[0] << 4, l[1] << 4, 0));
			assertEquals(0, map.getTile(l[0] << 4, (l[1] << 4) - 16, 0));
			// Tile 11 on layer 0 marks an item.
			assertEquals("items on level " + level, l[2], count(map, 0, 11));
			assertTrue("end of level " + level, count(map, l[3], l[4]) > 0);
			// The player's move probes can step through a one-column wall at the map's right edge
			for (int row = 0; row < map.mapHeight; row++)
				for (int column = map.mapWidth - 2; column < map.mapWidth; column++)
					assertEquals("right edge of level " + level, 3, map.tiles[0][column][row]);
		}
	}

	@Test
	public void languageTableAndTextsReadTheirLines() {
		LanguageTable strings = new LanguageTable(canvas);
		assertEquals("Press fire", strings.getLine(11));
		assertEquals("Level", strings.getLine(15));
		// A line past the table reads as "NULL".
		assertEquals("NULL", strings.getLine(55));
		String[] about = strings.loadLines("/game_about.txt");
		assertTrue(about.length >= 8);
		assertEquals("Version ", about[7]);
		assertTrue(strings.loadLines("/game_help.txt").length > 20);
	}

	@Test
	public void tilesDrawFlatBlocksOverTheBackgroundRedrawWhenAnItemIsTakenAndCountAsExplored() {
		Image screen = Image.createImage(176, 220);
		canvas.graphics = screen.getGraphics();
		TileMap map = new TileMap(canvas, 0, 0, 175, 186);
		map.loadMap("/pics/map1.MAP", 1, 2);
		assertTrue(map.loadTiles("/pics/tile1.png", 56));
		// as playLevel joins them for the alternate theme
		map.addFlatBlock((short) 6, 0);
		// A black background over the magenta fill shows drawBackground painted there.
		map.bgRed = 0;
		map.bgGreen = 0;
		map.bgBlue = 0;
		map.createBuffer(0);
		// Set by hand so render uses the buffer at once.
		map.bufferReady = true;
		canvas.graphics.setColor(0xff00ff);
		canvas.graphics.fillRect(0, 0, 176, 220);
		map.drawBackground();
		map.render(0, 0, 0);
		assertEquals(0, Host.pixel(screen, 100, 20));
		// The items at column 6, row 8 lie inside the offscreen buffer
		int item = Host.pixel(screen, 6 * 16 + 8, 8 * 16 + 8);
		map.setTile(8, 6 * 16, 8 * 16, 0);
		// Replacing the item with tile 8 only shows once the buffer is redrawn.
		map.redrawPending = true;
		map.render(0, 0, 0);
		assertTrue(item != Host.pixel(screen, 6 * 16 + 8, 8 * 16 + 8));
		// Without the buffer (even levels) runs of the flat solid tile are drawn at once, and
		// every tile in view still counts as explored
		map = new TileMap(canvas, 0, 0, 175, 186);
		map.loadMap("/pics/map4.MAP", 4, 2);
		map.loadTiles("/pics/tile2.png", 56);
		map.addFlatBlock((short) 3, 0);
		map.render(0, 0, 0);
		// visited has one entry per 2x2 tiles: tiles 0-13 by 0-11 map to entries 0-6 by 0-5.
		for (int x = 0; x < 14; x++)
			for (int y = 0; y < 12; y++)
				assertEquals("explored " + x + "," + y, 1, map.visited[x / 2][y / 2]);
	}
}
