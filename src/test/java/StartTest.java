/*
 * Checks the first two stages of play: the main menu with its music players, then the loading of
 * level 1 after a new game. Level 1 loads its tile layers, fighters and enemies. The tests compare
 * the game's fields with sizes derived from the screen: for example, a 160 pixel screen gives (160
 * + 11) / 12 = 14 rows of 12 pixel tiles.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

public class StartTest {

	private Phone phone;

	@After
	public void close() {
		phone.close();
	}

	@Test
	public void reachesMainMenuWithSoundPlayersMade() throws Exception {
		phone = Phone.atMenu();
		assertEquals(1, phone.state());
		assertArrayEquals(new String[] { "START", "OPTIONS", "HIGHSCORES", "HELP", "ABOUT", "EXIT" },
				(String[]) phone.get("menuItems"));
		Object[] music = (Object[]) phone.get("music");
		assertEquals(3, music.length);
		for (Object player : music)
			assertNotNull(player);
		// The first music player is already playing at the menu.
		assertEquals(Player.STARTED, ((Player) music[0]).getState());
	}

	@Test
	public void newGameLoadsLevelOneLayersPlayerAndEnemies() throws Exception {
		phone = Phone.atMenu();
		phone.newGame();
		assertEquals(13, phone.state());
		assertTrue(((Integer) Phone.field(phone.get("gameTask"), "loadProgress")) > 0);

		Object[] layers = (Object[]) phone.get("layers");
		assertEquals(3, layers.length);
		for (Object layer : layers) {
			// The level is 2880 pixels wide, which gives 240 columns of 12 pixel tiles.
			assertEquals(2880 / 12, Phone.field(layer, "columns"));
			assertEquals(14, Phone.field(layer, "rows"));
		}
		// the layer drawn first covers the whole screen
		for (int[] row : (int[][]) Phone.field(layers[2], "tiles"))
			for (int tile : row)
				assertTrue(tile > 0);
		// the ground starts at the 12 pixel row nearest to the floor the fighters stand on
		int[][] ground = (int[][]) Phone.field(layers[0], "tiles");
		int groundRow = 0;
		while (ground[groundRow][0] == 0)
			groundRow++;
		int floor = ((int[]) Phone.field(phone.player(), "boundsY"))[2];
		// If the floor were at y 130, 130 / 12 = 10.8 would round to ground row 11.
		assertEquals(Math.round(floor / 12f), groundRow);

		assertEquals("tile colour on screen", 0x6e5a3c, phone.pixel(100, 60));

		assertTrue(phone.player().isVisible());
		for (int i = 0; i < 3; i++) {
			Sprite enemy = phone.enemy(i);
			assertTrue(enemy.isVisible());
			assertEquals(50, Phone.health(enemy));
			assertTrue(enemy.getX() > phone.player().getX());
		}
	}
}
