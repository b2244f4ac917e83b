/*
 * Stand-in for the Siemens device API com.siemens.mp.game.ExtendedImage, which no registry serves:
 * an off-screen image that can be cleared. There is no direct screen to blit to on this host.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ExtendedImage {
    private final Image image;

    public ExtendedImage(Image image) {
        this.image = image;
    }

    /** Fills the image: 0 gives white, any other colour byte black. */
    public void clear(byte color) {
        Graphics g = image.getGraphics();
        g.setColor(color == 0 ? 0xFFFFFF : 0);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
    }

    /** The host has no direct screen access: the image is drawn by the canvas that owns it. */
    public void blitToScreen(int x, int y) {
    }
}
