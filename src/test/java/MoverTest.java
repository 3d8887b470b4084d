import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoverTest {

	@Test
	public void setStateGivesSlotHitPointsDamageAndUpdateMovesIt() {
		// A drop as spawnEnemy sets it: image slot 49, no hit points, damage 1, falling 20 px/s
		Mover drop = new Mover(0L);
		drop.setState(4096, 160, 176, 0, 20, 49, 0, 1, 1000L);
		// 500 ms at 20 px/s moves y from 176 to 186; x stays 160.
		drop.update(1500L);
		assertEquals(49, drop.image);
		assertEquals(0, drop.health);
		assertEquals(1, drop.damage);
		assertEquals(160, drop.x);
		assertEquals(186, drop.y);
		// A large alien: slot 41, 40 hit points, damage 3, walking left 30 px/s
		Mover alien = new Mover(0L);
		alien.setState(2, 320, 160, -30, 0, 41, 40, 3, 0L);
		// 2000 ms at -30 px/s moves x from 320 to 260.
		alien.update(2000L);
		assertEquals(41, alien.image);
		assertEquals(40, alien.health);
		assertEquals(3, alien.damage);
		assertEquals(260, alien.x);
	}
}
