/*
 * Draws a scrolled window of a tile grid inside the current graphics clip. setPosition picks the
 * map pixel shown at the window's top-left corner. paint shrinks the window to the clip, works out
 * which cells are visible, and draws each non-empty cell from a shared tile image. clear drops the
 * grid so that paint draws nothing. The public fields must be filled in before paint runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    /**
     * Size in pixels of the on-screen window that paint fills, measured from the graphics origin.
     */
    private final int width;
    private final int height;
    public int columns;
    public int originX;
    public int originY;
    public int tileWidth;
    public int tileHeight;
    /**
     * Row-major, with columns entries per row, and it must cover every cell the window can reach.
     * offsetX and offsetY are indexed by tile index minus one and give where that tile sits within
     * tileImage.
     */
    public short[] cells;
    public Image tileImage;
    public char[] offsetX;
    public char[] offsetY;
    
    public TileMap(int width_, int height_)
    {
        width = width_;
        height = height_;
    }
    
    public final void setPosition(int x, int y)
    {
        originX = x;
        originY = y;
    }
    
    public final void paint(Graphics g)
    {
        int drawX = originX;
        int drawY = originY;
        int left = 0;
        int top = 0;
        int drawWidth = width;
        int drawHeight = height;
        int clipX = g.getClipX();

        // Shrinks the window to the graphics clip. left and top keep the screen shift, while drawX
        // and drawY keep the matching map position.
        if (clipX > 0)
        {
            drawX += clipX;
            drawWidth -= clipX;
            left = clipX;
        }

        int overflowRight = (left + drawWidth) - (clipX + g.getClipWidth());

        if (overflowRight > 0)
            drawWidth -= overflowRight;

        int clipY = g.getClipY();

        if (clipY > 0)
        {
            drawY += clipY;
            drawHeight -= clipY;
            top = clipY;
        }

        int overflowBottom = (top + drawHeight) - (clipY + g.getClipHeight());

        if (overflowBottom > 0)
            drawHeight -= overflowBottom;

        if (drawWidth > 0 && drawHeight > 0) 
        {
            if (cells != null)
            {
                int originalClipX = g.getClipX();
                int originalClipY = g.getClipY();
                int originalClipWidth = g.getClipWidth();
                int originalClipHeight = g.getClipHeight();
                // Example with tileWidth 16, drawX 20 and drawWidth 40: columns 1 to 3 are
                // touched, colCount is 2, and the leftmost tile loses 4 pixels, held in
                // lastColOffset.
                int firstCol = drawX / tileWidth;
                int lastCol = (drawX + drawWidth - 1) / tileWidth;
                int firstRow = drawY / tileHeight;
                int lastRow = (drawY + drawHeight - 1) / tileHeight;
                int index = lastCol + lastRow * columns;
                int rowCount = lastRow - firstRow;
                int colCount = lastCol - firstCol;
                int firstColOffset = drawX % tileWidth;
                int firstRowOffset = drawY % tileHeight;
                int lastColOffset = firstColOffset;
                int lastRowOffset = firstRowOffset;

                // Despite its name, this becomes the number of pixels cut from the rightmost tile.
                // In the example, -(4 + 40) % 16 is -12, and adding 16 gives 4, because the
                // columns end at 64 but the window ends at 60.
                firstColOffset = -(firstColOffset + drawWidth) % tileWidth;

                if (firstColOffset < 0)
                    firstColOffset += tileWidth;

                lastRowOffset = -(lastRowOffset + drawHeight) % tileHeight;

                if (lastRowOffset < 0)
                    lastRowOffset += tileHeight;

                // Screen position of the bottom-right tile. In the example it is left - 4 + 32,
                // which equals map x 48 minus drawX 20.
                int tileX = (left - lastColOffset) + colCount * tileWidth;
                int tileY = (top - firstRowOffset) + rowCount * tileHeight;
                int row = rowCount;

                // Cells are walked from the bottom-right visible tile backwards
                while (row >= 0) 
                {
                    int col = colCount;

                    while (col >= 0) 
                    {
                        int cellData = cells[index--];
                        // Low 12 bits hold the 1-based tile index, 0 means empty
                        int tileIndex = cellData & 4095;

                        if (tileIndex > 0)
                        {
                            int clipOffsetX = 0;
                            int clipOffsetY = 0;
                            int clipOffsetRight = 0;
                            int clipOffsetBottom = 0;

                            if (col == 0)
                                clipOffsetX = lastColOffset;

                            if (col == colCount)
                                clipOffsetRight = firstColOffset;

                            if (row == 0)
                                clipOffsetY = firstRowOffset;

                            if (row == rowCount)
                                clipOffsetBottom = lastRowOffset;

                            // Narrows the clip to the tile's visible part, so edge tiles are
                            // trimmed and the rest of tileImage does not spill out.
                            g.setClip(tileX + clipOffsetX, (tileY + clipOffsetY), (tileWidth - clipOffsetX) - clipOffsetRight, (tileHeight - clipOffsetY) - clipOffsetBottom);
                            // Shifts the whole tile image so that the chosen tile's region lands
                            // at tileX, tileY.
                            g.drawImage(tileImage, tileX - offsetX[tileIndex - 1], tileY - offsetY[tileIndex - 1], Graphics.TOP | Graphics.LEFT);
                        }

                        tileX -= tileWidth;
                        col--;
                    }

                    // After colCount + 1 decrements, index sits one left of the first visible
                    // column. This step moves it to the last visible column of the row above.
                    index += (colCount + 1) - columns;
                    tileX += tileWidth * (colCount + 1);
                    tileY -= tileHeight;
                    row--;
                }

                // The loop replaced the clip, so the caller's clip is restored here.
                g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
            }
        }
    }
    
    public final void clear()
    {
        // With cells null, paint skips all drawing.
        cells = null;
        tileImage = null;
        offsetX = (offsetY = null);
    }
}
