/*
 * Runs a two-character side-scrolling shooter as a MIDlet: the constructor starts a game thread
 * whose run method loads images, plays the intro and title animations, and then loops over the
 * main menu until the player exits. Choosing a stage calls runGame, which loads the character's
 * assets and repeats playLevel; each level frame updates the timer and checks for death, draws
 * through drawWorld, shows the frame with renderFrame, then updates the player, pickups, bullets,
 * enemies, marker spawns, camera and view clip. Game state lives in static fields that these
 * methods share: the player position, the playerState bit flags, fixed pools of enemies and
 * bullets in which state 0 marks a free slot, and the camera and HUD flags. Input goes through
 * checkAction and through the pause handling inside renderFrame, which can throw AdException to
 * abandon a game. Progress and the music flag are read from a record store before the menus and
 * written back after each game and on exit.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * MainPRG is both the MIDlet and the Runnable given to gameThread. run() drives the whole program
 * from loading to exit, while the lifecycle methods only show the canvas, pause it or end the
 * MIDlet.
 */
public class MainPRG extends MIDlet implements Runnable
{
	private Display display; //Reference to display
	private GameCanvas canvas; //Reference to main canvas
	/**
	 * Static so that static helpers such as formatStage can read lines. The constructor creates it
	 * from the canvas before it starts the thread.
	 */
	static LanguageTable strings; //Language strings

	/**
	 * Replaced at the start of every playLevel after the old one is released, and released again
	 * at the end of runGame, so it is null while the menus run.
	 */
	private TileMap map; //Reference to tile map

	/**
	 * Created during field initialization with this object as its Runnable; the constructor starts
	 * it.
	 */
	private Thread gameThread = new Thread(this); //Game thread

	/**
	 * Persisted as the third save digit: loadSave reads it and writeSave stores it as 1 or 0.
	 */
	static boolean musicOn = true; //Music on / off
	private static boolean paused = false;

	/**
	 * Set in playLevel from the level number, true on odd levels. It switches the tile image,
	 * which tile indexes count as solid or platform, the backdrop (map background instead of
	 * parallax tiles) and whether spawnObjects places pickups.
	 */
	private static boolean altTheme; //Alternate tile theme

	/**
	 * The constructor makes six slots. drawMenu shows only the first menuSize entries, so entries
	 * left over beyond that count are ignored.
	 */
	private String[] menuLabels; //Current menu labels to draw

	/**
	 * Shared by the main menu loop and the cursor in drawMenu. It wraps around in both directions
	 * and is set back to 0 after the About and Help pages.
	 */
	private static int menuIndex = 0; //Index of current menu entry
	private static int menuSize = 0; //Size of current menu

	/**
	 * Set once in run from the canvas font before any menu is drawn; drawMenu and the menu layout
	 * multiply by it.
	 */
	private static int lineHeight; //Line height for menus / text

	static int tickCount = 0;

	/**
	 * Holds values, not characters: index 0 is rogersProgress, 1 is yagamiProgress and 2 is the
	 * music flag. The record keeps them as ASCII digits, so loadSave subtracts 48, and writeSave
	 * adds 48 before writing and subtracts it again afterwards.
	 */
	private byte[] saveBytes; //Saved progress and options

	//Frame rectangles: x, y, width, height
	private static short[][] digitFrames =
	{{0,0,4,6},{4,0,3,6},{7,0,4,6},{11,0,4,6},{15,0,4,6},{19,0,4,6},{23,0,4,6},{27,0,4,6},{31,0,4,6},{35,0,4,6}};
	/**
	 * How drawWorld indexes this table: 0 is the standing body, 1 the ducking or dying body, 2 to
	 * 4 the leg frames (legFrame + 2), 5 and 6 crawling, 7 climbing, 8 the arm overlay and 9 the
	 * standing shot pose. Only Yagami reaches index 9, so rogersFrames can end at index 8.
	 */
	private static short[][] yagamiFrames =
	{{25,28,21,18},{0,17,25,21},{0,0,15,17},{15,0,9,17},{24,0,15,17},{40,0,33,14},{39,14,34,14},{73,0,16,37},{0,38,21,4},{45,28,21,18}};
	/**
	 * Same layout as yagamiFrames but without the standing shot pose, so it has one entry fewer;
	 * drawWorld picks the set from playingAsYagami.
	 */
	private static short[][] rogersFrames =
	{{28,28,21,18},{0,17,25,21},{0,0,15,17},{15,0,9,17},{24,0,15,17},{40,0,33,14},{39,14,34,14},{73,0,16,37},{50,30,23,14}};
	/**
	 * Used for Rogers' growing shot, indexed by distance travelled / 16, and for the swinging
	 * cursor in drawMenu.
	 */
	private static short[][] projectileFrames = {{0,0,3,9},{3,0,5,9},{8,0,6,9},{14,0,9,9}};
	/**
	 * Frame 0 is drawn for Yagami's bullet in flight; frames 1 to 4 play while a spent bullet
	 * moves away from the point where it hit.
	 */
	private static short[][] impactFrames = {{0,0,5,10},{5,0,3,10},{8,0,5,10},{13,0,8,10},{21,0,11,10}};
	/**
	 * Frame 0 is drawn while the drop falls and frame 1 on the frame it reaches its floor.
	 */
	private static short[][] dropFrames = {{0,0,6,11},{6,0,9,11}};
	/**
	 * Rows 0 and 1 are the two frames used when velocityX is zero or negative; rows 2 and 3 are
	 * used when it is positive.
	 */
	private static short[][] littleAlienFrames = {{0,0,19,13},{19,0,18,13},{0,13,19,13},{19,13,18,13}};
	/**
	 * Entries 0 to 3 are the body parts for a foe with zero or negative velocityX, and 4 to 7 are
	 * the same parts when velocityX is positive; drawWorld adds this row base to a part index.
	 */
	private static short[][] largeAlienFrames = {{0,0,29,25},{29,0,23,25},{52,0,15,22},{67,0,23,19},{0,25,29,25},{29,25,23,25},{52,25,15,22},{67,25,23,19}};
	//Large alien animation keyframes (vertical offsets per body part)
	private static short[][] animKeyframes = {{12,11,9,7,6,10,13,14},{15,6,14,15,11,8,13,20},{10,4,16,12,13,6,6,20}};

	/**
	 * Chosen on the stage select screen. It picks the sprites, frame set, shot timing, bullet type
	 * and maxHealth, and decides which progress value is read and updated.
	 */
	private static boolean playingAsYagami = false; //Playing as Yagami or Rogers
	/**
	 * Set when the level 7 heart runs out of health. It ends the level loop and makes the heart
	 * blink instead of vanishing.
	 */
	private static boolean finalHeartDefeated;
	/**
	 * Set when the level 6 heart runs out of health. updateEnemies then stops moving every enemy,
	 * and the mother blinks.
	 */
	private static boolean motherDefeated;

	/**
	 * Base time of the current walk, crawl, climb, fall, shot or death. Distance moved is computed
	 * from the time since this point rather than added up per frame, so resetting it restarts the
	 * motion from the anchor.
	 */
	private static long actionStartTime; //Start time of current player action

	/**
	 * Counted up on each updatePlayer call and reset by applyAction.
	 */
	private static long idleTicks;
	/**
	 * Time the fire key was pressed. The shot leaves half of shotTime after this, and the pose
	 * ends after the full shotTime.
	 */
	private static long pressTime; //Fire key press start time

	/**
	 * Set on a fire press and cleared once the shot has been attempted, so one press gives at most
	 * one bullet.
	 */
	private static boolean shotPending; //Bullet waiting to be fired

	/**
	 * While true, enemy collision checks are skipped; drawWorld clears it two seconds after
	 * lastHitTime.
	 */
	private static boolean hitCooldown; //Whether player was recently injured (blinking invincibility)
	private static long lastHitTime; //Time of last injuring enemy collision
	/**
	 * Flipped between -1 and 1 on each drawn frame while invincible; the player is drawn only on
	 * frames where it is non-negative.
	 */
	private static int blinkPhase = -1; //Player invincible draw blink
	/**
	 * Feet position in map pixels: the sprite is drawn above it, and tile tests look upward from
	 * it.
	 */
	private static int playerX;
	private static int playerY;
	/**
	 * Position where the current action started. A walk sets playerX from anchorX plus the
	 * distance travelled, while climbing and falling set playerY from anchorY.
	 */
	private static int anchorX;
	private static int anchorY;
	/**
	 * Position at the end of the previous updatePlayer call. It is used to back off from walls and
	 * ladder ends and as one corner of the swept collision box.
	 */
	private static int prevX;
	private static int prevY;
	/**
	 * Bit flags, labelled as in drawWorld: 0x10 walking, 0x40 ducking, 0x80 shooting, 0x100
	 * climbing up, 0x200 climbing down, 0x400 ladder rest (set when input stops on a ladder),
	 * 0x800 falling, 0x1000 dying, 0x2000 crawling and 0x4000 crawl rest (set when input stops
	 * while crawling). Several code paths assign a whole value such as 16384 instead of setting a
	 * single bit.
	 */
	static int playerState; //Player state bits
	/**
	 * Also passed to drawSprite as part of rotateState, which is 1 | facing.
	 */
	private static int facing; //0 = right, 2 = left
	/**
	 * runGame sets maxHealth to 6 for Yagami and 10 for Rogers; the HUD bar divides health by it.
	 */
	private static int health;
	private static int maxHealth;

	/**
	 * Starts at 1 in runGame and is raised after each exit or mother fight. Level 6 is the mother
	 * level and level 7 the final level, and many branches test for those two values.
	 */
	private static int level; //Current level

	/**
	 * Compared in playLevel so that no more than one drop spawns per 100 ms.
	 */
	private static long lastDropTime; //Last drop spawn time on the final level

	/**
	 * Number of drops already spawned on level 7, up to 14.
	 */
	private static int dropCount;
	/**
	 * Drawn as a single digit from digitFrames and reset at each level start.
	 */
	private static int itemCount; //Collected items
	/**
	 * Set per level in playLevel; it is 0 on levels 6 and 7.
	 */
	private static int totalItems; //Items to collect on this level
	/**
	 * Refilled to maxAmmo at each level start. It is 999 when ammo is unlimited, the largest value
	 * three HUD digits can show.
	 */
	private static int ammo;
	private static int maxAmmo;
	/**
	 * Set on levels 6 and 7 and by a B rank in showResults. It is cleared on death and at the
	 * start of showResults and runGame.
	 */
	private static boolean unlimitedAmmo;
	/**
	 * Starts at 1 in each game; an S rank adds one and each accepted continue removes one.
	 */
	private static int continues;
	/**
	 * Time left is timeLimit minus the whole seconds since timerStart, so when an item moves
	 * timerStart 40000 ms later the player gets 40 more seconds.
	 */
	private static long timerStart; //Level timer reference
	private static long timeLimit; //Level time limit in seconds
	/**
	 * Compared with the freshly computed value each frame, so the HUD is marked dirty only when
	 * the second changes; reaching 0 kills the player.
	 */
	private static int timeLeft; //Seconds left

	/**
	 * -1 means no loading bar; showLoading sets a percent only for the length of one draw and
	 * repaint.
	 */
	static int loadingPercent = -1; //Loading percent for the loading bar

	/**
	 * Highest unlocked stage for each character, from 1 to 4, kept in the save. The stage select
	 * screen cannot go above it.
	 */
	private static int yagamiProgress;
	private static int rogersProgress;
	/**
	 * Stage of the current chapter. It raises enemy values, shrinks the light box on levels 1 to 5
	 * and picks the character palette in runGame.
	 */
	private static int stage;

	/**
	 * Top-left corner of the view in map pixels; updateCamera eases it toward the player and
	 * clamps it to the map.
	 */
	private static int cameraX = 0;
	private static int cameraY = 100; //Camera location
	/**
	 * Screen height minus the 33-pixel HUD strip, set once in run; the view clips are kept inside
	 * it.
	 */
	private int mapViewHeight; //Map view height
	/**
	 * Fixed pools allocated once in run, in which a state of 0 marks a free slot, and playLevel
	 * resets every slot at level start. The enemy pool also holds drops, bosses and pickups, and
	 * the state value tells them apart.
	 */
	private static Mover[] enemies = new Mover[100]; //Enemies and items
	private static Mover[] bullets = new Mover[8]; //Bullets

	/**
	 * Manhattan distance to the nearest active object, or 100000 when there is none; the HUD radar
	 * reads it.
	 */
	private static int nearestEnemyDist; //Nearest enemy distance from player

	private static boolean redrawHud = true; //Redraw heads up display background
	private static boolean hudDirty = false; //Redraw heads up display values

	/**
	 * Tile column of the marker that spawned the mother. The mother and the level 6 heart stop
	 * moving sideways at this column.
	 */
	private static int motherColumn; //Mother at this column
	private static boolean motherSpawned;
	/**
	 * Four earlier heart positions, oldest at index 0, sampled every 200 ms by recordTrail.
	 */
	private static int[] trailX = new int[4]; //Trail positions
	private static int[] trailY = new int[4];

	private static long lastTrailTime; //Time of last trail sample

	/**
	 * Number of title image variants counting the plain one at index 8; loadTitleScreen builds
	 * indexes 9 up to 8 + paletteSteps - 1.
	 */
	private static int paletteSteps; //Palette steps

	/**
	 * Set in startApp.
	 */
	public static MIDlet midlet; //Reference to midlet itself

	public static AdBanner banner = null;

	/**
	 * Top-left corner of the zoomed-out map drawn in handleInput; clampWindow keeps it within a
	 * 4-pixel margin.
	 */
	private int windowX; //Map view position
	private int windowY;
	/**
	 * Text drawn by drawTitleText; showTimedText clears it to "" when it ends.
	 */
	String pendingText; //Text shown in the info box
	/**
	 * Horizontal centre of the message box.
	 */
	private int textX;
	/**
	 * Top of the message box, which showTimedText works out from the requested centre y.
	 */
	private int textY;
	/**
	 * Milliseconds since the message appeared; while this is below textDuration (300 ms) the box
	 * is still opening.
	 */
	private int textElapsed;
	private int textDuration;

	public void run() //Main game thread
	{
	try
	{
		// Done first because every later animation and load in this method uses the canvas, its
		// cosine table and its resource index.
		canvas.initCosineTable();
		canvas.start(true, this);
		canvas.loadResourceIndex("/images");

		canvas.clearScreen();
		// The map view is the screen minus a 33-pixel strip at the bottom, where drawWorld paints
		// the 32-pixel HUD.
		canvas.clipLeft = 0;
		canvas.clipTop = 0;
		canvas.clipRight = canvas.width;
		canvas.clipBottom = canvas.height - 33;

		mapViewHeight = canvas.clipBottom;

		// Image 8 plus variants 9 to 13. loadTitleScreen reads this value, so it has to be set
		// before that call.
		paletteSteps = 6;

		lineHeight = canvas.graphics.getFont().getHeight();

		loadTitleScreen(true);
		showLoading(95);

		// The pools are filled once here. spawnEnemy and the shot code only reuse slots whose
		// state is 0, so they never allocate during play.
		for (int i = 0; i < 100; i++) {enemies[i] = new Mover(canvas.getGameTime());}
		for (int i = 0; i < 8; i++) {bullets[i] = new Mover(canvas.getGameTime());}

		// Runs before the menus because the progress values cap the stage choice and musicOn comes
		// from the save.
		loadSave(); //Load saved progress

		showSplash("/logo.png", 5000);

		//Slide in the character portraits
		int sizeX1 = canvas.images[20].getWidth();
		int sizeX2 = canvas.images[22].getWidth();

		canvas.setGray(0);
		canvas.graphics.fillRect(0, 0, canvas.width, canvas.height);

		// Yagami's portrait slides in over one second from fully off the left edge to x 0, and
		// only the left half of the screen is cleared each frame. Example: with a portrait 80
		// wide, after 500 ms x is -80 * 500 / 1000 = -40.
		long yagamiStart = canvas.getGameTime();
		int fromX1 = -sizeX1;
		int yagamiTime;
		do
		{
			canvas.graphics.fillRect(0, 0, canvas.centerX, canvas.height);
			yagamiTime = (int)(canvas.getGameTime() - yagamiStart);
			int yagamiX = fromX1 * (1000 - yagamiTime) / 1000 + yagamiTime * 0 / 1000;
			canvas.drawImageClipped(20, yagamiX, 0, 0);
			renderFrame();
		} while (yagamiTime < 1000);

		// Rogers' portrait slides in until it is flush with the right edge. Example: on a screen
		// 176 wide with a portrait 80 wide, after 500 ms x is 176 * 500 / 1000 + 96 * 500 / 1000 =
		// 88 + 48 = 136.
		long rogersStart = canvas.getGameTime();
		int fromX2 = canvas.width;
		int toX2 = canvas.width - sizeX2;
		int rogersTime;
		do
		{
			canvas.graphics.fillRect(0, 0, canvas.width, canvas.height);
			canvas.drawImageClipped(20, 0, 0, 0);
			rogersTime = (int)(canvas.getGameTime() - rogersStart);
			int rogersX = fromX2 * (1000 - rogersTime) / 1000 + toX2 * rogersTime / 1000;
			canvas.drawImageClipped(22, rogersX, 0, 0);
			renderFrame();
		} while (rogersTime < 1000);

		//Wave effect on the logo
		waitMillis(500L);
		// wave is elapsed milliseconds / 3, so this loop runs about three seconds, and the gray
		// fill fades from 200 toward 0 as wave grows (200 - 1000 / 5 = 0).
		long waveStart = canvas.getGameTime();
		int logoX = canvas.centerX - canvas.images[8].getWidth() / 2;
		int wave = 0;
		do
		{
			int shade = 200 - wave / 5;
			canvas.setGray(shade);
			canvas.graphics.fillRect(0, 0, canvas.width, canvas.height);
			canvas.setGray(shade);
			canvas.graphics.fillRect(0, 0, canvas.width, canvas.height);
			canvas.drawImageClipped(22, canvas.width - sizeX2, 0, 0);
			canvas.drawImageClipped(20, 0, 0, 0);
			wave = (int)(canvas.getGameTime() - waveStart) / 3;
			int logoY;
			// On screens 100 pixels tall or less the logo sits at y 10 instead of a third of the
			// height.
			if (canvas.height > 100) {logoY = canvas.height / 3;}
			else {logoY = 10;}
			// The logo is drawn one row at a time through a one-row clip so each row can get its
			// own horizontal offset; neighbouring rows differ in phase by 10 degrees.
			for (int k = 0; k < canvas.images[8].getHeight(); k++)
			{
				canvas.graphics.setClip(0, logoY + k, canvas.width, 1);
				// Each row of the logo is shifted by a sine wave whose amplitude falls from
				// 500/2000 of the cosine to 0 as wave reaches 1000, about 3 seconds.
				canvas.drawImageClipped(8, logoX + (1000 - wave) * canvas.cosine((wave * 360 / 1000 + k * 10) % 360) / 2000, logoY, 0);
			} //Next k
			canvas.resetClip();
			renderFrame();
		} while (wave < 1000);

		canvas.setGray(0);
		waitMillis(1000L);

		//Title screen: wait for fire
		boolean started = false;
		int promptX = canvas.centerX;
		int promptHalfWidth = canvas.images[5].getWidth() / 2;
		// Four fifths of the height, but at least 20 pixels above the bottom. Example: a height of
		// 208 gives 41 << 2 = 164.
		int promptY = canvas.height / 5 << 2;
		if (promptY > canvas.height - 20) {promptY = canvas.height - 20;}
		long titleStart = canvas.getGameTime();
		do
		{
			long titleTime = canvas.getGameTime() - titleStart;
			drawMenuBackground();
			drawMenuBackground();
			canvas.drawImageClipped(22, canvas.width - canvas.images[22].getWidth(), 0, 0);
			canvas.drawImageClipped(20, 0, 0, 0);
			canvas.drawImageClipped(8, canvas.centerX - canvas.images[8].getWidth() / 2, canvas.height / 3, 0);
			// On screens taller than 100 the prompt stays on; otherwise it is hidden for 500 ms
			// out of every 2000, when titleTime / 500 % 4 is 0.
			if (canvas.height > 100 || titleTime / 500L % 4L > 0L) //Blink on small screens
			{
				// The prompt bobs up and down by cosine / 20, which is 5 pixels for a cosine of
				// 100.
				int bob = canvas.cosine((int)(titleTime / 10L % 360L)) / 20;
				canvas.drawImageClipped(5, promptX - promptHalfWidth, promptY + bob, 0);
				canvas.drawCenteredText(promptX, promptY + bob + 6, strings.getLine(11));
			}
			renderFrame();
			Thread.yield();
			if (checkAction(5, true)) {started = true;}
		} while (!started);

		//Main menu
		boolean exitGame = false;
		long menuStart = canvas.getGameTime();
		while (!exitGame)
		{
			// The labels are rebuilt on every pass because the stage select screen reuses
			// menuLabels and menuSize for its own captions.
			menuLabels[0] = strings.getLine(2);
			menuLabels[1] = strings.getLine(4);
			menuLabels[2] = strings.getLine(5);
			menuLabels[3] = strings.getLine(7);
			menuSize = 4;

			drawMenuBackground();
			int menuY;
			// Screens under 120 pixels tall skip the logo and put the menu at the top.
			if (canvas.height < 120) {menuY = 0;}
			else //Draw glowing logo for larger screens
			{
				long now = canvas.getGameTime();
				int glow = canvas.cosine((int)(now / 10L % 360L));
				if (glow < 0) {glow = 0;}
				// Picks a glow variant after clamping negative cosines to 0. For a cosine of 100
				// and six steps this is 8 + 600 / 108 = 13, the reddest variant.
				int logoImage = 8 + glow * paletteSteps / 108;
				canvas.drawImageClipped(logoImage, canvas.width / 2 - canvas.images[8].getWidth() / 2, canvas.height / 16, 0);
				// The menu box ends one line plus 8 pixels above the bottom, leaving room for the
				// two soft-key labels.
				menuY = canvas.height - (menuSize + 1) * lineHeight - 8;
			}

			drawMenu(canvas.centerX - 30, menuY, true);

			// The soft-key labels stay on screens taller than 90; on smaller screens they show one
			// second in three.
			if (canvas.height > 90 || (canvas.getGameTime() - menuStart) / 1000L % 3L == 0L)
			{
				String optionA = strings.getLine(12);
				String optionB = strings.getLine(45);
				int widthA = canvas.graphics.getFont().stringWidth(optionA);
				int widthB = canvas.graphics.getFont().stringWidth(optionB);
				int widest;
				if (widthA > widthB) {widest = widthA;}
				else {widest = widthB;}
				// Both label boxes are sized by the wider string. The left box ends 6 pixels past
				// that width, and the right box starts that width plus 6 from the right edge.
				int leftX = widest - canvas.images[2].getWidth() + 6;
				int rightX = canvas.width - widest - 6;
				int boxY = canvas.height - lineHeight - 8;

				canvas.drawImageClipped(2, leftX, boxY, 0);
				canvas.drawImageClipped(1, leftX, boxY + 8, 0);
				canvas.drawText(2, canvas.height - lineHeight, optionA);

				canvas.drawImageClipped(2, rightX, boxY, 0);
				canvas.drawImageClipped(1, rightX, boxY + 8, 0);
				canvas.drawText(canvas.width - widthB - 2, canvas.height - lineHeight, optionB);
			}

			renderFrame();
			Thread.yield();

			// Down moves to the next entry and wraps to the first; up wraps from the first entry
			// to the last.
			if (checkAction(4, true)) {if (menuIndex + 1 < menuSize) {menuIndex++;} else {menuIndex = 0;}}
			if (checkAction(3, true)) {if (menuIndex > 0) {menuIndex--;} else {menuIndex = menuSize - 1;}}

			// Either the fire action or key code -7 (through isFirePressed) selects the entry
			// under the cursor.
			if (!checkAction(5, true) && !isFirePressed()) {continue;}

			// Each branch below compares the chosen label text with a language line, so it runs
			// only for the entry whose text it built.
			String choice = menuLabels[menuIndex];
			if (choice.equals(strings.getLine(2))) //Select stage
			{
				// confirmTime stays 0 while the player is choosing. A fire press stores the time,
				// and the following second plays the red-line transition before the stage is
				// taken. Both local stage copies start at the highest unlocked stage.
				long confirmTime = 0L;
				int yagamiStage = yagamiProgress;
				int rogersStage = rogersProgress;
				drawMenuBackground();
				showText(strings.getLine(39), 1500);

				boolean confirmed;
				while (true)
				{
					long now = canvas.getGameTime();

					int yagamiBob;
					// 1 when Yagami is selected. It decides which caption block bobs: Yagami's
					// block on the left moves by bob * yagamiBob and Rogers' block on the right by
					// bob * (1 - yagamiBob).
					if (playingAsYagami) {yagamiBob = 1;}
					else {yagamiBob = 0;}

					drawMenuBackground();

					// Drawing only every second row through one-row clips gives the unselected
					// portrait a scanline look; the selected portrait is then drawn whole.
					for (int k = 0; k < canvas.height; k += 2) //Scanlined portrait of the unselected character
					{
						canvas.graphics.setClip(0, k, canvas.width, 1);
						if (playingAsYagami) {canvas.drawImageClipped(22, canvas.width - canvas.images[22].getWidth(), 0, 0);}
						else {canvas.drawImageClipped(20, 0, 0, 0);}
					} //Next k
					canvas.resetClip();
					if (playingAsYagami) {canvas.drawImageClipped(20, 0, 0, 0);}
					else {canvas.drawImageClipped(22, canvas.width - canvas.images[22].getWidth(), 0, 0);}

					int bob = canvas.cosine((int)(now / 10L % 360L)) / 15;
					int labelsY = canvas.height - 55;
					// menuSize 3 with an empty third label makes each box one line taller, which
					// leaves room under the two captions for the arrows.
					menuLabels[2] = "";
					menuSize = 3;
					menuLabels[0] = strings.getLine(40);
					menuLabels[1] = formatStage(rogersStage);
					drawMenu(canvas.width * 3 / 4 - 30, labelsY + bob * (1 - yagamiBob), false);
					menuLabels[0] = " " + strings.getLine(41);
					menuLabels[1] = " " + formatStage(yagamiStage);
					drawMenu(canvas.width / 4 - 30, labelsY + bob * yagamiBob, false);

					// The arrows show for 1000 ms of every 1500, hidden when now / 500 % 3 is 0,
					// and each half shows only if the stage can move that way.
					if (now / 500L % 3L > 0L) //Blink
					{
						if (playingAsYagami) {drawArrows(canvas.width / 4 - 6, labelsY + bob + 36, yagamiStage > 1, yagamiStage < yagamiProgress);}
						else {drawArrows(canvas.width * 3 / 4 - 6, labelsY + bob + 36, rogersStage > 1, rogersStage < rogersProgress);}
					}

					if (confirmTime == 0L)
					{
						// Left or right switches the character; input is read only until fire is
						// pressed.
						if (checkAction(1, true) || checkAction(2, true))
						{
							playingAsYagami = !playingAsYagami;
						}
						// Up lowers the stage and down raises it, kept between 1 and that
						// character's progress.
						if (checkAction(3, true))
						{
							if (playingAsYagami) {if (--yagamiStage < 1) {yagamiStage = 1;}}
							else if (--rogersStage < 1) {rogersStage = 1;}
						}
						if (checkAction(4, true))
						{
							if (playingAsYagami) {yagamiStage++; if (yagamiStage > yagamiProgress) {yagamiStage = yagamiProgress;}}
							else {rogersStage++; if (rogersStage > rogersProgress) {rogersStage = rogersProgress;}}
						}
					}
					else
					{
						// After a full second the chosen character's stage becomes the current
						// stage and the loop exits with confirmed set to true.
						if (now - confirmTime > 1000L)
						{
							if (playingAsYagami) {stage = yagamiStage;}
							else {stage = rogersStage;}
							confirmed = true;
							break;
						}
						// Line spacing falls from 7 to 1 over that second, and drawRedLines turns
						// spacing 1 into a grid.
						drawRedLines(7 - (int)(now - confirmTime) * 6 / 1000, 100, 0, 0, true);
					} //End else select anim

					renderFrame();

					// This check runs on every frame, so a fire press during the transition
					// restarts confirmTime.
					if (checkAction(5, true) || isFirePressed()) {confirmTime = canvas.getGameTime();}
					// Cancel or key code -6 leaves the screen without starting a game.
					if (checkAction(6, true) || isSelectPressed()) {confirmed = false; break;} //Abort
				}

				// runGame plays until game over or the end of a chapter, and then this loop draws
				// the main menu again.
				if (confirmed) {runGame();}
			}

			if (choice.startsWith(strings.getLine(8))) //Sound on / off
			{
				musicOn = !musicOn;
			}
			if (choice.equals(strings.getLine(4))) //About page
			{
				showScrollText("/game_about.txt", false, true);
				// The cursor goes back to the first entry after a text page.
				menuIndex = 0;
			}
			if (choice.equals(strings.getLine(5))) //Help page
			{
				showHelp();
				menuIndex = 0;
			}
			if (choice.equals(strings.getLine(7))) //Exit
			{
				exitGame = true;
			}
		}

		// Progress and the music flag are written before the record store is closed. An
		// AdException that reaches the catch below ends the MIDlet through destroyApp instead.
		writeSave();
		closeStore();

		notifyDestroyed();
		return;
	} catch (AdException ad) {destroyApp(true); return;}
	} //End run


	public MainPRG()
	{
		menuLabels = new String[6];
		pendingText = "";
		textDuration = 300;
		// canvas is an instance field that is still null at this point, so this block runs on
		// construction. The thread is started last, after canvas, display and strings exist,
		// because run uses all of them straight away.
		if (canvas == null)
		{
			canvas = new GameCanvas();
			display = Display.getDisplay(this);
			strings = new LanguageTable(canvas);
			gameThread.start(); //Start game thread
		}
	} //End MainPRG

	public void startApp()
	{
		// run may already be going by now; midlet keeps a static reference to this MIDlet.
		midlet = this;
		display.setCurrent(canvas);
	} //End startApp

	public void pauseApp()
	{
		// The canvas is paused before the system is told the MIDlet is paused.
		canvas.pause();
		notifyPaused();
	} //End pauseApp

	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	} //End destroyApp

	/**
	 * Called when a level hands the screen to help, the map or end-of-level texts; it undoes
	 * enterLevelView.
	 */
	private void leaveLevelView(boolean fromPause)
	{
		// fromPause means a menu or help screen is shown inside a level, so the level's pause
		// hint is cleared and the input it froze is resumed.
		if (fromPause)
		{
			canvas.resume();
			canvas.pauseHintShown = true;
		}

		// enterLevelView releases the canvas graphics on levels other than 7, so this restarts the
		// canvas on those same levels.
		if (level != 7) {canvas.start(false, this);}
		// Forces a full HUD repaint the next time the level is drawn.
		redrawHud = true;
	}

	/**
	 * Sets up drawing for a level. On levels other than 7 the canvas graphics are released and the
	 * map's off-screen buffer is created if it is missing; on level 7 the canvas is started only
	 * when it has no graphics. With fromPause, canvas.pause is called here and the caller later
	 * calls canvas.resume.
	 */
	private void enterLevelView(boolean fromPause)
	{
		if (fromPause)
		{
			canvas.pauseHintShown = false;
			canvas.pause();
		}

		if (level != 7)
		{
			canvas.releaseGraphics();
			if (map.bufferGraphics == null) {map.createBuffer(0);}
			map.bufferReady = altTheme;
		}
		else if (canvas.graphics == null) {canvas.start(false, this);}
		redrawHud = true;
	} //End enterLevelView

	/**
	 * Keeps the window's left and top edges at most 4 and its right and bottom edges at least the
	 * screen size minus 4. The second check runs last, so it wins when the map is smaller than the
	 * screen. Example: width 176, sizeX 100 and windowX 38 first becomes 4, then 176 - 100 - 4 =
	 * 72.
	 */
	private void clampWindow(int sizeX, int sizeY)
	{
		if (windowX > 4) {windowX = 4;}
		if (windowX + sizeX < canvas.width - 4) {windowX = canvas.width - sizeX - 4;}
		if (windowY > 4) {windowY = 4;}
		if (windowY + sizeY < canvas.height - 4) {windowY = canvas.height - sizeY - 4;}
	} //End clampWindow

	private boolean handleInput() throws AdException
	{
		//Key * or soft keys toggle pause
		if (canvas.getKeyState(Canvas.KEY_STAR) || !canvas.pauseHintShown && (isSelectPressed() || isFirePressed()))
		{
			// The star key's state is cleared so that one press toggles only once. The soft keys
			// toggle only while no dialog or hint has set pauseHintShown.
			canvas.setKeyState(Canvas.KEY_STAR, false);
			if (canvas.paused) {canvas.resume();}
			else {canvas.pause();}
		}

		// The number-key options work only while paused and only while pauseHintShown is not set.
		if (canvas.paused && !canvas.pauseHintShown)
		{
			//Key 1: help text
			if (canvas.getKeyState(Canvas.KEY_NUM1))
			{
				canvas.setKeyState(Canvas.KEY_NUM1, false);

				// Help is shown outside the level view; then the level view is restored, the
				// screen is blacked out and play resumes.
				leaveLevelView(true);
				showHelp();
				enterLevelView(true);
				canvas.fillRectColor(0, 0, canvas.width, canvas.height, 0, 0, 0);
				canvas.resume();
			}

			//Key 2: show map
			if (canvas.getKeyState(Canvas.KEY_NUM2))
			{
				canvas.setKeyState(Canvas.KEY_NUM2, false);
				leaveLevelView(true);
				canvas.pause();

				// Picks the largest whole number of pixels per tile that fits the whole map on
				// both axes, and at least 1. Example: a 100x40 map on a 176x208 screen gives
				// min(1, 5) = 1.
				int tileSize = GameCanvas.min(canvas.width / map.mapWidth, canvas.height / map.mapHeight);
				if (tileSize < 1) {tileSize = 1;}
				int sizeX = map.mapWidth * tileSize;
				int sizeY = map.mapHeight * tileSize;
				// Scrolling moves the window by five tiles per press.
				int increment = tileSize * 5; //Scroll step

				// If the whole map fits, it is centred; otherwise the window is placed so that the
				// player's tile sits at the screen centre. In both cases clampWindow adjusts it
				// next.
				if (sizeX <= canvas.width && sizeY <= canvas.height) //Whole map fits: center it
				{windowX = canvas.centerX - sizeX / 2; windowY = canvas.centerY - sizeY / 2;}
				else //Center on the player
				{windowX = canvas.centerX - playerX / 16 * tileSize; windowY = canvas.centerY - playerY / 16 * tileSize;}

				clampWindow(sizeX, sizeY);

				long startTime = canvas.getGameTime();
				boolean redrawMap = true;
				while (true)
				{
					// The map is redrawn only after a scroll, while the player marker is drawn on
					// every pass.
					if (redrawMap) //Only redraw if changed
					{
						canvas.fillRectGray(0, 0, canvas.width, canvas.height, 64);
						canvas.fillRectGray(windowX, windowY, sizeX, sizeY, 255);
						for (int x = 0; x < map.mapWidth; x++)
						{
							for (int y = 0; y < map.mapHeight; y++)
							{
								int locX = x * tileSize + windowX;
								int locY = y * tileSize + windowY;

								// visited has one entry for each 2x2 block of tiles, so unvisited
								// blocks show gray. Visited ladder tiles show red, platform or
								// solid tiles black, and all other tiles stay white.
								if (map.visited[x / 2][y / 2] == 0) {canvas.fillRectGray(locX, locY, tileSize, tileSize, 128);} //Not visited
								else
								{
									byte tile = map.tiles[0][x][y];
									if (isLadderTile(tile)) {canvas.fillRectColor(locX, locY, tileSize, tileSize, 255, 100, 100);}
									else if (isPlatformTile(tile) || isSolidTile(tile)) {canvas.fillRectGray(locX, locY, tileSize, tileSize, 0);}
								}
							} //Next y
						} //Next x
						redrawMap = false;
					}

					//Flashing player marker
					long timeDiff = canvas.getGameTime() - startTime;
					// The marker's gray level pulses as abs(cosine) * 2.
					int shade = GameCanvas.abs(canvas.cosine((int)(timeDiff / 10L % 360L))) << 1;
					canvas.setGray(shade);
					canvas.graphics.fillRect(playerX / 16 * tileSize + windowX - 2, playerY / 16 * tileSize + windowY - 2, 5, 5);

					// Passing doHandleInput false keeps updateAndRender from reading the pause
					// keys while the map is shown, so only the keys below act.
					updateAndRender(0, 0, canvas.width, canvas.height, false);
					// Scrolling along an axis is allowed only when the map is larger than the
					// screen on that axis; left raises windowX, which brings more of the map's
					// left side into view.
					if (sizeX > canvas.width)
					{
						if (checkAction(1, true)) {windowX += increment; redrawMap = true;}
						if (checkAction(2, true)) {windowX -= increment; redrawMap = true;}
					}
					if (sizeY > canvas.height)
					{
						if (checkAction(3, true)) {windowY += increment; redrawMap = true;}
						if (checkAction(4, true)) {windowY -= increment; redrawMap = true;}
					}

					clampWindow(sizeX, sizeY);

					// Fire or cancel closes the map, restores the level view and resumes play.
					if (checkAction(5, true) || checkAction(6, true)) //Leave map
					{
						canvas.setGray(0);
						enterLevelView(true);
						canvas.resume();
						break;
					}
				}
			}

			//Key #: quit
			if (canvas.getKeyState(Canvas.KEY_POUND))
			{
				canvas.setKeyState(Canvas.KEY_POUND, false);
				// The canvas is resumed before throwing so it is not left paused; runGame catches
				// the exception and ends the game.
				canvas.resume();
				throw new AdException();
			}
		} //End if paused

		return canvas.paused;
	} //End handleInput

	private void updateAndRender(int areaX, int areaY, int areaWidth, int areaHeight, boolean doHandleInput) throws AdException
	{
		// pauseOverlay records on the canvas, before painting, whether this frame handles the
		// pause keys.
		canvas.pauseOverlay = doHandleInput;

		if (canvas.pauseOverlay) {handleInput();}

		// Only the area size is passed on; the repainted region starts at 0,0.
		canvas.repaintRegion(0, 0, areaWidth, areaHeight);

		// While paused, the game thread waits here and polls handleInput every 100 ms until it
		// reports unpaused. Then canvas.clearInput runs and the HUD is marked for a full repaint.
		if (canvas.paused && canvas.pauseOverlay)
		{
			//Hold in loop while paused
			while (handleInput())
			{
				try {Thread.sleep(100L);}
				catch (InterruptedException ie) {}
			}

			canvas.clearInput();
			redrawHud = true;
		}
	} //End updateAndRender

	/**
	 * Every loop in the class draws through this method, so any of them can be paused and any of
	 * them can receive AdException from the pause menu's quit key.
	 */
	private void renderFrame() throws AdException
	{
		updateAndRender(0, 0, canvas.width, canvas.height, true);
	} //End renderFrame

	//Actions: 1 left, 2 right, 3 up, 4 down, 5 fire, 6 cancel, 8 back
	private boolean checkAction(int key, boolean consume)
	{
		// Each action is true if its game action state or its number key is down. Fire and cancel
		// also accept key codes -21 and -20 on small screens, and back accepts -12 only on other
		// screens. With consume set, a true result calls canvas.clearInput; menus pass true so
		// they act once per press, while updatePlayer passes false so held keys keep working every
		// frame.
		boolean active = false;
		if (key == 1 && (canvas.gameActionStates[Canvas.LEFT] || canvas.getKeyState(Canvas.KEY_NUM4)))
		{active = true;} //Left

		if (key == 2 && (canvas.gameActionStates[Canvas.RIGHT] || canvas.getKeyState(Canvas.KEY_NUM6)))
		{active = true;} //Right

		if (key == 3 && (canvas.gameActionStates[Canvas.UP] || canvas.getKeyState(Canvas.KEY_NUM2)))
		{active = true;} //Up

		if (key == 4 && (canvas.gameActionStates[Canvas.DOWN] || canvas.getKeyState(Canvas.KEY_NUM8)))
		{active = true;} //Down

		if (key == 5 && (canvas.gameActionStates[Canvas.FIRE] || canvas.getKeyState(Canvas.KEY_NUM5) || canvas.getKeyState(-21) && GameCanvas.smallScreen))
		{active = true;} //Fire

		if (key == 6 && (canvas.gameActionStates[Canvas.GAME_A] || canvas.getKeyState(Canvas.KEY_NUM7) || canvas.getKeyState(-20) && GameCanvas.smallScreen))
		{active = true;} //Cancel

		if (key == 8 && canvas.getKeyState(-12) && !GameCanvas.smallScreen)
		{active = true;} //Back

		if (active && consume) {canvas.clearInput();}
		return active;
	} //End checkAction

	/**
	 * Package-visible, and it reads loadingPercent instead of taking an argument, so showLoading
	 * sets the field first. It does nothing when the canvas has no graphics.
	 */
	final void drawLoadingBar()
	{
		int percent = loadingPercent;

		if (canvas.graphics == null) {return;}
		canvas.clearScreen();

		canvas.setGray(0);
		canvas.graphics.fillRect(0, 0, canvas.width, canvas.height);
		// Once the title image is loaded, its top percent of rows are revealed. Example: 40 % of a
		// 60-row image shows 24 rows.
		if (canvas.images[8] != null) //Reveal title image as progress
		{
			int px = canvas.centerX - canvas.images[8].getWidth() / 2;
			int py = canvas.centerY - canvas.images[8].getHeight() / 2;
			canvas.graphics.setClip(0, py, canvas.width, canvas.images[8].getHeight() * percent / 100);
			canvas.drawImageClipped(8, px, py, 0);
			canvas.resetClip();
		}
		else
		{
			// The fallback bar is 93 pixels wide, so 40 % fills 40 * 93 / 100 = 37 pixels in red.
			int px = canvas.centerX - 47;
			int py = canvas.centerY - 10;

			canvas.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			canvas.setGray(255);
			canvas.graphics.fillRect(px, py, 93, 21);

			canvas.graphics.setColor(255, 0, 0);
			canvas.graphics.fillRect(px, py, percent * 93 / 100, 21);

			canvas.setGray(0);
			canvas.graphics.drawRect(px + 1, py + 1, 90, 18);

			String text;
			// A language line of "NULL" is replaced with a built-in text.
			if ((text = strings.getLine(14)).equals("NULL"))
			{text = "Please Wait";}

			canvas.graphics.drawString(text, canvas.centerX, py + 4, Graphics.HCENTER | Graphics.TOP);
		}
	} //End loading bar

	private void showLoading(int percent)
	{
		// Setting the percent back to -1 after the repaint keeps later paints from drawing the
		// bar.
		loadingPercent = percent;
		if (canvas.graphics != null) {drawLoadingBar();}

		canvas.repaintRegion(0, 0, canvas.width, canvas.height);

		loadingPercent = -1;
	} //End showLoading

	/**
	 * With fullLoad false only the menu backdrop is reloaded, which is what runGame does after a
	 * game. The full load fills every image index used by the intro and the menus and reports
	 * progress from 20 to 80 %.
	 */
	private void loadTitleScreen(boolean fullLoad)
	{
		String imageRef;
		if (fullLoad)
		{
			imageRef = "/pics/title_screen.png";
			canvas.loadImage(8, imageRef);

			//Glow variants with increasing red
			byte[] palette = new byte[48];
			// Each variant k gets a 16-entry RGB palette: entry 0 stays 0, and entries 1 to 15 are
			// pure red, growing brighter with both the entry and k and capped at 255. Example: k 1
			// at entry 1 (i = 3) gives 15 + 40 + 41 = 96, and k 5 at entry 15 (i = 45) gives 225 +
			// 40 + 208, capped to 255.
			for (int k = 1; k < paletteSteps; k++)
			{
				for (int i = 3; i < 48; i += 3)
				{
					int red = i * 5 + 40 + k * 250 / paletteSteps;
					if (red > 255) {red = 255;}
					palette[i] = (byte)red;
					palette[i + 2] = 0;
					palette[i + 1] = 0;
				} //Next i

				canvas.loadImageBytes(k + 8, imageRef, palette);
			} //Next k
		}

		showLoading(20);

		imageRef = "/pics/title_screen_backdrop.png";
		// The backdrop at index 90 is the only image loaded in both modes.
		canvas.loadImage(90, imageRef);
		if (!fullLoad) {return;}

		showLoading(30);
			imageRef = "/pics/info_message.png";
			canvas.loadImage(5, imageRef);
		showLoading(40);
			imageRef = "/pics/light_mask.png";
			canvas.loadImage(19, imageRef);
		showLoading(45);
			imageRef = "/pics/yagami_full.png";
			canvas.loadImage(20, imageRef);
		showLoading(50);
			imageRef = "/pics/rogers_full.png";
			canvas.loadImage(22, imageRef);
		showLoading(60);
			imageRef = "/pics/ammo1.png";
			canvas.loadImage(4, imageRef);
		showLoading(80);

		//Menu items
		imageRef = "/pics/menu_center.png";
			canvas.loadImage(1, imageRef);
		imageRef = "/pics/menu_up.png";
			canvas.loadImage(2, imageRef);
		imageRef = "/pics/menu_down.png";
			canvas.loadImage(3, imageRef);
		imageRef = "/pics/double_arrow.png";
			canvas.loadImage(7, imageRef);
	} //End loadTitleScreen

	/**
	 * Converts map coordinates to screen coordinates. The map view begins at the current clip
	 * origin, so clipLeft and clipTop are added after the camera is subtracted.
	 */
	private int toScreenX(int x) {return ((x + canvas.clipLeft) - cameraX);}
	private int toScreenY(int y) {return ((y + canvas.clipTop) - cameraY);}

	/**
	 * A sprite's box is its position plus its clip offsets (clipX and clipY to clipW and clipH).
	 * It counts as visible unless it lies wholly past one edge of the view. Example: x 300, clipX
	 * -8, clipW 8 and cameraX 100 give a box from 192 to 208, which is visible in a view at least
	 * 192 pixels wide.
	 */
	private boolean isOnScreen(Mover sprite)
	{
		boolean result = true;
		int left = sprite.x + sprite.clipX - cameraX;
		int right = sprite.x + sprite.clipW - cameraX;
		int top = sprite.y + sprite.clipY - cameraY;
		int bottom = sprite.y + sprite.clipH - cameraY;

		if ((right < 0) || (bottom < 0)
			|| (left > (canvas.clipRight - canvas.clipLeft)) || (top > (canvas.clipBottom - canvas.clipTop)))
		{result = false;}

		return result;
	} //End isOnScreen

	private void drawSpriteAt(int image, int x, int y)
	{
		// The clip is reset first because earlier drawing steps leave narrow clips set.
		canvas.resetClip();
		canvas.drawImageClipped(image, x, y, 1);
	} //End drawSpriteAt

	//Red line overlay; a step of 1 also draws vertical lines
	private void drawRedLines(int spacing, int unused0, int unused1, int unused2, boolean entireScreen)
	{
		// The lines cover either the whole screen or the current view clip.
		int left, top, right, bottom;
		if (entireScreen)
		{
			left = 0; right = canvas.width;
			top = 0; bottom = canvas.height;
		}
		else
		{
			left = canvas.clipLeft;
			right = canvas.clipRight;
			top = canvas.clipTop;
			bottom = canvas.clipBottom;
		}

		// A spacing of zero or less, which a finished countdown produces, becomes 1. Spacing 1
		// draws vertical lines every 2 pixels plus horizontal lines every 2 pixels, a full grid;
		// larger spacings draw only horizontal lines.
		spacing = spacing > 0 ? spacing : 1;
		canvas.graphics.setColor(100, 0, 0);

		if (spacing == 1)
		{
			spacing++;
			for (int x = left; x < right; x += spacing)
			{canvas.graphics.drawLine(x, top, x, bottom);}
		}

		for (int y = top; y < bottom; y += spacing) {canvas.graphics.drawLine(left, y, right, y);}
	} //End drawRedLines

	/**
	 * When bit 1 of foreground is set, the view is covered with red lines and bullets are hidden,
	 * as in cutscenes; 0 means normal play.
	 */
	final void drawWorld(int foreground)
	{
		long time = canvas.getGameTime();

		try
		{
			// When the light box or the crawl view narrows the clip, the whole map area is cleared
			// to black first, so everything outside the view is dark.
			if (canvas.clipLeft != 0 || canvas.clipTop != 0 || canvas.clipRight != canvas.width || canvas.clipBottom != mapViewHeight)
			{
				canvas.resetClip();
				canvas.setGray(0);
				canvas.graphics.fillRect(0, 0, canvas.width, mapViewHeight);
			}

			if (!altTheme) //Parallax backdrop
			{
				canvas.resetClip();

				final int tileSize = 64; //Size of background
				// Backdrop tiles scroll at half the camera speed, starting up to one tile before
				// the view edge. Example: cameraX 200 gives 100 % 64 = 36, so the first column
				// starts 36 pixels left of clipLeft.
				for (int iUp = canvas.clipLeft - cameraX / 2 % tileSize; iUp < canvas.clipRight; iUp += tileSize)
				{
					for (int kUp = canvas.clipTop - cameraY / 2 % tileSize; kUp < canvas.clipBottom; kUp += tileSize)
					{
						canvas.drawImageClipped(50, iUp, kUp, 1);
					}
				}
			}
			else {map.drawBackground();}
			// Layer 0 of the map is drawn over the backdrop. Exceptions from backdrop or map
			// drawing are caught, so the sprites and the HUD are still drawn.
			map.render(cameraX, cameraY, 0);
		}
		catch (Exception e) {}

		if ((foreground & 1) != 0) {drawRedLines(2, 100, 0, 0, true);}

		canvas.graphics.setColor(255, 0, 0);

		//Player
		int basicState = 0;
		int legFrame = -1;
		int legOffset = 0;
		int xAdjust = 0;
		int duckShot = 0; //Crouched shot
		short[][] frameSet;
		if (playingAsYagami) {frameSet = yagamiFrames;}
		else {frameSet = rogersFrames;}

		// Dying uses the ducking body frame and skips the blink, so the death pose is drawn on
		// every frame.
		if ((playerState & 0x1000) != 0) {basicState = 1;}
		// Invincibility lasts 2 seconds after a hit. While it lasts, blinkPhase is flipped
		// every frame so the player is drawn every other frame.
		if (time - lastHitTime > 2000L) {hitCooldown = false;}
		if (!hitCooldown || basicState != 0 || (blinkPhase = -blinkPhase) >= 0) //Blink while invincible
		{
			if ((playerState & 0x80) != 0 && basicState == 0) //Shooting
			{
				if (playingAsYagami)
				{
					// Yagami's standing shot applies only when shooting is the sole flag (128),
					// giving body frame 9 with legs on frame 0; a ducking Yagami gets the arm
					// overlay instead.
					if (playerState == 128) {basicState = 9; legFrame = 0;}
					if ((playerState & 0x40) != 0) {duckShot = 1;}
				}
				else {xAdjust = -1;}
			}

			// Falling fixes the legs on frame 3, which the remapping below turns into frame 1.
			if ((playerState & 0x800) != 0 && basicState == 0) {legFrame = 3;} //Falling

			if ((playerState & 0x40) != 0 && basicState == 0) {basicState = 1;} //Ducking

			if ((playerState & 0x700) != 0 && basicState == 0) {basicState = 7;} //Climbing

			if ((playerState & 0x6000) != 0 && basicState == 0) //Crawling
			{
				basicState = 6;
				if ((playerState & 0x2000) != 0)
				{
					// Crawling alternates body frames 6 and 5, changing every 10000 / 60 ms, about
					// 167 ms. Example: after 500 ms the count is 3 and (3 + 1) % 2 = 0, so frame 6
					// shows.
					basicState = 6 - ((int)((time - actionStartTime) * 60L / 10000L) + 1) % 2;
				}
				xAdjust = -3;
			}

			if (basicState == 0 && legFrame == -1)
			{
				if ((playerState & 0x10) != 0) //Walking
				{
					// The leg frame steps every 167 ms as (n + 1) % 4; because 3 is mapped to 1
					// below, the cycle reads 1, 2, 1, 0.
					legFrame = ((int)((time - actionStartTime) * 60L / 10000L) + 1) % 4;
				}
				else {legFrame = 0;}
			}

			if (legFrame == 3) {legFrame = 1;}
			// Each leg frame has its own x offset, and facing left adds 8 more.
			if (legFrame == 0) {legOffset = -1;}
			if (legFrame == 1) {legOffset = 2;}
			if (legFrame == 2) {legOffset = 0;}

			// The sprite starts 8 pixels left of playerX, and y is the line of the feet.
			int x = toScreenX(playerX) - 8;
			int y = toScreenY(playerY);

			if (facing == 2) //Facing left
			{
				xAdjust = -xAdjust;
				legOffset += 8;
				// Crawling to the left replaces the mirrored offset with a fixed -13.
				if ((playerState & 0x6000) != 0) {xAdjust = -13;}
			}

			int playerHeight;
			// Standing poses are 32 pixels tall, or 33 on leg frame 1 for a bob. Ducking, crawling
			// and dying use the frame's own height so that the feet stay on playerY; for example
			// Yagami ducking uses yagamiFrames[1][3] = 21.
			if (basicState != 1 && basicState != 5 && basicState != 6)
			{
				playerHeight = 32;
				if (legFrame == 1) {playerHeight++;}
			}
			else {playerHeight = frameSet[basicState][3];}

			int rotateState;
			// While climbing (but not in ladder rest) the sprite flips every 10 pixels of playerY;
			// otherwise the rotate state carries the facing.
			if (basicState == 7 && (playerState & 0x400) == 0) //Climbing: mirror while moving
			{
				if (playerY / 10 % 2 == 0) {rotateState = 3;}
				else {rotateState = 1;}
			}
			else {rotateState = 1 | facing;}

			// The legs are drawn first, 17 pixels above the feet, using frames 2 to 4.
			if (legFrame != -1) {canvas.drawSprite(30, x + legOffset, y - 17, legFrame + 2, frameSet, rotateState);}
			canvas.drawSprite(30, x + xAdjust, y - playerHeight, basicState, frameSet, rotateState);

			// The arm overlay, frame 8, is drawn in ladder rest or for a ducking shot and is
			// shifted according to the facing.
			if ((playerState & 0x400) != 0 || duckShot != 0) //Arm overlay
			{
				if (duckShot != 0)
				{
					if (facing == 2) {xAdjust -= 3;}
					else {xAdjust += 6;}
				}
				else if (facing == 2) {xAdjust -= 11;}
				else {xAdjust += 5;}
				canvas.drawSprite(30, x + xAdjust, y + 7 - playerHeight, 8, frameSet, rotateState);
			}
		}

		//Enemies
		for (int i = 0; i < 100; i++)
		{
			Mover foe = enemies[i];
			if (foe.state != 0)
			{
				boolean onScreen = false;
				if (isOnScreen(foe)) {onScreen = true;}

				// Patrol bounds are applied here, while drawing: passing minX or maxX flips
				// velocityX and marks the foe to restart its motion from that bound once it has
				// been drawn. A walker therefore turns only on frames where drawWorld runs.
				if (foe.state == 1 || foe.state == 2)
				{
					boolean turned = false; //Turned around at a patrol bound
					if (foe.velocityX > 0)
					{
						if (foe.x > foe.maxX) {foe.startX = foe.maxX; foe.velocityX = -foe.velocityX; turned = true;}
					}
					else if (foe.x < foe.minX) {foe.startX = foe.minX; foe.velocityX = -foe.velocityX; turned = true;}

					if (onScreen)
					{
						if (foe.state == 1) //Small alien
						{
							// Two frames alternate at 3.75 frames per second. The +2 picks the
							// right-facing row of littleAlienFrames.
							int seq = (int)(time * 60L / 16000L % 2L);
							if (foe.velocityX > 0) {seq += 2;}
							canvas.drawSprite(foe.image, toScreenX(foe.x) - 8, toScreenY(foe.y) - 13, seq, littleAlienFrames, 1);
						}
						else //Large alien, drawn in parts
						{
							// blend advances by 300 per second and wraps every second. Its
							// hundreds give keyframe 0 to 2, and the remainder is the percentage
							// toward the next keyframe, which wraps from 2 back to 0. Example:
							// time 1500 gives 450 % 300 = 150, so keyframe 1 at 50 % toward
							// keyframe 2.
							int blend = (int)(time * 60L / 200L % 300L);
							int keyframe = blend / 100;
							blend = blend % 100;
							if (keyframe == 3) {keyframe = 1;}

							int next;
							if (keyframe < 2) {next = keyframe + 1;}
							else {next = 0;}

							int tx = toScreenX(foe.x);
							int multiplier;
							int row;
							// Moving right uses rows 4 to 7 and a 35-pixel shift, and multiplier
							// mirrors every horizontal part offset.
							if (foe.velocityX > 0)
							{
								multiplier = 1;
								row = 4;
								tx -= 35;
							}
							else
							{
								multiplier = -1;
								row = 0;
							}

							int ty = toScreenY(foe.y) - 38;

							// Each of the eight parts gets its own lerped height. Parts 0 and 1
							// use row 0 at offsets 0 and 40, parts 2 to 5 use row 2 spaced 9
							// pixels apart, part 6 uses row 1 and part 7 uses row 3.
							int partY = lerp(animKeyframes[keyframe][0], animKeyframes[next][0], blend);
							canvas.drawSprite(foe.image, tx, ty + partY, row + 0, largeAlienFrames, 1);

							int partX = 0 + multiplier * 40;
							partY = lerp(animKeyframes[keyframe][1], animKeyframes[next][1], blend);
							canvas.drawSprite(foe.image, tx + partX, ty + partY, row + 0, largeAlienFrames, 1);

							if (multiplier > 0) {partX -= 30;}
							else {partX += 45;}
							for (int k = 0; k < 4; k++)
							{
								partY = lerp(animKeyframes[keyframe][k + 2], animKeyframes[next][k + 2], blend);
								canvas.drawSprite(foe.image, tx + partX, ty + partY, row + 2, largeAlienFrames, 1);
								partX += multiplier * 9;
							}
							if (multiplier > 0) {partX -= 11;}
							else {partX += 4;}

							partY = lerp(animKeyframes[keyframe][6], animKeyframes[next][6], blend);
							canvas.drawSprite(foe.image, tx + partX, ty + partY, row + 1, largeAlienFrames, 1);

							int legX = partX - multiplier * 30;
							partY = lerp(animKeyframes[keyframe][7], animKeyframes[next][7], blend);
							canvas.drawSprite(foe.image, tx + legX, ty + partY, row + 3, largeAlienFrames, 1);
						}
					}
					// Resetting x, y and startTime restarts the foe's motion from the bound with
					// the flipped velocity.
					if (turned)
					{foe.x = foe.startX; foe.y = foe.startY; foe.startTime = time;}
				}

				// A drop falls until anchorY, the floor found in spawnEnemy, shows its landed
				// frame once and then restarts from startY, so drops keep falling in a loop.
				if (foe.state == 4096) //Falling drop
				{
					boolean landed = false;
					if (foe.y > foe.anchorY)
					{landed = true; foe.y = foe.anchorY;}

					if (onScreen)
					{
						int frame;
						if (landed) {frame = 1;}
						else {frame = 0;}
						canvas.drawSprite(foe.image, toScreenX(foe.x) - 4, toScreenY(foe.y) - 12, frame, dropFrames, 1);
					}

					if (landed)
					{foe.y = foe.startY; foe.startTime = time;}
				}

				if (foe.state == 4 && onScreen)
				{
					// After its defeat the heart blinks, drawn in every other 500 ms period, until
					// the level ends.
					if (!finalHeartDefeated || (canvas.getGameTime() - foe.startTime) / 500L % 2L != 0L)
					{
						// On level 7 four trail copies are drawn behind the heart, oldest first.
						// Index 0 uses image + 4, the copy built with the smallest fade factor in
						// playLevel, and index 3 uses image + 1.
						for (int k = 0; k < 4 && level == 7; k++) //Trail
						{
							drawSpriteAt(foe.image + 4 - k, toScreenX(trailX[k]) - 17, toScreenY(trailY[k]));
						}
						drawSpriteAt(foe.image, toScreenX(foe.x) - 17, toScreenY(foe.y));
					}
				}

				if (foe.state == 256 && onScreen)
				{
					if (!motherDefeated || (canvas.getGameTime() - foe.startTime) / 500L % 2L != 0L)
					{
						int sprite = foe.image;
						int ox = toScreenX(foe.x) - 42;
						int oy = toScreenY(foe.y);
						canvas.resetClip();
						// The mother is drawn twice through clips: the top 113 rows stay fixed,
						// and the next 71 rows are shifted down by cosine * 8 / 100 + 8, which is
						// 0 to 16 pixels for cosines from -100 to 100.
						canvas.graphics.setClip(0, oy, canvas.width, 113);
						canvas.drawImageClipped(sprite, ox, oy, 1);

						//Lower half bobs separately
						int lowerY = oy + ((canvas.cosine((int)(time / 10L % 360L)) << 3) / 100 + 8);
						canvas.graphics.setClip(0, lowerY + 113, canvas.width, 71);
						canvas.drawImageClipped(sprite, ox, lowerY, 1);
					}
				}

				if ((foe.state & 0xc0) != 0 && onScreen) //Side hands
				{
					int x = toScreenX(foe.x) - 46;
					int y = toScreenY(foe.y);
					int frame;
					if (foe.state == 64) {frame = 0;}
					else {frame = 1;}
					// State 64 is the left hand, drawn with frame 0; state 128 is the right hand,
					// drawn with frame 1.
					canvas.drawSpriteFrame(foe.image, x, y, frame, 92, 1);
				}
			} //End if foe active
		} //Next i

		//Items
		for (int i = 0; i < 100; i++)
		{
			Mover foe = enemies[i];
			// Pickups are drawn in a second pass after all enemies so they appear on top.
			if (foe.state != 0 && isOnScreen(foe) && (foe.state == 8192 || foe.state == 16384))
			{
				int ox = toScreenX(foe.x);
				int oy = toScreenY(foe.y);
				canvas.resetClip();
				canvas.drawImageClipped(foe.image, ox, oy, 1);
			}
		} //Next i

		//Bullets
		if ((foreground & 1) == 0)
		{
			for (int i = 0; i < 8; i++)
			{
				Mover bullet = bullets[i];
				if (bullet.state != 0)
				{
					int x = toScreenX(bullet.x);
					int y = toScreenY(bullet.y);

					if (bullet.state == 2048)
					{
						// Rogers' shot grows with its distance from the start point, one frame per
						// 16 pixels, capped at the last of four frames. Example: 40 pixels gives
						// frame 2. playLevel removes the shot beyond 64 pixels.
						int sequence = GameCanvas.abs(bullet.startX - bullet.x) / 16;
						if (sequence >= projectileFrames.length) {sequence = projectileFrames.length - 1;}
						canvas.drawSprite(bullet.image, x, y, sequence, projectileFrames, 1);
					}
					else if (bullet.state == 1024)
					{
						canvas.drawSprite(bullet.image, x, y, 0, impactFrames, 1);
					}
					else //Impact
					{
						// A spent bullet (512) plays impact frames 1 to 4 over its first 16 pixels
						// and is no longer drawn after that, although it stays active.
						int sequence = GameCanvas.abs(bullet.startX - bullet.x) / 4 + 1;
						if (sequence < impactFrames.length)
						{canvas.drawSprite(bullet.image, x, y, sequence, impactFrames, 1);}
					}
				}
			} //Next i
		}

		canvas.resetClip();

		if ((playerState & 0x1000) != 0) //Dying
		{
			// Line spacing falls from 7 to 0 over the three seconds before the game-over sequence.
			drawRedLines(7 - (int)(time - actionStartTime) * 7 / 3000, 100, 0, 0, false);
		}

		//Heads up display
		if (redrawHud || hudDirty)
		{
			// redrawHud repaints the portrait and panel images; hudDirty only redraws the numbers
			// and bars on top of them.
			boolean fullRedraw = redrawHud;
			int y = canvas.height - 32;
			if (fullRedraw)
			{
				int hudWidth = canvas.images[15].getWidth() + canvas.images[17].getWidth();
				// The strip is filled with black when the two images do not cover the full width.
				if (hudWidth < canvas.width)
				{canvas.fillRectGray(0, y, canvas.width, 32, 0);}

				canvas.drawImageClipped(17, 0, y, 0);
			}

			int hudX;
			// The panel is 128 pixels wide: right-aligned on screens 176 or more wide, centred
			// otherwise. Example: width 128 gives 64 - 64 = 0.
			if (canvas.width >= 176) {hudX = canvas.width - 128;}
			else {hudX = canvas.centerX - 64;}

			if (fullRedraw)
			{
				canvas.drawImageClipped(15, hudX, y, 0);
				canvas.resetClip();
			}

			canvas.setGray(198);
			// itemCount and totalItems are drawn as single digits, so they must stay from 0 to
			// 9.
			canvas.drawSprite(55, hudX + 22, y + 21, itemCount, digitFrames, 0);
			canvas.drawSprite(55, hudX + 30, y + 21, totalItems, digitFrames, 0);

			// Three digits each, so a value above 999 would show only its last three digits.
			drawDigits(hudX + 64, y + 21, timeLeft, 3);
			canvas.resetClip();
			drawDigits(hudX + 105, y + 21, ammo, 3);

			//Cover the missing part of the health bar
			canvas.graphics.setColor(238, 187, 187);
			// The panel image shows a full 54-pixel bar, and the part beyond current health is
			// painted over. Example: health 3 of 6 fills 27 pixels and covers the other 27.
			int filled = health * 54 / maxHealth;
			canvas.resetClip();
			canvas.graphics.fillRect(hudX + 5 + filled, y + 8, 54 - filled, 5);

			//Radar bars
			int bars = nearestEnemyDist / 40;
			// Five bars, where bar i is green when nearestEnemyDist / 40 is greater than 5 - i, so
			// nearer objects turn more bars red. Example: a distance of 150 gives 3, so only bars
			// 3 and 4 are green; 240 or more makes all of them green.
			for (int i = 0; i < 5; i++)
			{
				if (bars > 5 - i) {canvas.graphics.setColor(0, 255, 0);}
				else {canvas.graphics.setColor(255, 0, 0);}

				canvas.graphics.fillRect(hudX + 87 + i * 7, y + 8, 2, 3);
			}
			redrawHud = false;
			hudDirty = false;
		}

		// The darkened corners follow the current view clip.
		drawLightMask(canvas.clipLeft, canvas.clipTop, canvas.clipRight + 1, canvas.clipBottom + 1);
	} //End drawWorld

	/**
	 * Draws the message box from pendingText, textX and textY. While textElapsed is below
	 * textDuration the two halves of the box image open outward from textX, and the text is
	 * clipped to the opened width. Example: a half width of 60 at 150 of 300 ms gives a 30-pixel
	 * half.
	 */
	final void drawTitleText()
	{
		canvas.graphics.setFont(canvas.font);
		int imageHalfWidth = canvas.images[5].getWidth() / 2;

		if (textElapsed < textDuration) //Still opening
		{
			int barWidth = imageHalfWidth * textElapsed / textDuration;
			if (barWidth > imageHalfWidth) {barWidth = imageHalfWidth;}

			canvas.graphics.setClip(textX - barWidth, 0, barWidth, canvas.height + 1);
			canvas.drawImageClipped(5, textX - barWidth, textY, 0);

			canvas.graphics.setClip(textX, 0, barWidth, canvas.height + 1);
			canvas.drawImageClipped(5, textX - (imageHalfWidth << 1) + barWidth, textY, 0);
			canvas.graphics.setClip(textX - barWidth, 0, barWidth << 1, canvas.height + 1);
			canvas.setGray(0);
			canvas.drawCenteredText(textX, textY + 6, pendingText);
			canvas.resetClip();
		}
		else
		{
			canvas.drawImageClipped(5, textX - imageHalfWidth, textY, 0);
			canvas.setGray(0);
			canvas.drawCenteredText(textX, textY + 6, pendingText);
		}
	} //End drawTitleText

	//Shows a message box; returns true if skipped by the player
	private boolean showTimedText(String message, int x, int y, int timeLimit, boolean unskippable) throws AdException
	{
		// Runs for timeLimit plus the 300 ms opening, rendering a frame each pass. When the box is
		// skippable, fire or cancel ends it early, but only once the box has fully opened.
		// Example: showText with 1500 lasts 1800 ms.
		boolean skipped = false;

		pendingText = message;
		textX = x;
		// textY is the top of the box, so half the height of the box image is taken off the given
		// centre.
		textY = y - canvas.images[5].getHeight() / 2;
		long startTime = canvas.getGameTime();

		do
		{
			textElapsed = (int)(canvas.getGameTime() - startTime);

			// Drawing is skipped when there are no graphics, but the frame is still rendered and
			// the timer keeps running.
			if (canvas.graphics != null) {drawTitleText();}

			renderFrame();

			if (!unskippable && textElapsed > textDuration)
			{
				if (checkAction(5, true)) {skipped = true;}
				if (checkAction(6, true)) {skipped = true;}
			}
		} while (!skipped && textElapsed < timeLimit + textDuration);

		// Cleared so that the next message starts empty.
		pendingText = "";
		return skipped;
	} //End showTimedText

	/**
	 * Centred and unskippable, so it always waits the full time plus the opening.
	 */
	private boolean showText(String message, int timeLimit) throws AdException
	{
		return showTimedText(message, canvas.centerX, canvas.centerY, timeLimit, true);
	} //End showText

	/**
	 * Converts elapsed milliseconds into pixels at rate pixels per second. Example: 500 ms at 60
	 * gives 30. The long is cast to int before the multiplication.
	 */
	private static int scaleTime(long time, int rate)
	{
		return (int)time * rate / 1000;
	} //End scaleTime

	/**
	 * Tiles that can be stood on: isGroundBlocked and snapToTile test for them under the feet, and
	 * isFree needs one as the floor of an enemy's patrol. The set depends on altTheme.
	 */
	private static boolean isSolidTile(int tileIndex)
	{
		if (altTheme)
		{
			return (tileIndex == 1 || tileIndex == 3 || tileIndex == 4
					|| tileIndex == 15 || tileIndex == 16 || tileIndex == 17 || tileIndex == 18);
		}
		return (tileIndex == 1 || tileIndex == 3 || tileIndex == 4 || tileIndex == 5
				|| tileIndex == 12 || tileIndex == 14 || tileIndex == 18 || tileIndex == 19 || tileIndex == 23);
	} //End isSolidTile

	/**
	 * Tiles that block sideways movement: isBlocked tests for them at foot and head height, isFree
	 * stops patrols at them, and the map screen paints them. The set depends on altTheme.
	 */
	private static boolean isPlatformTile(int tileIndex)
	{
		if (altTheme)
		{
			return (tileIndex == 3 || tileIndex == 4 || tileIndex == 13
					|| tileIndex == 15 || tileIndex == 16 || tileIndex == 17 || tileIndex == 18);
		}
		return (tileIndex == 3 || tileIndex == 4 || tileIndex == 5
				|| tileIndex == 12 || tileIndex == 14 || tileIndex == 23);
	} //End isPlatformTile

	//Climbable tiles
	private static boolean isLadderTile(int tileIndex)
	{return (tileIndex == 1 || tileIndex == 2);}

	/**
	 * d is a percentage from 0 to 100. Example: lerp(10, 20, 30) = (700 + 600) / 100 = 13, and
	 * integer division drops any remainder.
	 */
	private static int lerp(int a, int b, int d)
	{
		return ((a * (100 - d) + b * d) / 100);
	} //End interpolation

	/**
	 * distance is the total travelled since anchorX, not a step for this frame. The loop probes
	 * points every 16 pixels, starting at the leading edge of the target (6 pixels ahead, or 14
	 * when crawling) and working back while distance - i stays positive. A blocked head only flags
	 * a crawl, while blocked feet stop the move.
	 */
	private void movePlayer(int distance, long time)
	{
		int touched = 0;
		int headOnly = 0;
		int leftRight;
		if (facing == 2) {leftRight = -1;}
		else {leftRight = 1;}
		int pixelLead;
		if ((playerState & 0x2000) != 0) {pixelLead = 14;}
		else {pixelLead = 6;}
		int i = 0;
		boolean blockHit = false;
		boolean ignoreHead = false;
		do
		{
			// Once a head hit is seen, ignoreHead stays true, so later probes test only the feet.
			int probeX = anchorX + leftRight * (pixelLead + distance - i);
			if (isBlocked(probeX, playerY, ignoreHead))
			{
				ignoreHead = true;
				if (!isBlocked(probeX, playerY, true)) {headOnly = 1;} //Only head blocked
				else {blockHit = true;}
				touched = 1;
			}
			i += 16;
		} while (distance - i > 0 && !blockHit);

		playerX = anchorX + leftRight * distance;

		// Steps from prevX, prevY toward the target in 100 percentage steps and stops at the first
		// step whose leading point is blocked; the k-- is undone by the loop's k++, so k ends on
		// that step. If no step is blocked, k ends at 100, the full target.
		if (blockHit) //Move back to the last free position
		{
			int movement = leftRight * pixelLead;
			boolean boundaryHit = false;
			int k;
			for (k = 0; k < 100 && !boundaryHit; k++)
			{
				if (isBlocked(lerp(prevX, playerX, k) + movement, lerp(prevY, playerY, k), ignoreHead))
				{
					k--;
					boundaryHit = true;
				}
			}

			int x = lerp(prevX, playerX, k);
			int y = lerp(prevY, playerY, k);

			playerX = x;
			playerY = y;
		}

		// Only a walk turns into a crawl when the head is blocked. The anchor moves to the current
		// x so the crawl distance counts from here.
		if (headOnly != 0 && (playerState & 0x10) != 0) //Start crawling
		{
			playerState = 8192;
			actionStartTime = time;
			anchorX = playerX;
		}

		// A full block ends the motion: a crawl becomes crawl rest (16384) and a walk becomes
		// standing (0).
		if (touched != 0 && headOnly == 0)
		{
			if ((playerState & 0x2000) != 0) {playerState = 16384;}
			if ((playerState & 0x10) != 0) {playerState = 0;}
		}

		// A crawling player stands up and walks again when feet and head are clear at x and at 8
		// pixels on either side.
		if ((playerState & 0x2000) != 0 //Stand up when there is room
			&& !isBlocked(playerX - (leftRight << 3), playerY, false)
			&& !isBlocked(playerX, playerY, false)
			&& !isBlocked(playerX + (leftRight << 3), playerY, false))
		{
			playerState = 16;
			actionStartTime = time;
			anchorX = playerX;
		}
	} //End movePlayer

	/**
	 * Looks for ground at the feet, then one tile above after climbing up (256) or one tile below
	 * otherwise, with later hits winning, and snaps the feet to the top edge of that tile.
	 * Example: playerY 100 becomes 100 / 16 << 4 = 96. If no ground is found, the player keeps the
	 * current state.
	 */
	private void snapToTile(int direction)
	{
		int at = -1;
		if (isGroundBlocked(playerX, playerY, 0)) {at = playerY;}

		if (direction == 256) //Travelled up
		{
			int above = playerY - 16 - 1;
			if (isGroundBlocked(playerX, above, 0)) {at = above;}
		}
		else
		{
			int below = playerY + 16;
			if (isGroundBlocked(playerX, below, 0)) {at = below;}
		}

		if (at >= 0)
		{
			playerY = at / 16 << 4;
			playerState = 0;
			canvas.clearInput();
		}
	} //End snapToTile

	/**
	 * True when there is a standable tile at the point and no blocking tile 16 pixels above it,
	 * and with twoAbove also none 32 pixels above. clampEnemy uses it to walk along a row.
	 */
	private boolean isFree(int pixelX, int pixelY, boolean twoAbove)
	{
		boolean free = true;
		if (!isSolidTile(map.getTile(pixelX, pixelY, 0))) {free = false;}
		if (isPlatformTile(map.getTile(pixelX, pixelY - 16, 0))) {free = false;}
		if (twoAbove && isPlatformTile(map.getTile(pixelX, pixelY - 32, 0))) {free = false;}
		return free;
	} //End isFree

	//Sets the patrol bounds of a walking enemy
	private void clampEnemy(Mover foe, boolean unused)
	{
		// Scans right one tile at a time while the floor continues and is not walled. x1 ends 16
		// pixels past the first failing tile, so maxX is that tile's x minus clipW. Large aliens
		// get 8 more pixels, or a fixed 272 on level 6.
		int x1 = foe.x + 16;
		boolean free = true;
		while (x1 < map.mapWidth << 4 && free)
		{
			free = isFree(x1, foe.y, false);
			x1 += 16;
		}

		if (foe.state == 2)
		{if (level == 6) {x1 = 272;} else {x1 += 8;}}
		foe.maxX = x1 - 16 - foe.clipW;

		// The same scan to the left, where x2 ends 16 pixels left of the failing tile. Example: a
		// failing tile at 48 with clipX -8 gives 32 + 32 + 8 = 72.
		int x2 = foe.x - 16;
		free = true;
		while (x2 >= 0 && free)
		{
			free = isFree(x2, foe.y, false);
			x2 -= 16;
		}

		if (foe.state == 2)
		{if (level == 6) {x2 = -16;} else {x2 -= 8;}}
		foe.minX = x2 + 32 - foe.clipX;
	} //End clampEnemy

	/**
	 * Fills the first free slot with one object and returns; when all 100 slots are busy nothing
	 * is spawned. Each kind sets its own clip box relative to the spawn point.
	 */
	private void spawnEnemy(int kind, int tileX, int tileY)
	{
		for (int i = 0; i < 100; i++)
		{
			Mover foe = enemies[i];
			if (foe.state == 0) //Free slot
			{
				if (kind == 1) //Small alien
				{
					foe.setClip(-8, -18, 8, 0);
					// Walkers stand on the tile below the marker (tileY + 16) and get patrol
					// bounds from clampEnemy. The values that grow with stage are stage + 3 here
					// and 30 + stage * 10 for the large alien.
					foe.setState(kind, tileX, tileY + 16, -20, 0, 42, stage + 3, 1, canvas.getGameTime());
					clampEnemy(foe, false);
				}

				if (kind == 2) //Large alien
				{
					foe.setClip(-35, -38, 35, 0);
					foe.setState(kind, tileX, tileY + 16, -30, 0, 41, 30 + stage * 10, 1, canvas.getGameTime());
					clampEnemy(foe, false);
				}

				if (kind == 4) //Heart
				{
					int health;
					// The level 7 heart gets 200; on level 6 the value is 30 * (stage + 1).
					if (level == 7) {health = 200;}
					else {health = 30 * (stage + 1);}
					foe.setState(kind, tileX, tileY, 0, 0, 43, health, 3, canvas.getGameTime());
					foe.setClip(-17, 0, 17, 41);

					// All trail positions start at the spawn point, so the trail copies begin
					// stacked on the heart.
					for (int k = 0; k < 4; k++)
					{
						trailX[k] = foe.x;
						trailY[k] = foe.y;
					}
				}

				if (kind == 256) //Mother
				{
					foe.setState(kind, tileX, tileY, 0, 0, 35, 0, 3, canvas.getGameTime());
					foe.setClip(-42, 0, 42, 190);
				}

				if ((kind & 0xc0) != 0) //Side hands
				{
					// Hands ignore tileX and sit 46 pixels in from the left or right map edge;
					// updateEnemies moves them again on every frame.
					if (kind == 64) {foe.setState(kind, 46, tileY, 0, 0, 40, 0, 2, canvas.getGameTime());}
					if (kind == 128) {foe.setState(kind, 16 * map.mapWidth - 46, tileY, 0, 0, 40, 0, 2, canvas.getGameTime());}
					foe.setClip(-46, 0, 46, 70);
				}

				if (kind == 4096) //Drop
				{
					foe.setState(kind, tileX, tileY, 0, 20, 49, 0, 1, canvas.getGameTime());
					foe.setClip(-2, 3, 2, 6);

					//Find the floor below
					int y = foe.y + 16; boolean found = false;
					// Searches down from one tile below for the first platform or solid tile. y is
					// one tile past it when the loop ends, so anchorY is that tile's y; without a
					// floor, anchorY ends near the bottom of the map.
					while (y < map.mapHeight << 4 && !found)
					{
						int type = map.getTile(foe.x, y, 0);
						if (isPlatformTile(type) || isSolidTile(type)) {found = true;}
						y += 16;
					}

					foe.anchorY = y - 16;
				}

				// The two pickup kinds placed by spawnObjects, with 48x16 and 16x16 boxes.
				if (kind == 8192)
				{
					foe.setState(kind, tileX, tileY, 0, 0, 33, 0, 1, canvas.getGameTime());
					foe.setClip(0, 0, 48, 16);
				}

				if (kind == 16384)
				{
					foe.setState(kind, tileX, tileY, 0, 0, 34, 0, 1, canvas.getGameTime());
					foe.setClip(0, 0, 16, 16);
				}

				return;
			}
		} //Next i
	} //End spawnEnemy

	/**
	 * Continues the running action when both mode and facing match; otherwise it starts a new one,
	 * saving the anchor and the start time. Climbing passes the current facing, so only a change
	 * of mode restarts a climb.
	 */
	private void applyAction(int mode, int direction, long time)
	{
		if ((playerState & mode) != 0 && facing == direction) //Continue current action
		{
			if ((mode & 0x300) != 0) //Climbing
			{
				// Climbing covers 30 pixels per second from anchorY. Going up probes 17 pixels
				// above and going down 1 pixel below, checking for ladder tiles every 16 pixels
				// back from the target.
				int climbed = scaleTime(time - actionStartTime, 30);

				boolean blockHit = false;
				int leftRight;
				int lead;
				if (playerState == 256) {leftRight = -1; lead = 17;}
				else {leftRight = 1; lead = 1;}

				int i = 0;
				do
				{
					int probeY = anchorY + leftRight * (lead + climbed - i);
					if (!isLadderAt(playerX, probeY)) {blockHit = true;}
					i += 16;
				} while (climbed - i > 0 && !blockHit);

				// x is snapped to the middle of its tile column. Example: 37 becomes 32 + 8 = 40.
				playerX = (playerX / 16 << 4) + 8;
				playerY = anchorY + leftRight * climbed;

				// When the ladder ends, the player steps from prev toward the target and stops on
				// the first step whose probe point is on a ladder tile; snapToTile then tries to
				// put the feet on ground.
				if (blockHit)
				{
					int moveDifference = leftRight * lead;
					boolean boundaryHit = false;
					int k;
					for (k = 0; k < 100 && !boundaryHit; k++)
					{
						if (isLadderAt(lerp(prevX, playerX, k), lerp(prevY, playerY, k) + moveDifference))
						{
							k--;
							boundaryHit = true;
						}
					}

					int x = lerp(prevX, playerX, k);
					int y = lerp(prevY, playerY, k);

					playerX = x; playerY = y;

					snapToTile(playerState & 0x300);
				}
			}
			else //Walking or crawling
			{
				int timeUnit;
				// Crawling covers 30 pixels per second and walking covers 60.
				if ((mode & 0x2000) != 0) {timeUnit = 30;}
				else {timeUnit = 60;}

				movePlayer(scaleTime(time - actionStartTime, timeUnit), time);
			}
		}
		else //Start new action
		{
			facing = direction;
			playerState = mode;
			actionStartTime = time;
			if ((mode & 0x300) == 0) {anchorX = playerX;}
			else {anchorY = playerY;}
		}

		// Any walk, crawl or climb clears the idle count.
		idleTicks = 0L;
	} //End applyAction

	////// Read input and update player position
	private void updatePlayer()
	{
		// Reads input without consuming it, then handles shooting, falling, the rest pose and
		// enemy contact, in that order; prevX and prevY are saved last for the next frame.
		long time = canvas.getGameTime();
		// Length of the shot pose: 200 ms for Yagami, cut to 100 ms for Rogers further down.
		int shotTime = 200;
		boolean keyPressed = false;

		// Fire is not consumed here (consume false), so holding it is seen every frame, but the
		// shooting bit blocks a second start.
		if (checkAction(5, false) && (playerState & 0x80) == 0) //Fire
		{
			pressTime = time;
			// Fire during a fall keeps the fall. Otherwise it restarts the action clock, turns a
			// crawl into crawl rest and a climb into ladder rest, and stops any walk.
			if ((playerState & 0x800) == 0)
			{
				actionStartTime = time;
				if ((playerState & 0x6000) != 0) {playerState = 16384;}
				else if ((playerState & 0x700) != 0) {playerState = 1024;}
				else {playerState &= ~0x10;}
			}

			playerState |= 0x80;
			shotPending = true;
			keyPressed = true;
		}

		// Direction keys do nothing while shooting. While ducking or on a ladder they only turn
		// the player; otherwise they walk, or crawl if the player is already crawling.
		if (checkAction(1, false) && (playerState & 0x80) == 0) //Left
		{
			if ((playerState & 0x800) == 0)
			{
				if ((playerState & 0x740) != 0) {facing = 2;}
				else
				{
					int mode;
					if ((playerState & 0x6000) != 0) {mode = 8192;}
					else {mode = 16;}
					applyAction(mode, 2, time);
				}
			}
			keyPressed = true;
		}

		if (checkAction(2, false) && (playerState & 0x80) == 0) //Right
		{
			if ((playerState & 0x800) == 0)
			{
				if ((playerState & 0x740) != 0) {facing = 0;}
				else
				{
					int mode;
					if ((playerState & 0x6000) != 0) {mode = 8192;}
					else {mode = 16;}
					applyAction(mode, 0, time);
				}
			}
			keyPressed = true;
		}

		if (checkAction(3, false)) //Up
		{
			// Up climbs when the player is on a ladder or standing and a ladder is at or beside
			// the feet. On a ladder with no ladder left above, it snaps the player to ground.
			if ((playerState & 0x700) != 0 || playerState == 0)
			{
				if (tryClimb(playerY))
				{
					applyAction(256, facing, time);
				}
				else if (playerState != 0) {snapToTile(256);}
			}

			// Up from ducking stands the player up. From crawl rest it raises the player into a
			// duck only when nothing blocks at the player's spot, so a second press is needed to
			// stand fully.
			if (playerState == 64)
			{playerState = 0; canvas.clearInput();}
			if (playerState == 16384 && !isBlocked(playerX, playerY, false))
			{playerState = 64;}
			// Up counts as input except while walking or crawling.
			if ((playerState & 0x6010) == 0) {keyPressed = true;}
		}

		if (checkAction(4, false)) //Down
		{
			// Down climbs from a ladder, standing or crawling state when a ladder lies just below
			// the feet. If the state did not change and the player is not climbing, crawling or
			// falling, the player ducks.
			int stateStart = playerState;
			if ((playerState & 0x700) != 0 || playerState == 0 || (playerState & 0x6000) != 0)
			{
				if (tryClimb(playerY + 1))
				{
					applyAction(512, facing, time);
				}
				else if (playerState != 0 && (playerState & 0x6000) == 0)
				{snapToTile(512);}
			}

			//Duck if nothing else happened
			if (stateStart == playerState && (playerState & 0x6f00) == 0)
			{playerState = 64;}

			keyPressed = true;
		}

		idleTicks += 1L;

		if (!playingAsYagami) {shotTime = 100;}
		if ((playerState & 0x80) != 0) //Shooting
		{
			// hold is the time since the fire press.
			long hold = time - pressTime;
			// The shot leaves halfway through the fire pose: 100 ms for Yagami and 50 ms
			// otherwise. shotPending allows one shot per press.
			if (hold > shotTime / 2 && shotPending)
			{
				if (ammo > 0)
				{
					// Two tries: first look for a free bullet slot; if there is none, turn spent
					// bullets (512) into free slots and look once more. Ammo is spent only when a
					// slot is found.
					fire:
					for (int a = 0; a < 2; a++)
					{
						for (int i = 0; i < 8; i++)
						{
							Mover bullet = bullets[i];
							if (bullet.state == 0)
							{
								int dir = 1;
								if (facing == 2) {dir = -1;}

								// Bullets leave 8 pixels ahead of the player at 25 pixels above
								// the feet (28 for Yagami), 17 when ducking and 10 when crawling.
								int height = 25;
								if (playingAsYagami) {height += 3;}
								if ((playerState & 0x40) != 0) {height = 17;}
								if ((playerState & 0x6000) != 0) {height = 10;}

								int x = playerX + dir * 8;
								int y = playerY - height;

								// Yagami's bullet gets state 1024 with dir * 200; Rogers' gets
								// state 2048 with a quarter of that.
								if (playingAsYagami) {bullet.setState(1024, x, y + 2, dir * 200, 0, 31, 0, 3, time);}
								else {bullet.setState(2048, x, y, dir * 200 / 4, 0, 31, 0, 2, time);}

								if (!unlimitedAmmo) {ammo--;}

								hudDirty = true;
								break fire;
							}
						} //Next i

						//No free slot: remove spent bullets and retry
						for (int i = 0; i < 8; i++)
						{
							Mover bullet = bullets[i];
							if (bullet.state == 512)
							{bullet.state = 0;}
						}
					}
				}

				shotPending = false;
			}

			// The shooting bit clears after the full pose, so movement input stays blocked until
			// then.
			if (hold > shotTime)
			{playerState &= ~0x80;}

			keyPressed = true;
		}

		//Start falling
		if (!isGroundBlocked(playerX, playerY, 16) && (playerState & 0xf00) == 0)
		{
			// With no ground under the 16-pixel footprint and no climb or fall running, a fall
			// starts and the crawling bits are dropped. actionStartTime is set 800 ms back, so dt
			// starts at 800 and the fall begins on the straight drop rather than the arc.
			playerState = (playerState | 0x800) & ~0x6000;
			anchorX = playerX; anchorY = playerY;
			actionStartTime = time - 800L;
			keyPressed = true;
		}

		if ((playerState & 0x800) != 0) //Falling
		{
			long dt = time - actionStartTime;
			// Falling arc: for dt under 800 ms the cosine runs from 270 to 450 degrees, so y rises
			// from 0 to +64 and back to 0 in pixel units (the table is scaled to 100). After that
			// the player drops linearly, 64 pixels per 200 ms of extra time. Example: dt 1000
			// gives (800-1000)*64/200 = -64.
			int y = dt < 800L ? (canvas.cosine((int)((dt * 180L / 800L + 270L) % 360L)) << 6) / 100
					: ((int)(800L - dt) << 6) / 200;
			playerY = anchorY - y;

			if ((playerState & 0x10) != 0 && dt < 800L)
			{
				movePlayer(scaleTime(dt - 800, 60), time);
			}

			int radius;
			// Distance down to the nearest ground below the start of the fall, found in 16-pixel
			// steps from anchorY.
			for (radius = 0; !isGroundBlocked(playerX, anchorY + radius, 16); radius += 16) {}

			// The player lands when the fall distance -y reaches that ground, and the feet are put
			// on it. Example: with ground 48 pixels below, dt 950 gives y = -150 * 64 / 200 = -48,
			// so the player lands at anchorY + 48. keyPressed false then lets the rest-pose code
			// clear the falling bit.
			if (-y >= radius) //Landed
			{
				playerY = anchorY + (radius / 16 << 4);
				keyPressed = false;
			}
			else {keyPressed = true;}
		}

		// With no input the state drops to a rest pose: crawl rest, ladder rest, a duck if the
		// player was ducking, otherwise 0.
		if (!keyPressed) //Back to rest pose
		{
			if ((playerState & 0x6000) != 0)
			{
				playerState = 16384;
			}
			else if ((playerState & 0x700) != 0)
			{
				playerState = 1024;
			}
			else {playerState &= 0x40;}
			actionStartTime = 0L;
		}

		//Collision detection
		int pathLeft = 0, pathTop = 0, pathRight = 0, pathBottom = 0;
		boolean pathUnset = true;
		// Collision is skipped while invincible.
		if (!hitCooldown)
		{
			int halfWidth;
			if ((playerState & 0x6000) != 0) {halfWidth = 16;}
			else {halfWidth = 8;}

			for (int i = 0; i < 100; i++)
			{
				Mover foe = enemies[i];
				if (foe.state != 0 && foe.state != 8192 && foe.state != 16384 && isOnScreen(foe))
				{
					// The box spans the previous and current positions, so a fast move cannot pass
					// through a foe between frames. It is built only once, on the first foe
					// checked.
					if (pathUnset) //Bounds of the movement since last frame
					{
						if (prevX < playerX) {pathLeft = prevX; pathRight = playerX;}
						else {pathRight = prevX; pathLeft = playerX;}
						if (prevY < playerY) {pathTop = prevY; pathBottom = playerY;}
						else {pathBottom = prevY; pathTop = playerY;}
						pathUnset = false;
					}

					int scaleNum;
					int scaleDen;
					if ((foe.state & 0xc0) != 0)
					{
						scaleNum = 2;
						scaleDen = 3;
					}
					else
					{
						scaleNum = 1;
						scaleDen = 2;
					}

					// The foe's clip rectangle is scaled by scaleNum/scaleDen: 1/2 for normal foes
					// and 2/3 for side hands. This gives a smaller hit box than the drawn one.
					int hitLeft = pathLeft - foe.clipW * scaleNum / scaleDen - halfWidth - 1;
					int hitRight = pathRight - foe.clipX * scaleNum / scaleDen + halfWidth + 1;

					int hitTop;
					if ((playerState & 0x40) != 0) //Ducking
					{
						hitTop = pathTop - foe.clipH * scaleNum / scaleDen - 11;
					}
					else if ((playerState & 0x6000) != 0) //Crawling
					{
						hitTop = pathTop - foe.clipH * scaleNum / scaleDen - 8;
					}
					else
					{
						hitTop = pathTop - foe.clipH * scaleNum / scaleDen - 25;
					}

					int hitBottom = pathBottom - foe.clipY * scaleNum / scaleDen;

					// The foe's position must lie inside the player's swept box grown by the
					// shrunken foe box, by half the player width (16 when crawling) and by the
					// player's height above the top: 11 pixels ducking, 8 crawling, 25 otherwise.
					if (foe.x < hitRight && foe.x > hitLeft && foe.y < hitBottom && foe.y > hitTop) //Impact
					{
						// Drops, the mother and the hands (bits 0x11c0) are not pushed; other foes
						// move 4 pixels away from the player. Only one hit is taken per frame, and
						// the cooldown then blocks further hits for two seconds.
						if ((foe.state & 0x11c0) == 0) {knockBack(foe, GameCanvas.sign(foe.x - playerX), time);}
						hitCooldown = true;
						health -= foe.damage;
						hudDirty = true;
						lastHitTime = time;
						break;
					}
				}
			} //Next i
		}

		// Saved after everything else so the next frame sweeps from here.
		prevX = playerX; prevY = playerY;
	} //End updatePlayer

	/**
	 * Spins until the time has passed, with no drawing and no input.
	 */
	private void waitMillis(long milliseconds)
	{
		long start = canvas.getGameTime();
		while (canvas.getGameTime() - start < milliseconds) {}
	} //End waitMillis

	//Camera limit that rises over time on level 6
	private int getRisingLimit()
	{
		// Starts at row 79, the start row of level 6, and rises one pixel every 150 ms. Example:
		// after 30 s it is 1264 - 200 = 1064.
		int row = 79;
		return (row << 4) - (int)((canvas.getGameTime() - timerStart) / 150L);
	} //End getRisingLimit

	private void updateCamera()
	{
		int viewWidth = canvas.clipRight - canvas.clipLeft;
		int viewHeight = canvas.clipBottom - canvas.clipTop;
		// The target puts the player in the centre of the view, 17 pixels higher, shifted a sixth
		// of the width toward the facing. Level 7 raises the view by another fifth of its height,
		// and ducking or crawling lowers it back by 17.
		int targetX = playerX - viewWidth / 2;
		int targetY = playerY - viewHeight / 2 - 17;
		if (level == 7) {targetY -= viewHeight / 5;}
		if (facing == 0) {targetX += viewWidth / 6;} //Look ahead
		if (facing == 2) {targetX -= viewWidth / 6;}
		if ((playerState & 0x6040) != 0) {targetY += 17;}

		// Moves one sixth of the way to the target per call. Example: camera 0 and target 120 give
		// 20, then 36.
		cameraX = (cameraX * 5 + targetX) / 6;
		cameraY = (cameraY * 5 + targetY) / 6;

		// On level 6 the camera cannot go below the rising limit until the mother appears; a
		// player left far enough below it dies.
		if (level == 6 && !motherSpawned)
		{
			int limit = getRisingLimit();
			if (cameraY > limit) {cameraY = limit;}
		}

		// Map edges are applied last, so they win over the rising limit.
		if (cameraX < 0) {cameraX = 0;}
		if (cameraY < 0) {cameraY = 0;}
		if (cameraX > (map.mapWidth << 4) - viewWidth) {cameraX = (map.mapWidth << 4) - viewWidth;}
		if (cameraY > (map.mapHeight << 4) - viewHeight) {cameraY = (map.mapHeight << 4) - viewHeight;}
	} //End updateCamera

	/**
	 * Tests for ground at three points: x, and x minus and plus width / 2 - 1. Width 0 tests x -
	 * 1, x and x + 1, and width 16 tests x - 7, x and x + 7.
	 */
	private boolean isGroundBlocked(int x, int y, int width)
	{
		int center = map.getTile(x, y, 0);
		int left = map.getTile(x - width / 2 + 1, y, 0);
		int right = map.getTile(x + width / 2 - 1, y, 0);
		return isSolidTile(center) || isSolidTile(left) || isSolidTile(right);
	} //End isGroundBlocked

	/**
	 * Tests for walls at two heights, 5 and 28 pixels above the feet. ignoreHead drops the upper
	 * test, which lets a crawling player fit under low walls.
	 */
	private boolean isBlocked(int x, int y, boolean ignoreHead)
	{
		int feet = map.getTile(x, y - 5, 0);
		int head = map.getTile(x, y - 28, 0);
		return isPlatformTile(feet) || (isPlatformTile(head) & !ignoreHead);
	} //End isBlocked

	/**
	 * Looks one pixel above y, so feet resting on a tile's top edge test the tile the body is in
	 * rather than the one below.
	 */
	private boolean isLadderAt(int x, int y)
	{
		return isLadderTile(map.getTile(x, y - 1, 0));
	} //End isLadderAt

	//Finds a climbable tile at or beside the player, snapping horizontally
	private boolean tryClimb(int y)
	{
		// Tries x, then 5 pixels right, then 5 pixels left, and moves the player onto the ladder
		// it finds.
		if (isLadderTile(map.getTile(playerX, y - 1, 0)))
		{
			return true;
		}
		if (isLadderTile(map.getTile(playerX + 5, y - 1, 0)))
		{
			playerX += 5;
			return true;
		}
		if (isLadderTile(map.getTile(playerX - 5, y - 1, 0)))
		{
			playerX -= 5;
			return true;
		}
		return false;
	} //End tryClimb

	/**
	 * startX moves too, so the foe's motion continues from the pushed position.
	 */
	private static void knockBack(Mover foe, int direction, long time)
	{
		foe.startTime = time;
		foe.x += direction * 4;
		foe.startX = foe.x;
	} //End knockBack

	/**
	 * Takes one sample per 200 ms: older samples shift down toward index 0 and the newest goes to
	 * index 3.
	 */
	private static void recordTrail(int x, int y, long time)
	{
		if (time - lastTrailTime < 200L) {return;}
		lastTrailTime = time;
		for (int k = 0; k < 3; k++)
		{
			trailX[k] = trailX[k + 1];
			trailY[k] = trailY[k + 1];
		}
		trailX[3] = x;
		trailY[3] = y;
	} //End recordTrail

	private void updateEnemies(long time)
	{
		// While paused nothing moves and the radar distance keeps its last value.
		if (canvas.paused) {return;}
		for (int i = 0; i < 100; i++)
		{
			Mover foe = enemies[i];
			if (foe.state != 0)
			{
				// After the mother's defeat no foe is updated, so the scene stays frozen for the
				// cutscene.
				if (!motherDefeated) {foe.update(time);}

				if (foe.state == 4) //Heart
				{
					// The heart stops at column 97 on level 7 or at motherColumn on level 6, and
					// stays there.
					int limit;
					if (level == 7) {limit = 97 << 4;}
					else {limit = motherColumn << 4;}
					if (foe.x < limit)
					{
						foe.startX = limit;
						foe.x = foe.startX;
						foe.velocityX = 0;
					}
					// The heart bobs around startY by cosine / 5 on level 7 and cosine * 56 / 200
					// on level 6, which for a cosine of 100 is 20 and 28 pixels. On level 7 its
					// path is also recorded for the trail.
					if (level == 7) {foe.y = foe.startY + (canvas.cosine((int)(time / 10L % 360L)) << 1) * 10 / 100;}
					else {foe.y = foe.startY + canvas.cosine((int)(time / 10L % 360L)) * 56 / 2 / 100;}
					if (level == 7) {recordTrail(foe.x, foe.y, time);}
				}

				if (foe.state == 256) //Mother
				{
					if (!motherDefeated)
					{
						// The mother bobs 20 pixels either way for a cosine of 100 and stops at
						// motherColumn from either side; trail positions are recorded for her even
						// after her defeat.
						foe.y = foe.startY + canvas.cosine((int)(time / 10L % 360L)) * 20 / 100;
						int limit = motherColumn << 4;
						if (foe.x < limit && foe.velocityX < 0 || foe.x > limit && foe.velocityX > 0)
						{
							foe.startX = limit;
							foe.x = foe.startX;
							foe.velocityX = 0;
						}
					}
					recordTrail(foe.x, foe.y, time);
				}

				if ((foe.state & 0xc0) != 0) //Side hands swing in
				{
					// Each hand's x is reset on every frame to a fixed spot at its map edge before
					// the swing is added.
					if (foe.state == 64) {foe.x = -14;}
					else {foe.x = 16 * map.mapWidth + 46 - 32;}

					int swing;
					if ((swing = canvas.cosine((int)(time / 10L % 360L))) > 0)
					{
						int dir;
						if (foe.state == 64) {dir = 1;}
						else {dir = -1;}
						// Hands swing inward only during the positive half of the cosine, by up to
						// 48 pixels.
						foe.x += dir * ((swing << 4) * 3 / 100);
					}
					// During the outward part of the swing, and at most once per 1.8 s, a hand
					// takes a new height 35 pixels above the player's last feet position.
					if (swing < -20 && time - foe.startTime > 1800L) //Retarget at the player's height
					{
						foe.startY = prevY - 35;
						foe.startTime = time;
					}
				}
			}
		} //Next i

		// Manhattan distance to the nearest active object of any kind, pickups included; with none
		// it stays 100000, which lights every radar bar green.
		int nearest = 100000;
		for (int i = 0; i < 100; i++)
		{
			Mover foe = enemies[i];
			int dist;
			if (foe.state != 0 && (dist = GameCanvas.abs(foe.x - playerX) + GameCanvas.abs(foe.y - playerY)) < nearest)
			{
				nearest = dist;
			}
		}
		nearestEnemyDist = nearest;
	} //End updateEnemies

	//Spawns items placed in the map
	private void spawnObjects()
	{
		// Runs once per level after loading and acts only on odd levels below 6. Overlay tile 26
		// in the last layer becomes a wide pickup one tile lower and the marker is cleared; tile 9
		// in layer 0 becomes a small pickup and stays in the map.
		for (int column = 0; column < map.mapWidth; column++)
		{
			for (int row = 0; row < map.mapHeight; row++)
			{
				int tileX = column << 4;
				int tileY = row << 4;

				byte overTile = map.tiles[map.getLayerCount() - 1][column][row];
				if (level < 6 && overTile == 26 && altTheme)
				{
					spawnEnemy(8192, tileX, tileY + 16);
					map.tiles[map.getLayerCount() - 1][column][row] = 0;
				}

				byte tile = map.tiles[0][column][row];
				if (level < 6 && tile == 9 && altTheme)
				{
					spawnEnemy(16384, tileX, tileY);
				}
			}
		}
	} //End spawnObjects

	//Draws one 24 pixel wide column of the message box
	private void drawBoxColumn(int x, int y, int height, int sourceX, int columnX)
	{
		// Draws one column of the given height from image 5 through 8-pixel clips. The top band
		// shows image rows 0 to 7, every middle band repeats rows 8 to 15, and the bottom band
		// shows rows 16 to 23; the column shows image columns from columnX - sourceX onward.
		canvas.graphics.setClip(x + columnX, y, 24, 8);
		canvas.drawImageClipped(5, x + sourceX, y, 0);
		for (int k = 1; k < height / 8 - 1; k++)
		{
			canvas.graphics.setClip(x + columnX, y + (k << 3), 24, 8);
			canvas.drawImageClipped(5, x + sourceX, y + (k - 1 << 3), 0);
		}
		canvas.graphics.setClip(x + columnX, y + height - 8, 24, 8);
		canvas.drawImageClipped(5, x + sourceX, y + height - 24, 0);
	} //End drawBoxColumn

	//Types a message into a box, two lines at a time
	private void showDialog(String message) throws AdException
	{
		// The box is 48 pixels tall and sits 2 pixels above the bottom; lines wrap at the box
		// width minus 10.
		int boxWidth = canvas.width - 10;
		int boxX = canvas.centerX - boxWidth / 2;
		int boxY = canvas.height - 48 - 2;
		int markerX = boxX + boxWidth - 24;
		int markerY = boxY + 48 - 16;
		int lineWidth = boxWidth - 10;
		int lineStart = 0;
		int lineEnd = findLineBreak(message, 0, lineWidth);
		int nextEnd = findLineBreak(message, lineEnd, lineWidth);
		// Keeps the soft keys from pausing while the dialog waits; it is cleared at the end.
		canvas.pauseHintShown = true;
		do
		{
			// The box is built from 24-pixel columns, each drawn twice one pixel apart. The left
			// edge shows image columns 0 to 23, every middle column 24 to 47, and the right edge
			// 76 to 99.
			drawBoxColumn(boxX, boxY, 48, 0, 0);
			drawBoxColumn(boxX, boxY, 48, 1, 1);
			for (int k = 0; k < boxWidth - 48; k += 24)
			{
				drawBoxColumn(boxX, boxY, 48, k, k + 24);
				drawBoxColumn(boxX, boxY, 48, k + 1, k + 25);
			}
			drawBoxColumn(boxX, boxY, 48, boxWidth - 100, boxWidth - 24);
			drawBoxColumn(boxX, boxY, 48, boxWidth - 101, boxWidth - 25);
			canvas.resetClip();
			canvas.setGray(0);
			// Text is typed one character per rendered frame, first the top line and then the
			// second line if text remains.
			for (int k = lineStart + 1; k <= lineEnd; k++)
			{
				canvas.graphics.drawSubstring(message, lineStart, k - lineStart, boxX + 6, boxY + 6, Graphics.LEFT | Graphics.TOP);
				renderFrame();
			}
			if (lineEnd + 1 < message.length())
			{
				for (int k = lineEnd + 1; k <= nextEnd; k++)
				{
					canvas.graphics.drawSubstring(message, lineEnd, k - lineEnd, boxX + 6, boxY + 18, Graphics.LEFT | Graphics.TOP);
					renderFrame();
				}
			}
			// The marker blinks, white one second in three and otherwise a black square with a red
			// glyph, until fire is pressed.
			do //Blinking marker until fire
			{
				if (canvas.getGameTime() / 1000L % 3L == 0L)
				{
					canvas.setGray(255);
					canvas.graphics.fillRect(markerX, markerY, 8, 8);
				}
				else
				{
					canvas.setGray(0);
					canvas.graphics.fillRect(markerX, markerY, 8, 8);
					canvas.graphics.setColor(255, 0, 0);
					canvas.graphics.drawLine(markerX + 2, markerY + 1, markerX + 5, markerY + 1);
					canvas.graphics.drawLine(markerX + 2, markerY + 2, markerX + 2, markerY + 2);
					canvas.graphics.drawLine(markerX + 2, markerY + 3, markerX + 5, markerY + 3);
					canvas.graphics.drawLine(markerX + 5, markerY + 4, markerX + 5, markerY + 4);
					canvas.graphics.drawLine(markerX + 2, markerY + 5, markerX + 5, markerY + 5);
				}
				canvas.setGray(0);
				renderFrame();
			} while (!checkAction(5, true));
			// Advances by two lines: the next pair starts where the second line ended.
			lineStart = nextEnd;
			lineEnd = findLineBreak(message, lineStart, lineWidth);
			nextEnd = findLineBreak(message, lineEnd, lineWidth);
		} while (lineStart < message.length());
		canvas.resetClip();
		// The screen is cleared to black and the HUD marked for a full repaint before play goes
		// on.
		canvas.fillRectGray(0, 0, canvas.width, canvas.height, 0);
		canvas.pauseHintShown = false;
		redrawHud = true;
	} //End showDialog

	//Lets the world run on without player control for five seconds
	private void runCutscene(int duration) throws AdException
	{
		// Draws with foreground 1 and moves the enemies and the camera but not the player, until
		// duration milliseconds have passed.
		long start = canvas.getGameTime();
		long now;
		do
		{
			now = canvas.getGameTime();
			drawWorld(1);
			renderFrame();
			updateEnemies(now);
			updateCamera();
		} while (now - start < duration);
	} //End runCutscene

	private boolean isAtExit()
	{
		// Looks 8 pixels ahead of the player and 24 above the feet, across five tiles from 32
		// pixels left to 32 right, for exit tile 7.
		int offset;
		if (facing == 0) {offset = 8;}
		else {offset = -8;}
		int x = playerX + offset;
		int y = playerY - 24;
		for (int k = -2; k <= 2; k++)
		{
			if (map.getTile(x + k * 16, y, 0) == 7) {return true;}
		}
		return false;
	} //End isAtExit

	//Draws three digits
	private void drawDigits(int x, int y, int value, int digits)
	{
		// Prints the lowest digits digits of value, most significant first and with leading zeros;
		// each digit moves x on by its own frame width. Example: 45 with 3 digits prints 0, 4, 5,
		// and 1234 prints 2, 3, 4.
		for (int place = digits; place > 0; place--)
		{
			int divisor = 1;
			for (int k = 0; k < place - 1; k++) {divisor *= 10;}
			int digit = value / divisor % 10;
			canvas.drawSprite(55, x, y, digit, digitFrames, 0);
			x += digitFrames[digit][2];
		}
	} //End drawDigits

	//Stage clear: collected items and rank
	private void showResults() throws AdException
	{
		// Runs after an exit, with level already advanced, so bonuses set here carry into the next
		// level.
		long start = canvas.getGameTime();
		unlimitedAmmo = false;
		hitCooldown = false;
		playerState = 0;
		long now;
		do
		{
			now = canvas.getGameTime();
			drawWorld(0);
			// Line spacing shrinks from 4 toward 0 over two seconds.
			drawRedLines(4 - ((int)(now - start) << 2) / 2000, 100, 0, 0, true);
			renderFrame();
		} while (now - start < 2000L);
		canvas.fillRectColor(0, 0, canvas.width, canvas.height, 100, 0, 0);
		renderFrame();
		canvas.setGray(0);
		showText(strings.getLine(23), 3000);
		canvas.fillRectColor(0, 0, canvas.width, canvas.height, 100, 0, 0);
		renderFrame();
		canvas.setGray(0);
		// totalItems must not be 0 here. Levels 6 and 7 set it to 0, but they end by a boss
		// defeat and skip the results.
		int percent = itemCount * 100 / totalItems;
		canvas.fillRectColor(0, 0, canvas.width, canvas.height, 100, 0, 0);
		canvas.graphics.setColor(0, 0, 0);
		canvas.graphics.drawRect(3, 3, canvas.width - 7, canvas.height - 7);
		canvas.graphics.setColor(200, 0, 0);
		canvas.graphics.drawRect(2, 2, canvas.width - 5, canvas.height - 5);
		int y = canvas.centerY - 30;
		// Title of the tally, unskippable, shown for two seconds.
		showTimedText(strings.getLine(27), canvas.centerX, y, 2000, true);
		y += 60;
		int left = canvas.centerX - 72;
		long countStart = canvas.getGameTime();
		int progress;
		do
		{
			// progress is milliseconds / 10 capped at 1000, so the tally takes ten seconds. Cell k
			// shows its item once progress / 100 passes k, one cell per second, and only the first
			// itemCount cells ever show one.
			if ((progress = (int)(canvas.getGameTime() - countStart) / 10) > 1000) {progress = 1000;}
			for (int k = 0; k < totalItems; k++)
			{
				// Cells are 32 pixels apart, five per row. Example: k 7 sits in column 2 of row 1,
				// at left + 64 and y + 32.
				int cellX = left + (k % 5 << 4 << 1);
				int cellY = y + (k / 5 << 4 << 1);
				// Cells without an item pulse in red with a shade from 0 to 100.
				int shade = GameCanvas.abs(progress / 2 % 200 - 100);
				if (progress / 100 > k && k < itemCount) //Collected item
				{
					canvas.graphics.setClip(cellX, cellY, 16, 16);
					canvas.graphics.drawImage(canvas.images[56], cellX - 176, cellY, Graphics.LEFT | Graphics.TOP);
					canvas.resetClip();
				}
				else
				{
					canvas.fillRectColor(cellX + 1, cellY + 1, 15, 15, shade, 0, 0);
					canvas.graphics.setColor(0, 0, 0);
					canvas.graphics.drawRect(cellX, cellY, 16, 16);
				}
			}
			renderFrame();
		} while (progress != 1000);
		waitMillis(3000L);
		canvas.fillRectColor(4, 4, canvas.width - 9, canvas.height - 9, 100, 0, 0);
		renderFrame();
		String rank = strings.getLine(29);
		// Ranks by percent of items collected: S for all (continue +1, health +3), A for 90 or
		// more (health +3), B for 70 to 89 (unlimited ammo next level, health +2), C for 51 to 69
		// (health +2), D for 30 to 50 (health +1), E below 30. Example: 7 of 8 is 87 %, rank B. A
		// needs at least one missed item, so S and A never both show.
		if (itemCount == totalItems)
		{
			showText(rank + ": S", 3000);
			showText(strings.getLine(30) + " +1", 2000);
			showText(strings.getLine(24) + " +3", 2000);
			continues++;
			health += 3;
		}
		if (percent >= 90 && itemCount != totalItems)
		{
			showText(rank + ": A", 3000);
			showText(strings.getLine(24) + " +3", 2000);
			health += 3;
		}
		if (percent >= 70 && percent < 90)
		{
			showText(rank + ": B", 3000);
			showText(strings.getLine(32), 2000);
			showText(strings.getLine(24) + " +2", 2000);
			unlimitedAmmo = true;
			health += 2;
		}
		if (percent >= 51 && percent < 70)
		{
			showText(rank + ": C", 3000);
			showText(strings.getLine(24) + " +2", 2000);
			health += 2;
		}
		if (percent >= 30 && percent < 51)
		{
			showText(rank + ": D", 3000);
			showText(strings.getLine(24) + " +1", 2000);
			health++;
		}
		if (percent < 30)
		{
			showText(rank + ": E", 3000);
			showText(strings.getLine(34), 2000);
		}
		// Bonus health is capped at maxHealth.
		if (health > maxHealth) {health = maxHealth;}
	} //End showResults

	//Plays the current level; returns true to play on
	private boolean playLevel() throws AdException
	{
		// Builds the level from scratch: the pools are reset, the view clip is set to the full map
		// view, and images are released and reloaded for this level.
		long time = canvas.getGameTime();
		for (int i = 0; i < 100; i++) {enemies[i].reset(time);}
		for (int i = 0; i < 8; i++) {bullets[i].reset(time);}
		canvas.clipLeft = 0;
		canvas.clipTop = 0;
		canvas.clipRight = canvas.width;
		canvas.clipBottom = canvas.height - 33;
		canvas.releaseGraphics();

		// Odd levels use the alternate theme.
		altTheme = level % 2 == 1;
		// Tile images from index 56 up and the boss images at 35 and 43 are released before the
		// new map loads its tiles at 56.
		for (int i = 56; i < canvas.images.length; i++) {canvas.releaseImage(i);}
		canvas.releaseImage(35);
		canvas.releaseImage(43);
		if (map != null) {map.release();}
		map = null;
		map = new TileMap(canvas, canvas.clipLeft, canvas.clipTop, canvas.clipRight, canvas.clipBottom);
		showLoading(70);
		if (altTheme) {map.loadTiles("/pics/tile1.png", 56);}
		else {map.loadTiles("/pics/tile2.png", 56);}
		showLoading(80);
		// The map file name is built from the level number.
		map.loadMap("/pics/map" + level + ".MAP", level, 2);
		showLoading(85);
		int flatTile;
		if (altTheme) {flatTile = 6;}
		else {flatTile = 3;}
		map.addFlatBlock((short)flatTile, 0);
		if (altTheme)
		{
			map.bgRed = 0;
			map.bgGreen = 0;
			map.bgBlue = 0;
		}
		showLoading(90);
		canvas.loadImage(41, "/pics/alien_large.png");
		canvas.loadImage(42, "/pics/alien_little.png");
		canvas.loadImage(49, "/pics/drop.png");
		if (altTheme)
		{
			canvas.releaseImage(33);
			canvas.loadImage(33, "/pics/lamp_overlay.png");
			canvas.releaseImage(34);
			canvas.loadImage(34, "/pics/small_lamp_overlay.png");
		}
		// Pickups are placed before the per-level settings, which only set counts and start
		// positions.
		spawnObjects();

		motherSpawned = false;
		// Levels 6 and 7 have unlimited ammo; whenever it is set, here or by a B rank, maxAmmo
		// becomes 999.
		if (level >= 6) {unlimitedAmmo = true;}
		switch (level)
		{
			// Per level: ammo, time limit in seconds, item count and start position given as tile
			// numbers shifted into pixels.
			case 1:
				maxAmmo = 120;
				timeLimit = 300L;
				totalItems = 4;
				playerX = 4 << 4;
				playerY = 9 << 4;
				break;
			case 2:
				maxAmmo = 140;
				timeLimit = 500L;
				totalItems = 8;
				playerX = 3 << 4;
				playerY = 39 << 4;
				break;
			case 3:
				maxAmmo = 150;
				timeLimit = 700L;
				totalItems = 7;
				playerX = 2 << 4;
				playerY = 49 << 4;
				break;
			case 4:
				maxAmmo = 120;
				timeLimit = 500L;
				totalItems = 7;
				playerX = 14 << 4;
				playerY = 7 << 4;
				break;
			case 5:
				maxAmmo = 200;
				timeLimit = 500L;
				totalItems = 8;
				playerX = 3 << 4;
				playerY = 28 << 4;
				break;
			case 6:
				timeLimit = 300L;
				totalItems = 0;
				playerX = 2 << 4;
				playerY = 79 << 4;
				break;
			case 7:
				timeLimit = 400L;
				totalItems = 0;
				playerX = 4 << 4;
				playerY = 5 << 4;
				lastDropTime = canvas.getGameTime();
				dropCount = 0;
				finalHeartDefeated = false;
				break;
			default:
				break;
		}
		if (unlimitedAmmo) {maxAmmo = 999;}
		shotPending = false;
		hitCooldown = false;
		anchorX = playerX;
		anchorY = playerY;
		prevX = playerX;
		prevY = playerY;
		playerState = 0;
		facing = 0;
		itemCount = 0;
		ammo = maxAmmo;
		timerStart = canvas.getGameTime();
		// Calling updateCamera 100 times brings the eased camera to rest on the start position
		// before the first frame.
		for (int i = 0; i < 100; i++) {updateCamera();} //Settle the camera
		timeLeft = (int)timeLimit;
		redrawHud = true;
		canvas.repaintRegion(0, 0, canvas.width, canvas.height);
		showText(strings.getLine(15) + " " + level, 500);
		if (level == 6) {showText(strings.getLine(47), 500);}
		// The timer restarts after the intro texts so their time is not counted.
		timerStart = canvas.getGameTime();
		enterLevelView(false);
		canvas.pauseHintShown = false;
		finalHeartDefeated = false;
		motherDefeated = false;

		do
		{
			long now = canvas.getGameTime();
			int remaining;
			// Seconds left are recomputed each frame except while dying, so the counter freezes on
			// death.
			if ((playerState & 0x1000) == 0 && (remaining = (int)(timeLimit - (now - timerStart) / 1000L)) != timeLeft)
			{
				timeLeft = remaining;
				hudDirty = true;
			}

			//Death: no health, no time or left behind on level 6
			long checkTime = canvas.getGameTime();
			// Death begins when health runs out or time reaches 0, or on level 6 before the mother
			// appears when the player is more than the screen height plus 34 pixels below the
			// rising limit.
			if ((playerState & 0x1000) == 0 && (health <= 0 || timeLeft == 0 || playerY - getRisingLimit() > canvas.height + 34 && !motherSpawned && level == 6))
			{
				playerState = 4096;
				actionStartTime = checkTime;
				unlimitedAmmo = false;
				hitCooldown = false;
				redrawHud = true;
			}

			// Drawing is skipped when the canvas has no graphics, and exceptions from drawWorld
			// are caught so the level keeps running.
			if (canvas.graphics != null)
			{
				try {drawWorld(0);}
				catch (Exception e) {}
			}
			try {renderFrame();}
			catch (NullPointerException e) {}
			Thread.yield();

			if ((playerState & 0x1000) == 0)
			{
				updatePlayer();

				//Collect items in front of the player
				boolean collected = false;
				// Items are looked for one tile ahead, 8 pixels right of playerX when facing right
				// and 8 left otherwise, at 8 and 24 pixels above the feet. Both tiles can be taken
				// in one frame but count as a single item.
				int gemX = playerX - 8;
				if (facing == 0) {gemX += 16;}
				int gemY = playerY - 8;
				if (map.getTile(gemX, gemY, 0) == 11)
				{
					map.setTile(8, gemX, gemY, 0);
					collected = true;
				}
				int upperY = gemY - 16;
				if (map.getTile(gemX, upperY, 0) == 11)
				{
					map.setTile(8, gemX, upperY, 0);
					collected = true;
				}
				if (collected)
				{
					// An item gives 50 ammo unless ammo is unlimited, 40 more seconds, and one
					// health up to the maximum; the map is redrawn to show tile 8 in its place.
					itemCount++;
					if (!unlimitedAmmo) {ammo += 50;}
					timerStart += 40000L;
					if (health < maxHealth) {health++;}
					map.redrawPending = true;
					redrawHud = true;
				}
			}

			//Bullets
			long bulletTime = canvas.getGameTime();
			// Bullets freeze while paused.
			if (!canvas.paused)
			{
				for (int i = 0; i < 8; i++)
				{
					Mover bullet = bullets[i];
					if (bullet.state != 0)
					{
						// Rogers' shot disappears after 64 pixels, and any bullet more than 20
						// pixels beyond the view edge is removed; the update still runs for it on
						// this frame.
						if (bullet.state == 2048 && GameCanvas.abs(bullet.startX - bullet.x) > 64) {bullet.state = 0;}
						if (toScreenX(bullet.x) < canvas.clipLeft - 20 || toScreenX(bullet.x) > canvas.clipRight + 20) {bullet.state = 0;}

						int oldX = bullet.x;
						bullet.update(bulletTime);
						// back widens the swept segment by 6 pixels at each end: when moving
						// right, the front is x + 6 and the rear is oldX - 6.
						int back;
						if (oldX < bullet.x) {back = -6;}
						else {back = 6;}

						if (bullet.state != 512)
						{
							int frontX = bullet.x - back;
							int rearX = oldX + back;
							int hitIndex = -1;
							for (int k = 0; k < 100; k++)
							{
								Mover foe = enemies[k];
								// Only foes with state bit 1, 2 or 4 can be shot: the two aliens
								// and the heart.
								if (foe.state == 0 || (foe.state & 7) == 0) {continue;}

								//Swept bullet path against the foe
								boolean overlap;
								// The bullet's y must be inside the foe box and the segment from
								// rear to front must overlap the box horizontally; the first foe
								// that matches takes the hit.
								if (bullet.y >= foe.y + foe.clipY && bullet.y <= foe.y + foe.clipH)
								{
									int high;
									int low;
									if (rearX > frontX) {high = rearX; low = frontX;}
									else {low = rearX; high = frontX;}
									overlap = high >= foe.x + foe.clipX && low <= foe.x + foe.clipW;
								}
								else {overlap = false;}
								if (!overlap) {continue;}

								foe.health -= bullet.damage;
								if (foe.health <= 0)
								{
									// A heart at zero health is not removed. On level 7 it ends
									// the level; on level 6 it defeats the mother and removes the
									// mother and both hands (bits 0x1c0).
									if (foe.state == 4)
									{
										if (level == 7) {finalHeartDefeated = true;}
										else
										{
											motherDefeated = true;
											for (int m = 0; m < 100; m++)
											{
												if ((enemies[m].state & 0x1c0) != 0) {enemies[m].state = 0;}
											}
										}
									}
									else {foe.state = 0;}
								}
								else
								{
									// A foe that survives is pushed 4 pixels in the bullet's
									// direction, and a heart is also sent moving at 20 against
									// that direction.
									knockBack(foe, GameCanvas.sign(bullet.velocityX), bulletTime);
									if ((foe.state & 4) != 0)
									{
										foe.velocityX = -GameCanvas.sign(bullet.velocityX) * 20;
										foe.startTime = bulletTime;
										foe.startX = foe.x;
									}
								}
								hitIndex = k;
								break;
							}

							if (hitIndex >= 0)
							{
								// Yagami's bullet turns into a spent bullet that restarts at the
								// foe's x with a tenth of its speed and a vertical speed of that
								// value divided by canvas.random(3) + 1; Rogers' shot is removed.
								if (bullet.state == 1024) //Bounce off as spent bullet
								{
									bullet.startTime = bulletTime;
									bullet.startX = enemies[hitIndex].x;
									bullet.x = bullet.startX;
									bullet.velocityX /= 10;
									int divisor = (int)(canvas.random(3L) + 1L);
									bullet.velocityY = GameCanvas.abs(bullet.velocityX / divisor);
									bullet.state = 512;
								}
								else {bullet.state = 0;}
							}
						}
					}
				} //Next i
			}

			// Enemies are updated after the bullets, with the same time stamp.
			updateEnemies(bulletTime);

			// Markers within 32 pixels of the view are handled in 16-pixel steps and erased from
			// the marker layer afterwards, so each spawns only once. Spawning stops once the level
			// 7 heart is beaten.
			if (level != 7 || !finalHeartDefeated)
			{
				//Spawn markers near the view
				int viewWidth = canvas.clipRight - canvas.clipLeft;
				int viewHeight = canvas.clipBottom - canvas.clipTop;
				int left;
				if ((left = cameraX - 32) < 0) {left = 0;}
				int right;
				if ((right = cameraX + 32 + viewWidth) > map.mapWidth << 4) {right = map.mapWidth << 4;}
				int top;
				if ((top = cameraY - 32) < 0) {top = 0;}
				int bottom;
				if ((bottom = cameraY + 32 + viewHeight) > map.mapHeight << 4) {bottom = map.mapHeight << 4;}

				for (int px = left; px < right; px += 16)
				{
					for (int py = top; py < bottom; py += 16)
					{
						int marker;
						if ((marker = map.getTile(px, py, map.getLayerCount() - 1)) > 0)
						{
							int tileX = px / 16 << 4;
							int tileY = py / 16 << 4;
							// On level 6, marker 28 spawns large aliens until the mother appears,
							// and marker 29 brings the mother only once the player is above row
							// 20.
							if (level == 6)
							{
								if (marker == 28 && !motherSpawned) {spawnEnemy(2, tileX, tileY);}
								if (marker == 29 && playerY < 20 << 4) //Mother appears
								{
									// The mother scene clears every slot and swaps the alien
									// images for the mother, hands and heart images, then spawns
									// the heart 96 pixels below the marker, the mother and both
									// hands.
									for (int m = 0; m < 100; m++) {enemies[m].state = 0;}
									canvas.releaseImage(41);
									canvas.releaseImage(42);
									canvas.releaseImage(49);
									System.gc();
									canvas.loadImage(35, "/pics/alien_mother.png");
									canvas.loadImage(40, "/pics/alien_mother_hands.png");
									canvas.loadImage(43, "/pics/alien_heart.png");
									motherColumn = px / 16;
									motherSpawned = true;
									spawnEnemy(4, tileX, tileY + 96);
									spawnEnemy(256, tileX, tileY);
									spawnEnemy(64, tileX, tileY);
									spawnEnemy(128, tileX, tileY);
								}
							}
							// Level 7's heart marker clears every slot except falling drops,
							// reloads the heart image and builds four fading copies at indexes 44
							// to 47.
							if (level == 7 && marker == 26) //Final heart
							{
								for (int m = 0; m < 100; m++)
								{
									if (enemies[m].state != 4096) {enemies[m].state = 0;}
								}
								canvas.releaseImage(41);
								canvas.releaseImage(42);
								System.gc();
								canvas.releaseImage(43);
								canvas.loadImage(43, "/pics/alien_heart.png");

								//Fading trail copies
								byte[] palette = new byte[48];
								// Copy m uses fade 4 - m, and each of its 16 palette entries ramps
								// from 0 toward fade / 5 of a fixed colour. Example: entry 8 of
								// copy 0 has blend 50, so each component is half of 4/5 of the
								// base.
								for (int m = 0; m < 4; m++)
								{
									int fade = 4 - m;
									for (int c = 0; c < 16; c++)
									{
										int blend = c * 100 / 16;
										palette[c * 3] = (byte)lerp(0, fade * 206 / 5, blend);
										palette[c * 3 + 1] = (byte)lerp(0, fade * 111 / 5, blend);
										palette[c * 3 + 2] = (byte)lerp(0, fade * 164 / 5, blend);
									}
									canvas.releaseImage(m + 43 + 1);
									canvas.loadImageBytes(m + 43 + 1, "/pics/alien_heart.png", palette);
								}
								spawnEnemy(4, tileX, tileY);
							}
							// On other levels marker 29 spawns a drop, 28 a large alien and 27 a
							// small alien.
							if (level != 6)
							{
								if (marker == 29) {spawnEnemy(4096, tileX, tileY);}
								if (marker == 28) {spawnEnemy(2, tileX, tileY);}
								if (marker == 27) {spawnEnemy(1, tileX, tileY);}
							}
							map.setTile(0, px, py, map.getLayerCount() - 1);
						}
					}
				}

				//Final level: drops fall one after another
				long dropTime = canvas.getGameTime();
				// On level 7 one more drop falls every 100 ms, 14 in all: counts 1 to 6 use
				// columns 96 down to 91, and counts 7 to 14 use columns 90 up to 97, all on row
				// 11.
				if (level == 7 && dropTime - lastDropTime > 100L && dropCount < 14)
				{
					lastDropTime = dropTime;
					int column;
					if (++dropCount < 7) {column = 97 - dropCount;}
					else {column = 90 + dropCount - 7;}
					spawnEnemy(4096, column << 4, 11 << 4);
				}
			}

			updateCamera();

			// From stage 2 on, levels 1 to 5 limit the view to a box around the player with
			// half-size max(width, view height) * (9 - stage) / 16. Example: stage 2 on a 176 by
			// 175 view gives 176 * 7 / 16 = 77.
			if (stage > 1 && level < 6) //Limited light around the player
			{
				int radiusX;
				int radiusY = radiusX = GameCanvas.max(canvas.width, mapViewHeight) * (9 - stage) / 16;
				// The box is narrower on a ladder, shorter while crawling, lower while ducking,
				// and shifted half a radius toward the facing.
				if ((playerState & 0x700) != 0) {radiusX /= 2;}
				int middleX = canvas.width / 2;
				int lightX;
				if (facing == 0) {lightX = middleX + radiusX / 2;}
				else {lightX = middleX - radiusX / 2;}
				int lightY = mapViewHeight / 2;
				if ((playerState & 0x40) != 0) {lightY += radiusY / 2;}
				int left = lightX - radiusX;
				int right = lightX + radiusX;
				if ((playerState & 0x6000) != 0) {radiusY /= 2;}
				int top = lightY - radiusY;
				int bottom = lightY + radiusY;
				// Each edge eases one sixth of the way to its target per frame; then the box is
				// pushed back inside the screen at full size.
				canvas.clipLeft = (canvas.clipLeft * 5 + left) / 6;
				canvas.clipRight = (canvas.clipRight * 5 + right) / 6;
				canvas.clipTop = (canvas.clipTop * 5 + top) / 6;
				canvas.clipBottom = (canvas.clipBottom * 5 + bottom) / 6;
				if (canvas.clipLeft < 0)
				{
					canvas.clipLeft = 0;
					canvas.clipRight = radiusX << 1;
				}
				if (canvas.clipRight > canvas.width)
				{
					canvas.clipRight = canvas.width;
					canvas.clipLeft = canvas.clipRight - (radiusX << 1);
				}
				if (canvas.clipTop < 0)
				{
					canvas.clipTop = 0;
					canvas.clipBottom = radiusY << 1;
				}
				if (canvas.clipBottom > mapViewHeight)
				{
					canvas.clipBottom = mapViewHeight;
					canvas.clipTop = canvas.clipBottom - (radiusY << 1);
				}
				map.setViewport(canvas.clipLeft, canvas.clipTop, canvas.clipRight, canvas.clipBottom);
			}
			else
			{
				// Without the light limit the view eases to the full map area, cut to the middle
				// half vertically while crawling and horizontally while climbing.
				int top;
				int bottom;
				if ((playerState & 0x6000) != 0)
				{
					top = mapViewHeight / 4;
					bottom = mapViewHeight * 3 / 4;
				}
				else
				{
					top = 0;
					bottom = mapViewHeight;
				}
				int left;
				int right;
				if ((playerState & 0x700) != 0)
				{
					left = canvas.width / 4;
					right = canvas.width * 3 / 4;
				}
				else
				{
					left = 0;
					right = canvas.width;
				}
				canvas.clipTop = (canvas.clipTop * 5 + top) / 6;
				canvas.clipBottom = (canvas.clipBottom * 5 + bottom) / 6;
				canvas.clipLeft = (canvas.clipLeft * 5 + left) / 6;
				canvas.clipRight = (canvas.clipRight * 5 + right) / 6;
				map.setViewport(canvas.clipLeft, canvas.clipTop, canvas.clipRight, canvas.clipBottom);
			}

			// The back key ends the game at once.
			if (checkAction(8, true)) {return false;}

			// Three seconds after death begins, matching the red-line fade, the game-over sequence
			// runs instead of more play.
			if ((playerState & 0x1000) != 0 && now - actionStartTime > 3000L) //Game over
			{
				leaveLevelView(false);
				canvas.pauseHintShown = true;
				if (health <= 0)
				{
					showText(strings.getLine(21), 3000);
				}
				else if (timeLeft == 0)
				{
					showText(strings.getLine(22), 3000);
				}
				if (continues > 0)
				{
					showText(strings.getLine(19) + " (" + continues + ")", 1000);
					// Counts down from 9, one second per number; fire or cancel during a number
					// uses a continue, refills health and replays the same level.
					for (int count = 9; count >= 0; count--) //Countdown to continue
					{
						if (showTimedText(strings.getLine(20) + " " + count, canvas.centerX, canvas.centerY, 1000, false))
						{
							continues--;
							health = maxHealth;
							redrawHud = true;
							return true;
						}
					}
				}
				// When no continue is taken the game ends and control returns to the menu.
				showText(strings.getLine(18), 3000);
				return false;
			}
		} while (!isAtExit() && !finalHeartDefeated && !motherDefeated);

		leaveLevelView(false);
		canvas.pauseHintShown = true;
		// After a boss a five-second cutscene runs; after the final heart the player is first
		// placed at a fixed spot.
		if (finalHeartDefeated || motherDefeated)
		{
			if (finalHeartDefeated)
			{
				playerState = 0;
				facing = 0;
				playerX = 94 << 4;
				playerY = 17 << 4;
			}
			runCutscene(5000);
		}
		// After the final heart: the closing dialog, then back to the menu.
		if (finalHeartDefeated)
		{
			showDialog(strings.getLine(54));
			return false;
		}
		// level is raised before the results so the next playLevel loads the next map.
		level++;
		if (!motherDefeated)
		{
			showResults();
			return true;
		}

		//Chapter cleared: unlock progress
		stage++;
		// Beating the mother finishes the chapter, and stage has just been raised. When the
		// chapter was the current character's highest, that character's progress becomes the new
		// stage; stage 4 needs the other character to be at 2 or more, otherwise it stays at 3.
		// Reaching 4 sets both characters to 4. Example: Yagami at progress 1 beating stage 1 gets
		// stage 2 and yagamiProgress 2.
		if (playingAsYagami && stage - 1 == yagamiProgress || !playingAsYagami && stage - 1 == rogersProgress)
		{
			if (playingAsYagami)
			{
				if (stage == 4 && rogersProgress < stage - 2) {stage--;}
				yagamiProgress = stage;
			}
			else
			{
				if (stage == 4 && yagamiProgress < stage - 2) {stage--;}
				rogersProgress = stage;
			}
			if (stage == 4)
			{
				yagamiProgress = 4;
				rogersProgress = 4;
			}
		}
		int message = -1;
		if (stage - rogersProgress > 1 && playingAsYagami || stage - yagamiProgress > 1 && !playingAsYagami)
		{
			if (yagamiProgress > rogersProgress) {message = 2;}
			else {message = 3;}
		}
		if (message == -1)
		{
			if (stage == 2) {message = 4;}
			if (stage == 3) {message = 5;}
			if (stage == 4) {message = 6;}
			if (stage == 5) {message = 1;}
		}
		if (message != -1) {showDialog(strings.getLine(message + 47));}
		// Only stage 5, reached by beating stage 4, goes on: stage drops back to 4 and the loop
		// plays level 7.
		if (stage != 5) {return false;}
		stage--;
		return true;
	} //End playLevel

	private void runGame()
	{
		// Loads the images for one game, resets continues and health, and loops playLevel while it
		// returns true; afterwards it caps progress, saves and reloads the menu backdrop.
		showLoading(10);
		canvas.loadImage(15, "/pics/status_screen.png");
		canvas.loadImage(55, "/pics/numbers.png");
		showLoading(20);

		//Character palette for the chosen stage
		byte[] palette = new byte[48];
		String spriteRef;
		if (playingAsYagami) {spriteRef = "/pics/yagami.png";}
		else {spriteRef = "/pics/rogers.png";}
		// Stage 1 uses the sprite's own colours; later stages load it through a 16-entry palette
		// filled according to stage and character.
		if (stage == 1)
		{
			canvas.loadImage(30, spriteRef);
		}
		else
		{
			palette[0] = 0;
			palette[5] = 0;
			palette[6] = 16;
			palette[7] = -1;
			palette[8] = 16;
			palette[33] = -1;
			palette[34] = -1;
			palette[35] = -1;
			palette[36] = -1;
			palette[37] = -1;
			palette[38] = -1;
			palette[39] = -1;
			palette[40] = -1;
			palette[41] = -1;
			palette[42] = -1;
			palette[43] = -1;
			palette[44] = -1;
			palette[45] = -1;
			palette[46] = -1;
			palette[47] = -1;
			if (stage == 2)
			{
				palette[9] = -101;
				palette[10] = 37;
				palette[11] = 107;
				palette[12] = -112;
				palette[13] = 92;
				palette[14] = 24;
				palette[15] = -43;
				palette[16] = 97;
				palette[17] = -85;
				palette[18] = -48;
				palette[19] = -121;
				palette[20] = 40;
				palette[21] = -10;
				palette[22] = -50;
				palette[23] = -28;
				palette[24] = -20;
				palette[25] = -71;
				palette[26] = 118;
				palette[27] = -9;
				palette[28] = 115;
				palette[29] = 66;
				palette[30] = -1;
				palette[31] = -50;
				palette[32] = -124;
			}
			if (stage == 3)
			{
				palette[9] = 50;
				palette[10] = -126;
				palette[11] = 88;
				palette[12] = 96;
				palette[13] = 96;
				palette[14] = 96;
				palette[15] = 84;
				palette[16] = -66;
				palette[17] = -120;
				palette[18] = -102;
				palette[19] = -104;
				palette[20] = -104;
				palette[21] = -94;
				palette[22] = -34;
				palette[23] = -64;
				palette[24] = -53;
				palette[25] = -55;
				palette[26] = -55;
				palette[27] = -111;
				palette[28] = 47;
				palette[29] = 9;
				palette[30] = -58;
				palette[31] = -128;
				palette[32] = 18;
			}
			if (stage == 4)
			{
				palette[9] = -101;
				palette[10] = -110;
				palette[11] = 1;
				palette[12] = 57;
				palette[13] = 57;
				palette[14] = 57;
				palette[15] = -40;
				palette[16] = -58;
				palette[17] = 0;
				palette[18] = 92;
				palette[19] = 92;
				palette[20] = 92;
				palette[21] = -1;
				palette[22] = -10;
				palette[23] = 95;
				palette[24] = 126;
				palette[25] = 126;
				palette[26] = 126;
				palette[27] = -9;
				palette[28] = -109;
				palette[29] = 107;
				palette[30] = -2;
				palette[31] = -28;
				palette[32] = -70;
			}
			if (playingAsYagami)
			{
				palette[3] = 0;
				palette[4] = 33;
				palette[5] = 33;
			}
			else
			{
				palette[3] = 114;
				palette[4] = 33;
				palette[5] = 92;
				palette[9] = 33;
				palette[10] = 107;
				palette[11] = -108;
				palette[15] = 107;
				palette[16] = -75;
				palette[17] = -34;
				palette[21] = -75;
				palette[22] = -1;
				palette[23] = -1;
			}
			canvas.loadImageBytes(30, spriteRef, palette);
		}
		System.gc();
		if (playingAsYagami) {canvas.loadImage(17, "/pics/yagami_portrait.png");}
		else {canvas.loadImage(17, "/pics/rogers_portrait.png");}
		canvas.loadImage(5, "/pics/info_message.png");
		// Image 31 is the image every new bullet is given.
		if (playingAsYagami) {canvas.loadImage(31, "/pics/ammo2.png");}
		else {canvas.loadImage(31, "/pics/ammo1.png");}
		showLoading(50);
		if (!altTheme) {canvas.loadImage(50, "/pics/alien_backdrop.png");}

		// Each game starts at level 1 with one continue.
		continues = 1;
		level = 1;
		unlimitedAmmo = false;
		hitCooldown = false;
		if (playingAsYagami) {maxHealth = 6;}
		else {maxHealth = 10;}
		health = maxHealth;
		canvas.pauseHintShown = false;
		try
		{
			// An AdException from the pause quit key ends the loop here, and the canvas is started
			// again.
			while (playLevel()) {}
		}
		catch (AdException ad) {canvas.start(false, this);}

		// Progress is capped at 4 before it is saved.
		if (yagamiProgress > 4) {yagamiProgress = 4;}
		if (rogersProgress > 4) {rogersProgress = 4;}
		canvas.pauseHintShown = true;
		if (map != null)
		{
			map.release();
			map = null;
		}
		writeSave();
		// Only the backdrop is reloaded; the other menu images are kept.
		loadTitleScreen(false);
	} //End runGame

	//Darkened corners around the given area
	private void drawLightMask(int left, int top, int right, int bottom)
	{
		// Draws four 64-pixel corners from image 19: the left and top corners show its columns and
		// rows 0 to 63, while the right and bottom corners show columns and rows 64 to 127.
		canvas.graphics.setClip(left, top, 64, 64);
		canvas.drawImageClipped(19, left, top, 0);
		canvas.graphics.setClip(right - 64, top, 64, 64);
		canvas.drawImageClipped(19, right - 128, top, 0);
		canvas.graphics.setClip(left, bottom - 64, 64, 64);
		canvas.drawImageClipped(19, left, bottom - 128, 0);
		canvas.graphics.setClip(right - 64, bottom - 64, 64, 64);
		canvas.drawImageClipped(19, right - 128, bottom - 128, 0);
		canvas.resetClip();
	} //End drawLightMask

	//Two scrolling backdrop layers
	private void drawMenuBackground()
	{
		// Two layers of image 90 scroll down 64 pixels every 19.2 s and every 6.4 s. Alternate
		// columns sit 32 pixels lower (wave 1 adds 32, wave -1 adds 0), and the slow layer is
		// shifted one pixel left.
		long time = canvas.getGameTime();
		int slowOffset = (int)(time / 300L % 64L);
		for (int y = slowOffset - 96; y < canvas.height; y += 64)
		{
			int wave = 1;
			for (int x = 0; x < canvas.width; x += 64)
			{
				canvas.drawImageClipped(90, x - 1, y + 16 * (wave + 1), 0);
				wave = -wave;
			}
		}
		int fastOffset = (int)(time / 100L % 64L);
		for (int y = fastOffset - 96; y < canvas.height; y += 64)
		{
			int wave = 1;
			for (int x = 0; x < canvas.width; x += 64)
			{
				canvas.drawImageClipped(90, x, y + 16 * (wave + 1), 0);
				wave = -wave;
			}
		}
		drawLightMask(0, 0, canvas.width, canvas.height);
	} //End drawMenuBackground

	private void drawMenu(int x, int y, boolean showCursor)
	{
		long time = canvas.getGameTime();
		int top = y;
		// The box is a top cap from image 2, then image 1 pieces down to menuSize lines with the
		// last piece clipped to the remainder, then a bottom cap from image 3.
		int pieceHeight = canvas.images[1].getHeight();
		canvas.drawImageClipped(2, x, y, 0);
		y += 8;
		int filled;
		for (filled = 0; filled < menuSize * lineHeight - pieceHeight; filled += pieceHeight)
		{
			canvas.drawImageClipped(1, x, y, 0);
			y += pieceHeight;
		}
		int rest = menuSize * lineHeight - filled + 1;
		canvas.graphics.setClip(0, y, canvas.width, rest);
		canvas.drawImageClipped(1, x, y, 0);
		canvas.resetClip();
		// The bottom cap goes at an even offset of about menuSize * lineHeight, 8 pixels below the
		// top cap.
		int bottomY = top + 8 + (menuSize * lineHeight / 2 << 1);
		canvas.drawImageClipped(3, x, bottomY, 0);
		int lineY = top + 8;
		for (int i = 0; i < menuSize; i++)
		{
			if (menuLabels[i] != strings.getLine(6) || time / 200L % 3L > 0L)
			{
				canvas.drawCenteredText(x + 30, lineY, menuLabels[i]);
			}
			lineY += lineHeight;
		}
		if (showCursor) //Swinging cursor
		{
			// The cursor swings left and right and picks frame 0 to 3 from the swing. Example: a
			// swing of 4 gives (4 + 3) / 2 = 3.
			int swing = canvas.cosine((int)(time / 4L % 360L)) / 25;
			int frame;
			if ((frame = (swing + 3) / 2) > 3) {frame = 3;}
			if (frame < 0) {frame = 0;}
			canvas.drawSprite(4, x + 2 - swing - projectileFrames[frame][2] / 2, top + 8 + lineHeight * menuIndex, frame, projectileFrames, 0);
			canvas.resetClip();
		}
	} //End drawMenu

	//Returns the end index of the line starting at start
	private int findLineBreak(String s, int start, int maxWidth)
	{
		// Returns the end index of a line of s, starting at start, that fits within maxWidth: the
		// whole rest when the end is reached, otherwise just after the last space seen (the space
		// is kept near the string's end), otherwise the longest prefix that fits, found one
		// character at a time. Measuring begins 15 characters in, which skips very short prefixes.
		Font font = canvas.graphics.getFont();
		int length = s.length();
		int pos = start + 15;
		int lastSpace = -1;
		do
		{
			// The remainder from pos on is not measured once pos reaches the end.
			if (pos >= length) {return length;}
			if (s.charAt(pos) == ' ' && pos != start)
			{
				lastSpace = pos;
				if (pos < s.length() - 2) {lastSpace++;}
			}
			pos++;
		} while (font.stringWidth(s.substring(start, pos)) < maxWidth);
		if (lastSpace >= 0) {return lastSpace;}
		int end = start;
		int previous;
		do
		{
			previous = end;
			end++;
		} while (font.stringWidth(s.substring(start, end)) < maxWidth);
		return previous;
	} //End findLineBreak

	private void showScrollText(String filename, boolean scrollable, boolean appendVersion) throws AdException
	{
		// Missing files are reported on the console and skipped.
		if (!canvas.resourceExists(filename))
		{
			System.out.println("Error: " + filename);
			return;
		}
		// A loading message with time 0 shows only for its 300 ms opening.
		showTimedText(strings.getLine(14), canvas.centerX, canvas.centerY, 0, false);
		String[] lines = strings.loadLines(filename);
		if (appendVersion)
		{
			lines[7] = lines[7] + getAppProperty("MIDlet-Version");
		}

		//First pass counts wrapped lines, second fills them
		String[] wrapped = new String[1];
		// Two passes of the same wrapping: the first only counts lines to size the array, and the
		// second fills it.
		for (int pass = 0; pass < 2; pass++)
		{
			int count = 0;
			for (int i = 0; i < lines.length; i++)
			{
				int offset = 0;
				do
				{
					int end = findLineBreak(lines[i], offset, canvas.width - 10);
					if (pass > 0)
					{
						wrapped[count] = lines[i].substring(offset, end);
					}
					offset = end;
					count++;
				} while (offset < lines[i].length());
			}
			if (pass == 0) {wrapped = new String[count];}
		}

		int height = canvas.graphics.getFont().getHeight();
		// One page is as many whole lines as fit on the screen.
		int page = canvas.height / height * height;
		long scrollStart = canvas.getGameTime();
		// Scrolling stops 30 pixels past the bottom of the last line.
		int maxScroll = wrapped.length * height - canvas.height + 30;
		int baseScroll = 0;
		int speed;
		// The About page scrolls itself at one line per 800 ms; the Help page moves only a page
		// per up or down press.
		if (!scrollable) {speed = 1;} //Scroll automatically
		else {speed = 0;}
		int scroll = -1;
		do
		{
			long now = canvas.getGameTime();
			int lastScroll = scroll;
			// scroll comes from the time since scrollStart plus baseScroll. Leaving the range
			// clamps it, stops the motion and makes the clamped value the new base, so a page jump
			// past either end is clamped on the next pass.
			if ((scroll = (int)(speed * (now - scrollStart) * height / 800) + baseScroll) < 0 || scroll > maxScroll)
			{
				if (scroll > maxScroll) {scroll = maxScroll;}
				if (scroll < 0) {scroll = 0;}
				speed = 0;
				scrollStart = now;
				baseScroll = scroll;
			}
			if (scrollable)
			{
				if (checkAction(4, true))
				{
					scrollStart = now;
					baseScroll = scroll + page;
				}
				if (checkAction(3, true))
				{
					scrollStart = now;
					baseScroll = scroll - page;
				}
			}
			// The text is redrawn only when the scroll value changes.
			if (lastScroll != scroll)
			{
				canvas.fillRectColor(0, 0, canvas.width, canvas.height, 255, 0, 0);
				canvas.setGray(0);
				for (int i = 0; i < wrapped.length; i++)
				{
					int lineY;
					// Small screens draw only lines that fit wholly; other screens also draw
					// partly visible lines.
					if ((lineY = i * height - scroll) >= 0 && lineY < canvas.height - height || !GameCanvas.smallScreen && lineY > -height && lineY < canvas.height)
					{
						canvas.graphics.drawString(wrapped[i], 5, lineY, Graphics.LEFT | Graphics.TOP);
					}
				}
			}
			renderFrame();
			Thread.yield();
		} while (!checkAction(5, true) && !isSelectPressed() && !isFirePressed());
		System.gc();
	} //End showScrollText

	private void showHelp() throws AdException
	{
		showScrollText("/game_help.txt", true, false);
	} //End showHelp

	private static String formatStage(int stage)
	{
		if (stage >= 1 && stage <= 4)
		{
			// Stages 1 to 4 map to string lines 35 to 38. Anything else gives the literal NULL.
			return "(" + strings.getLine(stage + 34) + ")";
		}
		return "NULL";
	} //End formatStage

	//Up / down arrows; halves are hidden when not available
	private void drawArrows(int x, int y, boolean canDecrease, boolean canIncrease)
	{
		// clipRect intersects with the current clip, so without increase only the top 6 rows
		// remain, without decrease only rows 7 to 12 remain, and with neither nothing is drawn.
		canvas.graphics.setClip(0, y, canvas.width, 13);
		if (!canIncrease) {canvas.graphics.clipRect(0, y, canvas.width, 6);}
		if (!canDecrease) {canvas.graphics.clipRect(0, y + 7, canvas.width, 6);}
		canvas.drawImageClipped(7, x, y, 0);
		canvas.resetClip();
	} //End drawArrows

	private boolean isFirePressed()
	{
		// Checks key code -7 through canvas.consumeKey.
		return canvas.consumeKey(-7);
	} //End isFirePressed

	private boolean isSelectPressed()
	{
		return canvas.consumeKey(-6);
	} //End isSelectPressed

	private void loadSave()
	{
		// The default record is read as rogersProgress 1, yagamiProgress 1 and music on.
		String entry = "111000000000000"; //Default record
		if (canvas.openRecordStore("ShadowData"))
		{
			// An empty store gets the default record first, so the read below finds one.
			if (canvas.getRecordCount() == 0) {canvas.writeRecord(entry);} //Create record first time
			try
			{
				canvas.recordStore.getNextRecordID();
				entry = canvas.readLastRecord();
			}
			catch (Exception e) {}

			saveBytes = entry.getBytes();
			// Turns each ASCII digit into its value; for example '1' (49) becomes 1.
			for (int k = 0; k < saveBytes.length; k++) {saveBytes[k] -= 48;} //Digits to values
		}

		rogersProgress = saveBytes[0];
		yagamiProgress = saveBytes[1];
		if (saveBytes[2] == 0) {musicOn = false;}
		else {musicOn = true;}
	} //End loadSave

	private void writeSave()
	{
		// The values are turned into digit characters, written over record 1 and turned back, so
		// saveBytes keeps holding values for the next save. If getNextRecordID throws, nothing is
		// written.
		saveBytes[0] = (byte)rogersProgress;
		saveBytes[1] = (byte)yagamiProgress;
		if (musicOn) {saveBytes[2] = 1;}
		else {saveBytes[2] = 0;}

		int first;
		try
		{
			canvas.recordStore.getNextRecordID();
			first = 0;
		}
		catch (Exception e) {return;}
		try
		{
			try
			{
				try
				{
					for (; first < saveBytes.length; first++) //Values to digits
					{saveBytes[first] += 48;}

					// Prints the bytes to the console.
					for (int k = 0; k < saveBytes.length; k++) {System.out.print(saveBytes[k] + ", ");}
					System.out.println("");

					canvas.recordStore.setRecord(1, saveBytes, 0, saveBytes.length);

					for (int k = 0; k < saveBytes.length; k++) {saveBytes[k] -= 48;}
					return;
				}
				catch (RecordStoreNotOpenException e) {}
			}
			catch (InvalidRecordIDException e) {return;}
		}
		catch (RecordStoreException e) {}
	} //End writeSave

	private void closeStore()
	{
		try {canvas.recordStore.closeRecordStore(); return;} catch (Exception e) {return;}
	} //End closeStore

	////// Show splash screen for five seconds
	private void showSplash(String filename, int milliseconds) throws AdException
	{
		Image image;
		try {image = Image.createImage(filename);}
		catch (IOException ioe)
		{
			System.out.println("Error: " + filename);
			return;
		}

		// Opens the image from the centre line: its upper part grows over the first second while a
		// rippled, mirrored copy appears below it. The whole effect runs for milliseconds in
		// total.
		long time = canvas.getGameTime();
		int x = canvas.centerX - image.getWidth() / 2;
		int y = canvas.centerY;

		canvas.setGray(0);
		canvas.graphics.fillRect(0, 0, canvas.width, canvas.height);

		do
		{
			int elapsed = (int)(canvas.getGameTime() - time);
			int reveal = elapsed * 1000 / 1000;
			if (reveal > 1000) {reveal = 1000;}
			// Half-height revealed: min(elapsed, 1000) * image height / 1050. Example: a 60-pixel
			// image after 500 ms gives 60 * 500 / 1050 = 28.
			reveal = image.getHeight() * reveal / 1050; //Visible half height

			canvas.graphics.fillRect(0, y - reveal, canvas.width, (reveal << 1) + 2);

			canvas.graphics.setClip(0, y - reveal, canvas.width, reveal);
			canvas.graphics.drawImage(image, x, y - reveal, Graphics.LEFT | Graphics.TOP);
			// Every second row k below the centre shows image row reveal - k - 1, giving a
			// mirrored copy at half resolution. The ripple grows with depth because the divisor 20
			// - 16k / reveal falls from 20 toward 4. Example: reveal 50 and k 25 give a divisor of
			// 12.
			for (int k = 0; k < reveal; k += 2) //Wavy reflection below
			{
				canvas.graphics.setClip(0, y + k, canvas.width, 1);
				int angle = (elapsed / 4 + k * 100) % 360;
				int shift = canvas.cosine(angle) / (20 - (k << 4) / reveal);
				canvas.graphics.drawImage(image, x + shift, y - reveal + (k << 1) + 1, Graphics.LEFT | Graphics.TOP);
			}

			canvas.resetClip();
			renderFrame();
		} while (canvas.getGameTime() - time < milliseconds);

		// Runs once the splash loop ends.
		System.gc();
	} //End showSplash
}
