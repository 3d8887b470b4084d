/**
 * Holds one moving object's position, velocity, image number, health, damage and clip rectangle in
 * public fields. setState records a start position and time. update then recomputes x and y from
 * the elapsed time rather than adding steps, so repeated calls do not drift.
 */
public final class Mover {
	public int state;

	public int startX;

	public int startY;

	public int x;

	public int y;

	public int frameWidth;

	public int frameHeight;

	public int anchorY;

	public int velocityX;

	public int velocityY;

	public int image;

	public int damage;

	public int health;

	public int minX;

	public int maxX;

	public int clipX;

	public int clipY;

	public int clipW;

	public int clipH;

	public long startTime;

	Mover(long time) {
		x = state = 0;
		startX = y = startY = velocityX = velocityY = 0;
		health = -1;
		image = damage = 0;
		startTime = time;
	}

	public final void setState(int state, int x, int y, int velX, int velY,
			int img, int hp, int dmg, long time) {
		this.state = state;
		this.x = x;
		this.y = y;
		startX = x;
		startY = y;
		velocityX = velX;
		velocityY = velY;
		image = img;
		health = hp;
		damage = dmg;
		startTime = time;
	}

	public final void reset(long time) {
		x = state = 0;
		y = startX = startY = velocityX = velocityY = health = 0;
		startTime = time;
	}

	public final void update(long time) {
		// If time is in milliseconds, velocity is in pixels per second: 500 ms at velocityX 40
		// gives 500 * 40 / 1000 = 20 past startX.
		x = (int) (time - startTime) * velocityX / 1000 + startX;
		y = (int) (time - startTime) * velocityY / 1000 + startY;
	}

	public final void setClip(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
	}
}
