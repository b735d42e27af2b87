/*
 * Exercises the menus through key taps, reading the menu's fields and pixels from the game's
 * offscreen image. The tests cover cursor movement and wrapping, skipping the disabled CONTINUE,
 * the scrolling help and about boxes, the high-score table, volume and vibration options that
 * survive a restart, continue and new-game confirmation, pausing, and exit. The default press
 * waits 600 ms, long enough for menus that look at the keys twice a second. Options and saved
 * progress live in record stores that outlast Phone.restart, so a second run of the MIDlet can
 * check them.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class MenuTest {

	private Phone phone;

	@After
	public void close() {
		phone.close();
	}

	private String[] items() {
		return (String[]) phone.get("menuItems");
	}

	private int index() {
		return phone.num("menuIndex");
	}

	@Test
	public void mainMenuMovesWrapsSkipsDisabledItemsAndChooses() throws Exception {
		phone = Phone.atMenu();
		phone.press(Phone.UP);
		// The main menu has six items, so UP from index 0 wraps to 5, EXIT.
		assertEquals("wraps to EXIT", 5, index());
		phone.press(Phone.DOWN);
		assertEquals(0, index());
		phone.press(Phone.DOWN);
		// SOFT_LEFT chooses an item the same way FIRE does. Here it opens OPTIONS, whose first
		// item is SOUNDS.
		phone.press(Phone.SOFT_LEFT);
		assertEquals("SOUNDS", items()[0]);
		// UP wraps to the last options item, and FIRE on it goes back to the main menu.
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		assertEquals("BACK", "START", items()[0]);

		phone.press(Phone.FIRE);
		// The leading asterisk marks CONTINUE as disabled while nothing is saved.
		assertEquals("*CONTINUE", items()[0]);
		assertEquals("skips the disabled CONTINUE", 1, index());
		phone.press(Phone.UP);
		// From index 1, UP passes the disabled index 0 and wraps to the last item, index 2.
		assertEquals("and wraps past it", 2, index());
		phone.press(Phone.DOWN);
		assertEquals(1, index());
	}

	@Test
	public void helpAndAboutScrollInTheirBoxAndFireReturns() throws Exception {
		phone = Phone.atMenu();
		for (int i = 0; i < 3; i++)
			phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(7, phone.state());
		assertTrue("box open", phone.waitFor(() -> phone.num("introCounter") >= 130, 3000));
		assertEquals("CONTROLS:", ((String[]) phone.get("wrappedLines"))[0]);
		// There are more lines than fit the box, so it can scroll.
		assertTrue(phone.num("textLineCount") > phone.num("linesPerPage"));
		// The white pixel 65 rows below the box's centre row of 80 is the down arrow. The pixel 65
		// rows above is the up arrow, shown once scrolled.
		assertTrue("down arrow", phone.waitFor(() -> phone.pixel(64, 80 + 65) == 0xffffff, 1000));
		phone.hold(Phone.DOWN, 150);
		assertTrue(phone.num("textScroll") > 0);
		assertTrue("up arrow", phone.waitFor(() -> phone.pixel(64, 80 - 65) == 0xffffff, 1000));
		// 500 ms of UP scrolls the text back to its top.
		phone.hold(Phone.UP, 500);
		assertEquals(0, phone.num("textScroll"));
		fireReturnsToTheMenu();

		phone.press(Phone.UP);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		assertEquals(6, phone.state());
		assertEquals(" [ABOUT]", ((String[]) phone.get("wrappedLines"))[0]);
		fireReturnsToTheMenu();
	}

	@Test
	public void highscoresShowTheStoredTopFive() throws Exception {
		phone = Phone.atMenu();
		// One row is stored before the screen opens, so the table reads it from the store.
		Phone.write("JScoresDB", Phone.scoreRow("JO", 300));
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(2, phone.state());
		assertTrue(phone.waitFor(() -> phone.num("introCounter") >= 130, 3000));
		assertEquals("JO", ((String[]) phone.get("scoreNames"))[0].trim());
		assertEquals(300, ((int[]) phone.get("scores"))[0]);
		fireReturnsToTheMenu();
	}

	@Test
	public void optionsSetVolumeAndVibrationAndKeepThemAfterARestart() throws Exception {
		phone = Phone.atMenu();
		Device device = DeviceFactory.getDevice();
		int[] vibrations = { 0 };
		// The device is wrapped so that each vibrate call is counted before being passed on.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
				new Class[] { Device.class }, (proxy, method, args) -> {
					if (method.getName().equals("vibrate"))
						vibrations[0]++;
					return method.invoke(device, args);
				}));
		Object[] music = (Object[]) phone.get("music");
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		assertEquals("OFF", items()[0]);
		// The volume list is OFF, then levels, with MEDIUM at index 2 chosen by default.
		assertEquals("MEDIUM preselected", 2, index());
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(100, phone.num("volume"));
		for (Object player : music)
			assertEquals(100, Phone.field(player, "level"));

		phone.press(Phone.FIRE);
		assertEquals("HIGH preselected", 3, index());
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		// Choosing OFF sets the volume to 0 and leaves no player started.
		assertEquals(0, phone.num("volume"));
		for (Object player : music)
			assertNotEquals(Player.STARTED, ((Player) player).getState());

		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals("ON preselected", 0, index());
		phone.press(Phone.FIRE);
		// Choosing ON vibrates once.
		assertEquals("vibrated once", 1, vibrations[0]);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertFalse((Boolean) phone.get("vibrationOn"));
		// The following keys choose OFF, and no further vibration follows.
		assertEquals("OFF does not vibrate", 1, vibrations[0]);

		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		exit();
		// A restart keeps the record stores, so the options chosen here come back.
		phone = Phone.restart();
		assertEquals(0, phone.num("volume"));
		assertFalse((Boolean) phone.get("vibrationOn"));
		assertNotEquals(Player.STARTED, ((Player) ((Object[]) phone.get("music"))[0]).getState());
	}

	@Test
	public void continueResumesTheSavedLevelAfterARestartAndNewGameAsksFirst() throws Exception {
		phone = Phone.atMenu();
		phone.press(Phone.FIRE);
		// With nothing saved, the cursor rests on index 1, so FIRE starts a new game.
		assertEquals("nothing saved", "*CONTINUE", items()[0]);
		phone.press(Phone.FIRE);
		assertTrue(phone.inPlay());
		phone.set("score", 120);
		phone.walkToEnd();
		assertTrue(phone.inPlay());
		phone.press(Phone.SOFT_RIGHT);
		// UP and FIRE leave the pause menu for the main menu, from which exit quits.
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		exit();

		phone = Phone.restart();
		phone.press(Phone.FIRE);
		assertEquals("CONTINUE", items()[0]);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		// Choosing NEW GAME while a game is saved asks for confirmation first, on screen 5.
		assertEquals(5, phone.num("menuScreen"));
		assertTrue((Boolean) phone.get("newGameRequested"));
		assertArrayEquals(new String[] { "NO", "YES" }, items());
		phone.press(Phone.FIRE);
		// NO returns to the START list, screen 6, with the cursor on CONTINUE.
		assertEquals("NO goes back", 6, phone.num("menuScreen"));
		assertEquals(0, index());
		phone.press(Phone.FIRE);
		assertTrue(phone.inPlay());
		assertEquals(3, phone.num("gameMode"));
		// CONTINUE resumes level 3 with the score of 120 saved when that level was reached.
		assertEquals(120, phone.num("score"));
	}

	@Test
	public void rightSoftKeyOrAHiddenCanvasPausesAndResumeGoesOn() throws Exception {
		phone = Phone.atMenu();
		phone.newGame();
		phone.hold(Phone.RIGHT, 500);
		// The extra wait lets the player stop, so x is steady before pausing.
		Thread.sleep(500);
		int x = phone.player().getX();
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, phone.state());
		assertTrue((Boolean) phone.get("paused"));
		assertEquals("RESUME", items()[0]);
		phone.press(Phone.FIRE);
		assertEquals(13, phone.state());
		// A paused player does not move: after RESUME the player is still at the same x.
		assertEquals(x, phone.player().getX());

		Display display = Display.getDisplay(phone.midlet);
		// Showing another screen hides the canvas, and hiding the canvas pauses the game.
		display.setCurrent(new Form("call"));
		assertTrue(phone.waitFor(() -> phone.state() == 1, 2000));
		// VIBRATIONS as the third item shows that the pause menu, with RESUME, is on screen.
		assertEquals("VIBRATIONS", items()[2]);
		display.setCurrent((Displayable) phone.screen);
		// Time for the canvas to show again, and for the menu to take keys.
		Thread.sleep(300);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		assertEquals("START", items()[0]);
		phone.press(Phone.FIRE);
		assertEquals("RESUME", items()[0]);
		phone.press(Phone.FIRE);
		assertEquals(13, phone.state());
		assertEquals(x, phone.player().getX());
	}

	@Test
	public void exitAsksNoReturnsAndYesEndsTheMidlet() throws Exception {
		phone = Phone.atMenu();
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		assertArrayEquals(new String[] { "NO", "YES" }, items());
		assertTrue((Boolean) phone.get("exitRequested"));
		// FIRE on NO goes back to the main menu.
		phone.press(Phone.FIRE);
		assertEquals("START", items()[0]);
		exit();
		// After YES the loop stops, the music stops, and the MIDlet is no longer registered with
		// the emulator.
		assertFalse((Boolean) phone.get("running"));
		for (Object player : (Object[]) phone.get("music"))
			assertNotEquals(Player.STARTED, ((Player) player).getState());
		assertNull(MIDletBridge.getMIDletContext(phone.midlet));
	}

	/** From the main menu: EXIT, YES. */
	private void exit() throws InterruptedException {
		// On the main menu, UP wraps from START to EXIT, and DOWN in the NO/YES list reaches YES.
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
	}

	/** The text screens look at the keys every 50 ms and see keys held down, as a person presses them. */
	private void fireReturnsToTheMenu() throws Exception {
		assertTrue("box open", phone.waitFor(() -> phone.num("introCounter") >= 130, 3000));
		// FIRE is held for 150 ms so that the screen, which looks every 50 ms, sees it held down.
		// The 700 ms wait covers the menu's key delay.
		phone.hold(Phone.FIRE, 150);
		Thread.sleep(700);
		assertEquals(1, phone.state());
		// menuScreen 0 shows that the same FIRE did not go on to open START.
		assertEquals("fire did not go on into START", 0, phone.num("menuScreen"));
	}
}
