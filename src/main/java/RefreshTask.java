/*
 * Each run shows and scrolls the logo, then schedules a fresh task, since a TimerTask can be
 * scheduled only once.
 */
import java.util.TimerTask;

final class RefreshTask extends TimerTask {

	private final GameCanvas gc;

	RefreshTask(GameCanvas gc) {
		this.gc = gc;
	}

	public final void run() {
		GameCanvas.enableLogo(gc, true);
		GameCanvas.scrollLogo(gc);
		GameCanvas.getTimer(gc).schedule(new RefreshTask(gc), GameCanvas.getSplashDelay(gc));
	}
}
