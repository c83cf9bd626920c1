package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API, built on MIDP 2.0: draws flipped images with
 * Graphics.drawRegion.
 */
public class DirectGraphics
{
    private final Graphics graphics;

    DirectGraphics(Graphics g)
    {
        graphics = g;
    }

    /**
     * manipulation 8192 flips horizontally and 16384 vertically; both together turn the image
     * half round.
     */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation)
    {
        // MIDP 2.0 transforms: 2 mirror, 1 mirror and rotate 180, 3 rotate 180.
        int transform = 0;
        if (manipulation == 8192)
            transform = 2;
        else if (manipulation == 16384)
            transform = 1;
        else if (manipulation == 24576)
            transform = 3;
        // Rotations and other values draw untransformed, unlike Nokia's API.
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
