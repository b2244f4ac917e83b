package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * The status bar at the top or bottom of the page (Displayable1.statusBarSide 1 or 2): the page
 * and the page count on the left, the clock on the right and, while a slideshow runs, its number
 * and a bar that shrinks until the next page.
 */
public class TStatusBar {
    public static int height;
    private static Image image;
    private static long nextUpdate;

    static {
        MultiME.classLoaded("TStatusBar");
    }

    public static String label() {
        if (Displayable1.statusBarSide == 1) {
            return Common.resourceStrings[45] + Common.resourceStrings[92];
        } else if (Displayable1.statusBarSide == 2) {
            return Common.resourceStrings[45] + Common.resourceStrings[93];
        } else {
            return Common.resourceStrings[45] + Common.resourceStrings[10];
        }
    }

    private static int top() {
        return Displayable1.statusBarSide == 1 ? 0 : Displayable1.height - height;
    }

    // Draws the bar; the line that parts it from the page is on the page's side.
    private static void draw() {
        if (image == null || image.getWidth() != Displayable1.width || image.getHeight() != height) {
            image = Image.createImage(Displayable1.width, height);
        }

        Graphics g = image.getGraphics();
        g.setGrayScale(255);
        g.fillRect(0, 0, Displayable1.width, height);
        g.setGrayScale(0);
        int y = 0;
        if (Displayable1.statusBarSide == 1) {
            g.drawLine(0, height - 1, Displayable1.width, height - 1);
        } else {
            g.drawLine(0, 0, Displayable1.width, 0);
            y = 1;
        }

        String page = (Displayable1.position / 128 + 1) + "/" + (Displayable1.currentFile.size / 128 + 1);
        TMenu.font.drawString(g, 1, y, page);
        String clock = Common.timeStamp();
        int clockX = Displayable1.width - 1 - TMenu.font.stringWidth(clock);
        TMenu.font.drawString(g, clockX, y, clock);
        if (Displayable1.slideshowPage > 0) {
            String slot = Integer.toString(Displayable1.slideshowPage);
            int x = 3 + TMenu.font.stringWidth(page);
            TMenu.font.drawString(g, x, y, slot);
            x += TMenu.font.stringWidth(slot) + 2;
            long total = (long) Displayable1.slideDurations[Displayable1.slideshowPage - 1] * TPageLoader.linesPerPage;
            long left = Displayable1.pageTimer - System.currentTimeMillis();
            int room = clockX - 3 - x;
            int length = total > 0 && left > 0 ? (int) (room * Math.min(left, total) / total) : 0;
            g.drawLine(x, height / 2, x + length, height / 2);
        }
    }

    // Called from the idle loop: redraws the bar on the screen about once a second.
    public static void update() {
        long now = System.currentTimeMillis();
        if (Displayable1.statusBarSide == 0 || Displayable1.currentFile == null || now < nextUpdate) {
            return;
        }

        nextUpdate = now + 950L;
        draw();
        Common.drawImageAt(0, top(), image);
    }

    // Puts the bar into the page image about to be shown.
    public static void setPage(Graphics g, Image page) {
        if (Displayable1.statusBarSide == 0) {
            return;
        }

        draw();
        g.setClip(0, 0, page.getWidth(), page.getHeight());
        g.drawImage(image, 0, top(), Graphics.TOP | Graphics.LEFT);
        nextUpdate = System.currentTimeMillis() + 950L;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TStatusBar");
    }

    public static void staticSuperCleaningRoutine() {
        height = 0;
        image = null;
        nextUpdate = 0L;
    }
}
