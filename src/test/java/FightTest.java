/*
 * Plays fights through keys sent to the emulated phone and reads the game's own fields by
 * reflection. The tests cover kicks and enemy respawns, the kick modes chosen by the direction
 * held with FIRE, turning jumps, and name entry after a game over. Each test starts at the main
 * menu with empty record stores. Each test polls with waitFor, because the game moves on its own
 * threads. After each test, close stops the game loop.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.Test;

public class FightTest {

	private Phone phone;

	/**
	 * Runs after a failed test as well, so a game left in play does not keep its loop going.
	 */
	@After
	public void close() {
		phone.close();
	}

	@Test
	public void kicksAndAttacksTakeHealthAndABeatenEnemyComesBackFurtherOn() throws Exception {
		phone = Phone.atMenu();
		phone.newGame();
		Sprite player = phone.player();
		Sprite enemy = phone.enemy(0);
		// Walks right until the enemy is within 60 pixels, then stands still so that the enemy can
		// attack.
		phone.down(Phone.RIGHT);
		assertTrue("walked up to", phone.waitFor(() -> enemy.getX() - player.getX() < 60, 10000));
		phone.up(Phone.RIGHT);
		// Every fighter starts with 50 health, so any hit brings the player below 50.
		assertTrue("enemy hit the player", phone.waitFor(() -> Phone.health(player) < 50, 10000));

		boolean blinked = false;
		// At most 200 FIRE taps, 150 ms apart, which is about 30 seconds. The loop stops as soon
		// as the enemy's health reaches 0.
		for (int i = 0; i < 200 && Phone.health(enemy) > 0; i++) {
			phone.press(Phone.FIRE, 150);
			// A score is only expected once a kick has taken some of the enemy's health.
			if (Phone.health(enemy) < 50)
				assertTrue("score for the kick", phone.num("score") > 0);
		}
		assertEquals("enemy beaten", 0, Phone.health(enemy));
		assertEquals(5, Phone.field(enemy, "state"));
		// The x of the defeat, against which the respawn position is compared.
		int deathX = enemy.getX();
		// Samples every 20 ms for up to 2 seconds while the enemy lies beaten. Any sample with the
		// sprite hidden counts as a blink.
		for (int i = 0; i < 100 && Phone.health(enemy) == 0; i++) {
			blinked |= !enemy.isVisible();
			Thread.sleep(20);
		}
		assertTrue("blinked", blinked);
		// The enemy returns with full health, more than 100 pixels to the right of where it fell.
		assertEquals(50, Phone.health(enemy));
		assertTrue("came back further on", enemy.getX() > deathX + 100);
	}

	@Test
	public void fireWithADirectionGivesTheKicksHelpLists() throws Exception {
		phone = Phone.atMenu();
		phone.newGame();
		Sprite player = phone.player();
		// direction held with FIRE: kick mode and length of its frame sequence (0: picked at random)
		int[][] kicks = { { 0, 1, 0 }, { Phone.UP, 3, 6 }, { Phone.DOWN, 3, 5 }, { Phone.LEFT, 2, 6 }, { Phone.RIGHT, 2, 6 } };
		for (int[] kick : kicks) {
			// State 6 holds while a kick plays, so this waits for the previous kick to end.
			assertTrue(phone.waitFor(() -> (Integer) Phone.field(player, "state") != 6, 3000));
			if (kick[0] != 0)
				phone.down(kick[0]);
			// No wait after the tap, so the mode and frame sequence are read while this kick is
			// still playing.
			phone.press(Phone.FIRE, 0);
			assertTrue(phone.waitFor(() -> (Integer) Phone.field(player, "state") == 6, 1000));
			assertEquals(kick[1], Phone.field(player, "mode"));
			if (kick[2] > 0)
				assertEquals(kick[2], player.getFrameSequenceLength());
			// The direction is released so that it does not carry into the next row of the table.
			if (kick[0] != 0)
				phone.up(kick[0]);
		}
	}

	@Test
	public void upWithLeftOrRightTurnsThatWayAndJumps() throws Exception {
		phone = Phone.atMenu();
		phone.newGame();
		Sprite player = phone.player();
		// the player starts facing right
		int[][] jumps = { { Phone.LEFT, -1 }, { Phone.RIGHT, 1 } };
		for (int[] jump : jumps) {
			assertTrue(phone.waitFor(() -> (Integer) Phone.field(player, "state") == 0, 3000));
			phone.down(jump[0]);
			phone.down(Phone.UP);
			// rising shows that the jump has begun, so both keys can be released.
			assertTrue(phone.waitFor(() -> (Boolean) Phone.field(player, "rising"), 1000));
			phone.up(Phone.UP);
			phone.up(jump[0]);
			assertEquals(jump[1] > 0, Phone.field(player, "facingRight"));
			int x = player.getX();
			assertTrue(phone.waitFor(() -> (Integer) Phone.field(player, "state") == 0, 3000));
			// The product is positive only when the player moved the expected way. For example, a
			// move of -30 pixels times -1 gives 30.
			assertTrue("jumped that way", (player.getX() - x) * jump[1] > 0);
		}
	}

	@Test
	public void gameOverNameEntryPutsTheScoreIntoTheTableAtItsPlace() throws Exception {
		phone = Phone.atMenu();
		// Five stored scores from 500 down to 100, so a score of 250 belongs at the fourth place.
		Phone.write("JScoresDB", Phone.scoreRow("AAA", 500), Phone.scoreRow("BBB", 400), Phone.scoreRow("CCC", 300),
				Phone.scoreRow("DDD", 200), Phone.scoreRow("EEE", 100));
		phone.newGame();
		phone.set("score", 250);
		// A 1.5 second walk into the enemies, then standing still until they win and the state
		// reaches 5.
		phone.down(Phone.RIGHT);
		Thread.sleep(1500);
		phone.up(Phone.RIGHT);
		assertTrue("beaten by the enemies", phone.waitFor(() -> phone.state() == 5, 60000));
		assertTrue((Boolean) phone.get("nameEntryActive"));
		// Only the first textLineCount entries of wrappedLines are joined. Whitespace is
		// collapsed, so the phrase still matches when it wraps across lines.
		String hint = String.join(" ", java.util.Arrays.copyOf((String[]) phone.get("wrappedLines"), phone.num("textLineCount")));
		assertTrue(hint, hint.replaceAll("\\s+", " ").toLowerCase().contains("enter your name"));

		// FIRE with no letters entered leaves name entry open.
		phone.press(Phone.FIRE);
		assertTrue("no empty name", (Boolean) phone.get("nameEntryActive"));
		// Keypad taps 100 ms apart produce the name B-W. CLEAR then removes its last character.
		for (int key : new int[] { '2', '2', '1', '9' })
			phone.press(key, 100);
		assertEquals("B-W", name());
		phone.press(Phone.CLEAR, 100);
		assertEquals("B-", name());
		phone.press(Phone.SOFT_LEFT);
		// SOFT_LEFT saves the name, and the game moves on to the high-score screen, state 2.
		assertTrue(phone.waitFor(() -> phone.state() == 2, 3000));

		String[] names = { "AAA", "BBB", "CCC", "B-", "DDD" };
		int[] scores = { 500, 400, 300, 250, 200 };
		for (int i = 0; i < 5; i++) {
			byte[] row = Phone.record("JScoresDB", i + 1);
			assertEquals(names[i], new String(row, 0, 6).trim());
			// The score sits in bytes 6 and 7, low byte first. For example, 250 is stored as 250
			// and 0.
			assertEquals(scores[i], row[6] & 0xff | (row[7] & 0xff) << 8);
		}
		// scoreNames is filled once the high-score screen has read the store.
		assertTrue(phone.waitFor(() -> phone.get("scoreNames") != null, 3000));
		assertEquals("B-", ((String[]) phone.get("scoreNames"))[3].trim());
	}

	private String name() {
		// Only the first nameLength characters of the playerName buffer form the entered name.
		return new String((char[]) phone.get("playerName"), 0, phone.num("nameLength"));
	}
}
