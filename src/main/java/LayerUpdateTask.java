import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;

import javax.microedition.lcdui.Image;

/**
 * Timer task loading a level: the tile sheet first, then, on the next run,
 * the level's layers filled from its map data ("/map" + game mode + ".txt":
 * for each layer one line of tile digits per 12 pixel row, '0' for none).
 */
final class LayerUpdateTask extends TimerTask {

	/** The tile sheet and the 12x12 tiles cut from it by TileMap. */
	static Image tileSheet;
	static int tilesPerRow;
	static int tileCount;
	static Image[] tileImages;

	/** Greater than 0 once loading is over. */
	volatile int loadProgress;

	private TileMap[] layers;
	private boolean sheetLoaded;

	LayerUpdateTask(TileMap[] layers) {
		this.layers = layers;
	}

	public final void run() {
		try {
			if (!sheetLoaded) {
				tileSheet = Image.createImage("/tiles.png");
				tilesPerRow = tileSheet.getWidth() / 12;
				tileCount = tilesPerRow * (tileSheet.getHeight() / 12);
				tileImages = new Image[tileCount];
				// The layers follow on the next run, once the level's width is set.
				sheetLoaded = true;
				return;
			}
			InputStream in = getClass().getResourceAsStream("/map" + GameScreen.gameMode + ".txt");
			int rows = (GameScreen.screenHeight + 11) / 12;
			for (int i = 0; i < layers.length; i++) {
				layers[i] = new TileMap(GameScreen.levelWidth / 12, rows, 12, 12);
				for (int row = 0; row < rows; row++) {
					int column = 0;
					for (int c = in.read(); c != '\n' && c != -1; c = in.read())
						layers[i].setTile(column++, row, c - '0');
				}
			}
			in.close();
			loadProgress = 1;
			cancel();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
