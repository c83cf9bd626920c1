/*
 * Holds one sprite frame as its own image and draws it at an anchored position, optionally
 * mirrored. setFrame cuts the frame out of the current image and records the size and offsets that
 * draw later uses to place and mirror it.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    private Image image;
    public short width;
    public short height;
    public short anchorX;
	public short anchorY;
    public short offsetX;
	public short offsetY;
    public short sourceX;
	public short sourceY;
    /**
     * Indexed by draw's transform argument, so only values 0 to 3 are valid. Entry 0 is never
     * read, because draw takes the plain path for transform 0.
     */
    private static short[] FLIP_TRANSFORMS = new short[]
    {
        0, 16384, 8192, 24576
    };
    
    Sprite(Image i) 
    {
        image = i;
    }
    
    /**
     * Expects at least ten entries. The region at data[2], data[3] is cut from the current image,
     * not from a fixed sheet, so a second call crops the already cropped frame.
     */
    final void setFrame(short[] data)
    {
        offsetX = data[0];
        offsetY = data[1];
        int newImageX = data[2];
        int newImageY = data[3];
        width = (short)data[4];
        height = (short)data[5];
        anchorX = (short)data[6];
        anchorY = (short)data[7];
        sourceX = (short)data[8];
        sourceY = (short)data[9];
        Image oldImage = image;
        // Fully transparent background so only the copied region shows
        image = DirectUtils.createImage(width, height, 16711935);
        Graphics g = image.getGraphics();
        g.drawImage(oldImage, -newImageX, -newImageY, Graphics.TOP | Graphics.LEFT);
    }
    
    public final void draw(Graphics g, int x, int y, int transform)
    {
        // Bit 2 mirrors horizontally, so the offset is reflected about x. For example, width 10
        // and offsetX -3 give x - 7 instead of x - 3.
        if ((transform & 2) == 0) x += offsetX;
        
        else x += -(width + offsetX);
        
        if ((transform & 1) == 0) y += offsetY;
        
        else y += -(height + offsetY);
        
        if (transform == 0) 
        {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } 
        else 
        {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT, FLIP_TRANSFORMS[transform]);
        }
    }
    
    public final int getWidth()
    {
        return width;
    }
}
