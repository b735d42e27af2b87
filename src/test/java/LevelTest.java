/*
 * Checks level progression through walkToEnd: level 1 leads to game mode 3, and that leads to mode
 * 4, which has a single layer and a single enemy, the boss. Each level change saves the mode and
 * score in record 1 of JDB. Other tests cover continuing after a game over, health pickups with
 * their on-screen hint, pickups coming back after a delay, the boss healing itself, and the game
 * ending once the boss is beaten. The private fight helper reduces the boss's health with low
 * kicks.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.Test;

public class LevelTest {

	private Phone phone;

	@After
	public void close() {
		phone.close();
	}

	@Test
	public void levelEndsLoadTheNextLevelsAndSaveModeAndScore() throws Exception {
		phone = Phone.atMenu();
		phone.newGame();
		phone.set("score", 70);
		phone.walkToEnd();
		assertTrue(phone.inPlay());
		assertEquals(3, phone.num("gameMode"));
		assertEquals(3, ((Object[]) phone.get("layers")).length);
		byte[] saved = Phone.record("JDB", 1);
		// Byte 1 of the saved record holds the game mode. Byte 2 holds the score's low byte, and
		// 70 fits in that byte alone.
		assertEquals(3, saved[1]);
		assertEquals(70, saved[2]);

		phone.set("score", 300);
		phone.walkToEnd();
		assertTrue(phone.inPlay());
		assertEquals(4, phone.num("gameMode"));
		assertEquals(1, ((Object[]) phone.get("layers")).length);
		assertEquals(1, ((Object[]) phone.get("enemies")).length);
		saved = Phone.record("JDB", 1);
		assertEquals(4, saved[1]);
		// 300 needs two bytes: 44 in byte 2 and 1 in byte 3, because 44 + 1 × 256 = 300.
		assertEquals(300, saved[2] & 0xff | saved[3] << 8);
	}

	@Test
	public void continueAfterAGameOverInLevel3PlaysLevel3Again() throws Exception {
		phone = Phone.atMenu();
		phone.newGame();
		phone.walkToEnd();
		assertTrue(phone.inPlay());
		// With 1 health left, the enemies of level 3 end the game quickly.
		Phone.setHealth(phone.player(), 1);
		phone.hold(Phone.RIGHT, 1000);
		assertTrue("beaten in level 3", phone.waitFor(() -> phone.state() == 5, 60000));
		// One letter is entered, because an empty name is refused.
		phone.press('2', 100);
		phone.press(Phone.SOFT_LEFT);
		// introCounter reaches 130 once the high-score box is fully open. Only then does the
		// screen take FIRE.
		assertTrue(phone.waitFor(() -> phone.state() == 2 && phone.num("introCounter") >= 130, 5000));
		phone.hold(Phone.FIRE, 150);
		assertTrue(phone.waitFor(() -> phone.state() == 1, 3000));
		// The menu ignores keys for 200 ms after it appears.
		Thread.sleep(300);

		phone.press(Phone.FIRE);
		assertEquals("CONTINUE", ((String[]) phone.get("menuItems"))[0]);
		phone.press(Phone.FIRE);
		assertTrue(phone.inPlay());
		assertEquals(3, phone.num("gameMode"));
		// Continue restarts level 3 with full health, not with the health the player had when
		// beaten.
		assertEquals(50, Phone.health(phone.player()));
		Thread.sleep(1000);
		// A second later the game is still in play, state 13, so it did not fall straight back
		// into a game over.
		assertEquals("still in play", 13, phone.state());
	}

	@Test
	public void healthPickupShowsTheHintAndDownRestoresHealth() throws Exception {
		phone = Phone.atMenu();
		phone.newGame();
		// The enemies are moved far to the right so that none of them hurts the player or reaches
		// the pickup.
		for (int i = 0; i < 3; i++)
			phone.enemy(i).setPosition(2000 + i * 100, phone.enemy(i).getY());
		Sprite player = phone.player();
		Phone.setHealth(player, 20);
		boolean[] pickups = (boolean[]) phone.get("pickupActive");
		player.setPosition(240, player.getY()); // at the pickup at x 252
		Thread.sleep(300);
		// White at (64, 150) is the down-arrow hint drawn while the player stands at a pickup.
		assertEquals("down arrow hint", 0xffffff, phone.pixel(64, 150));
		assertTrue(pickups[0]);

		// Holding DOWN takes the pickup, which restores health to the full 50.
		phone.hold(Phone.DOWN, 200);
		assertTrue(phone.waitFor(() -> !pickups[0], 2000));
		assertEquals(50, Phone.health(player));
		Thread.sleep(300);
		assertNotEquals("hint gone", 0xffffff, phone.pixel(64, 150));
	}

	@Test
	public void bossLevelPickupComesBackAndTheBossTakesOneWhenGuarding() throws Exception {
		phone = Phone.atMenu();
		phone.toBossLevel();
		Sprite player = phone.player();
		boolean[] pickups = (boolean[]) phone.get("pickupActive");
		Phone.setHealth(player, 20);
		player.setPosition(280, player.getY()); // at the pickup at x 300
		// This also waits for the player to stay at x 280, so that DOWN is pressed while still on
		// the pickup.
		assertTrue(phone.waitFor(() -> pickups[1] && player.getX() == 280, 2000));
		phone.hold(Phone.DOWN, 200);
		assertTrue(phone.waitFor(() -> !pickups[1], 2000));
		long taken = System.currentTimeMillis();
		assertEquals(50, Phone.health(player));
		assertTrue("comes back", phone.waitFor(() -> pickups[1], 8000));
		// The pickup comes back more than 4 seconds after it was taken, and within 8 seconds.
		assertTrue("after its delay", System.currentTimeMillis() - taken > 4000);

		Sprite boss = phone.enemy(0);
		player.setPosition(180, player.getY()); // off both pickups
		// With its health lowered, the boss goes to the pickup at x 72 and takes it, which
		// restores its 50 health.
		Phone.setHealth(boss, 20);
		assertTrue("boss took the pickup at x 72", phone.waitFor(() -> !pickups[0], 20000));
		assertEquals(50, Phone.health(boss));
	}

	@Test
	public void bossTakesKicksAndWhenBeatenTheRightEdgeEndsTheGame() throws Exception {
		phone = Phone.atMenu();
		phone.toBossLevel();
		Sprite player = phone.player();
		Sprite boss = phone.enemy(0);
		int bossStart = boss.getX();
		// The player's health dropping shows that the boss walked up to the player and kicked.
		assertTrue("boss closed in and kicked", phone.waitFor(() -> Phone.health(player) < 50, 10000));
		assertNotEquals(bossStart, boss.getX());
		fight(player, boss, 50);
		assertTrue("kick took the boss's health", Phone.health(boss) < 50);

		// no pickups from here on, so that the boss cannot heal
		long[] respawnTimes = (long[]) phone.get("respawnTimes");
		boolean[] pickups = (boolean[]) phone.get("pickupActive");
		for (int i = 0; i < pickups.length; i++) {
			// Long.MAX_VALUE keeps any pickup from coming back. Clearing pickupActive also removes
			// the pickups already lying on the level.
			respawnTimes[i] = Long.MAX_VALUE;
			pickups[i] = false;
		}
		Phone.setHealth(boss, 1);
		fight(player, boss, 1);
		assertTrue(Phone.health(boss) <= 0);
		// Once the boss is beaten, walking right to the edge ends the game in state 5.
		phone.down(Phone.RIGHT);
		assertTrue(phone.waitFor(() -> phone.state() == 5, 10000));
		phone.up(Phone.RIGHT);
		String[] lines = (String[]) phone.get("wrappedLines"); // in 10 pixel characters
		// The congratulation is wrapped into 10-pixel characters, so it is split over the first
		// two lines.
		assertEquals("CONGRATULATIONS!!!", lines[0] + lines[1]);
		assertTrue((Boolean) phone.get("nameEntryActive"));
	}

	/** Walks up to the boss and low-kicks it, which a guard does not stop, while its health stays at the given value. */
	private void fight(Sprite player, Sprite boss, int health) throws InterruptedException {
		// Stops when the boss's health leaves the given value, or after 200 rounds.
		for (int i = 0; i < 200 && Phone.health(boss) == health; i++) {
			int toBoss = boss.getX() < player.getX() ? Phone.LEFT : Phone.RIGHT;
			// Farther than 40 pixels, the player walks 100 ms toward the boss. Closer than that,
			// the player taps toward it to face it, then kicks with FIRE while holding DOWN.
			if (Math.abs(boss.getX() - player.getX()) > 40) {
				phone.hold(toBoss, 100);
			} else {
				phone.press(toBoss, 60);
				phone.down(Phone.DOWN);
				phone.press(Phone.FIRE, 150);
				phone.up(Phone.DOWN);
			}
			// Health is reset every round so that the player outlasts the fight.
			Phone.setHealth(player, 50);
		}
	}
}
