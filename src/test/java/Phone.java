import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs RajuFightClub headless in MicroEmulator, as the emulator starts it, and
 * presses its keys the way the emulator sends them. Record stores are files in a
 * home folder under target/, so they outlive a restart of the MIDlet.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

	private static final File HOME = new File("target/home");

	MIDlet midlet;
	Object screen;

	/** Starts the game with no record stores and waits for the main menu. */
	static Phone atMenu() throws Exception {
		// File RMS keeps records under suite-null; deleting them gives each test empty stores.
		File[] stores = new File(HOME, ".microemulator/suite-null").listFiles();
		for (int i = 0; stores != null && i < stores.length; i++)
			stores[i].delete();
		return restart();
	}

	/** Starts the game again, keeping its record stores, and waits for the main menu. */
	static Phone restart() throws Exception {
		HOME.mkdirs();
		// Set before the emulator starts, so its .microemulator folder lands under target/home.
		System.setProperty("user.home", HOME.getAbsolutePath());
		// The MIDlet from a previous start, so the wait below sees the new one.
		MIDlet old = MIDletBridge.getCurrentMIDlet();
		// A 128 by 160 screen, the size the tests' pixel positions are taken in.
		Headless.main(new String[] { "--rms", "file", "--resizableDevice", "128", "160", "RajuFightClub" });
		Phone phone = new Phone();
		phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != old, 10000);
		phone.midlet = MIDletBridge.getCurrentMIDlet();
		phone.screen = field(phone.midlet, "gameScreen");
		phone.waitFor(() -> phone.state() == 1, 20000);
		Thread.sleep(300); // the menu takes keys 200 ms after it shows
		return phone;
	}

	/** Ends the game loop of a MIDlet that a test leaves running. */
	void close() {
		set("running", false);
	}

	private DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	void down(int key) {
		display().keyPressed(key);
	}

	void up(int key) {
		display().keyReleased(key);
	}

	/** Taps a key, then gives the menus, which look at the keys twice a second, time to see it. */
	void press(int key) throws InterruptedException {
		press(key, 600);
	}

	void press(int key, long wait) throws InterruptedException {
		down(key);
		// Down and up go out together; screens that look only at keys held down need hold instead.
		up(key);
		Thread.sleep(wait);
	}

	void hold(int key, long millis) throws InterruptedException {
		down(key);
		Thread.sleep(millis);
		up(key);
	}

	/** From the main menu with nothing saved: START, NEW GAME, until level 1 is played. */
	void newGame() throws Exception {
		press(FIRE);
		press(FIRE);
		inPlay();
	}

	/** Puts the player near the end of the level and walks right until the level is left. */
	void walkToEnd() throws Exception {
		Sprite player = player();
		player.setPosition(num("levelWidth") - 100, player.getY());
		down(RIGHT);
		waitFor(() -> state() != 13, 5000);
		up(RIGHT);
	}

	/** New game, then through the ends of levels 1 and 3 into the boss level. */
	void toBossLevel() throws Exception {
		newGame();
		walkToEnd();
		inPlay();
		walkToEnd();
		inPlay();
	}

	/**
	 * Waits until a level is in play. MicroEmulator runs the game's Timer as its MIDletTimer, whose
	 * thread can miss the notify of a task scheduled just as it starts and then wait for ever: the
	 * level would stay on "Loading...". A notify now and then stands in for the missed one.
	 */
	boolean inPlay() throws Exception {
		return waitFor(() -> {
			Object timer = get("gameTimer");
			if (timer != null) {
				Object tasks = field(timer, "tasks");
				// notify needs the monitor of the object it is called on.
				synchronized (tasks) {
					tasks.notify();
				}
			}
			return state() == 13;
		}, 15000);
	}

	int state() {
		return num("gameState");
	}

	Sprite player() {
		return (Sprite) get("player");
	}

	Sprite enemy(int i) {
		return (Sprite) ((Object[]) get("enemies"))[i];
	}

	static int health(Object fighter) {
		return (Integer) field(fighter, "health");
	}

	static void setHealth(Object fighter, int health) {
		set(fighter, "health", health);
	}

	Object get(String name) {
		return field(screen, name);
	}

	int num(String name) {
		return (Integer) get(name);
	}

	void set(String name, Object value) {
		set(screen, name, value);
	}

	static void set(Object owner, String name, Object value) {
		try {
			find(owner.getClass(), name).set(owner, value);
		} catch (Exception e) {
			// Unchecked, so callers need no throws clause, and a wrong name fails the test.
			throw new AssertionError(e);
		}
	}

	static Object field(Object owner, String name) {
		try {
			return find(owner.getClass(), name).get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static Field find(Class<?> type, String name) throws NoSuchFieldException {
		// Walks up the superclasses, since a field may be declared in a parent class.
		for (; type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static byte[] record(String store, int id) throws Exception {
		// Opened with create true, so a missing store comes back empty rather than failing.
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			return rs.getRecord(id);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Writes records 1, 2, ... of a store, adding those it does not have yet. */
	static void write(String store, byte[]... records) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		for (int i = 0; i < records.length; i++) {
			// Record ids start at 1 and addRecord gives the next one, so i + 1 is the id of row i.
			if (i < rs.getNumRecords())
				rs.setRecord(i + 1, records[i], 0, records[i].length);
			else
				rs.addRecord(records[i], 0, records[i].length);
		}
		rs.closeRecordStore();
	}

	/** A high-score row: name in bytes 0 to 5, score in 6 to 8. */
	static byte[] scoreRow(String name, int score) {
		byte[] row = new byte[14];
		System.arraycopy(name.getBytes(), 0, row, 0, name.length());
		// Low byte first: 500 is stored as 0xF4, 0x01.
		row[6] = (byte) score;
		row[7] = (byte) (score >> 8);
		return row;
	}

	/** The colour the game last drew at x, y of the screen. */
	int pixel(int x, int y) {
		int[] rgb = new int[1];
		((Image) get("offscreenBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	/** Waits until the condition holds; false if it did not within the time. */
	boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Checked before any sleep, so a condition already true returns at once; after that, every
		// 20 ms.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
		return true;
	}
}
