/*
 * Stores a grid of tile indices and draws part of it with 12x12 images cut from the shared sheet
 * in LayerUpdateTask. setTile records an index and builds that tile's image the first time it is
 * used. paint turns a pixel point into a starting cell and draws each nonzero cell at the map
 * offset. Stored index n uses image n-1, and 0 means an empty cell.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
   private int offsetX;
   private int offsetY;
   private int tileHeight;
   private int tileWidth;
   private int rows;
   private int columns;
   private int[][] tiles;
   private boolean visible;

   // The requested tile size is ignored; tiles are always 12x12.
   public TileMap(int columns, int rows, int requestedTileWidth, int requestedTileHeight) {
      // The sheet must split into whole 12-pixel tiles, or the constructor throws before any field
      // is set.
      if (LayerUpdateTask.tileSheet.getWidth() % 12 != 0 || LayerUpdateTask.tileSheet.getHeight() % 12 != 0) {
         throw new IllegalArgumentException();
      } else {
         this.columns = columns;
         this.rows = rows;
         // Indexed row first, and every cell starts at 0, which paint skips.
         this.tiles = new int[rows][columns];
         this.tileWidth = 12;
         this.tileHeight = 12;
         this.visible = true;
      }
   }

   public final void setTile(int column, int row, int tileIndex) {
      if (column >= 0 && column < this.columns && row >= 0 && row < this.rows) {
         // tileIndex may equal tileCount because stored indices are one-based.
         if (tileIndex > LayerUpdateTask.tileCount) {
            throw new IndexOutOfBoundsException();
         }

         this.tiles[row][column] = tileIndex;
         --tileIndex;
         // Cut the tile image from the sheet on first use, over a solid background.
         if (tileIndex >= 0 && LayerUpdateTask.tileImages[tileIndex] == null) {
            try {
               LayerUpdateTask.tileImages[tileIndex] = Image.createImage(this.tileWidth, this.tileHeight);
               Graphics graphics;
               (graphics = LayerUpdateTask.tileImages[tileIndex].getGraphics()).setColor(12508659);
               graphics.fillRect(0, 0, this.tileWidth, this.tileHeight);
               // With 8 tiles per row, stored index 11 becomes image 10 at sheet column 2, row 1.
               // The sheet is drawn at (-24,-12) so that tile lands at the image's origin.
               column = -(tileIndex % LayerUpdateTask.tilesPerRow) * this.tileWidth;
               row = -(tileIndex / LayerUpdateTask.tilesPerRow) * this.tileHeight;
               graphics.drawImage(LayerUpdateTask.tileSheet, column, row, 0);
               return;
            } catch (Exception e) {
               return;
            }
         }
      } else {
         throw new IndexOutOfBoundsException();
      }
   }

   public final int getOffsetX() {
      return this.offsetX;
   }

   public final int getOffsetY() {
      return this.offsetY;
   }

   public final int getColumns() {
      return this.columns;
   }

   public final int getRows() {
      return this.rows;
   }

   /**
    * y is ignored, and the vertical offset is always reset to 0.
    */
   public final void setOffsetX(int x, int y) {
      this.offsetX = x;
      this.offsetY = 0;
   }

   public final void paint(Graphics graphics, int x, int y) {
      if (graphics == null) {
         throw new NullPointerException();
      } else if (this.visible) {
         // With x=30 and offsetX=6, drawing starts at column 2, clamped at 0.
         if ((x = (x - this.offsetX) / this.tileWidth) < 0) {
            x = 0;
         }

         if ((y = (y - this.offsetY) / this.tileHeight) < 0) {
            y = 0;
         }

         int endColumn;
         // At most 16 columns and 21 rows are drawn, cut to the map size.
         if ((endColumn = x + 16) > this.columns) {
            endColumn = this.columns;
         }

         int endRow;
         if ((endRow = y + 21) > this.rows) {
            endRow = this.rows;
         }

         for(int column = x; column < endColumn; ++column) {
            for(int row = y; row < endRow; ++row) {
               int tile;
               if ((tile = this.tiles[row][column]) > 0) {
                  --tile;
                  graphics.drawImage(LayerUpdateTask.tileImages[tile], this.offsetX + column * this.tileWidth, this.offsetY + row * this.tileHeight, 0);
               }
            }
         }
      }

   }
}
