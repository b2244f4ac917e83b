/*
 * Runs against one browser canvas, started once for the class, so any state a test changes must be
 * put back before the next test. The tests cover the menu overlay, rotation of the screen and of
 * the keys, the ticking clock, and the footer colours taken from the skin's palette.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menu soft key and navigation, rotation and the clock, through the browser's canvas. */
public class BrowserCanvasTest {
    static BaseCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = BrowserParts.start();
    }

    /**
     * Calls the canvas's own press and release handlers directly, without going through the
     * container's key routing.
     */
    static void press(int keyCode) {
        canvas.__keyPressed(keyCode);
        canvas.__keyReleased(keyCode);
    }

    @Test
    public void menuKeyOpensTheMenuAndLeftClosesIt() {
        // -6 is the code the canvas treats as the menu soft key.
        press(-6);
        assertTrue(canvas.hasOverlay);
        press(canvas.getKeyCode(Canvas.LEFT));
        assertFalse(canvas.hasOverlay);
    }

    @Test
    public void rotationTurnsTheScreenAndTheKeys() {
        int width = canvas.getWidth();
        // One toggle turns the screen by 90 degrees, so the width becomes the rotated height. The
        // three toggles in finally take it through 180 and 270 back to 0, which the last assertion
        // checks.
        canvas.toggleRotation();
        try {
            assertEquals(width, canvas.getRotatedHeight());
            // While rotated, the code of the UP key is translated to LEFT.
            assertEquals(Canvas.LEFT, canvas.translateKey(canvas.getKeyCode(Canvas.UP)));
        } finally {
            canvas.toggleRotation();
            canvas.toggleRotation();
            canvas.toggleRotation();
        }
        assertEquals(0, BaseCanvas.rotation);
    }

    @Test
    public void clockTicks() throws Exception {
        AppUtil.showSeconds = true;
        // Stopping and then starting restarts the clock. The cleared caption lets the loop wait,
        // up to 30 tries of 100 ms, for the clock to write a fresh time. With showSeconds set,
        // that time reads HH:MM:SS.
        canvas.setClockTicking(false);
        canvas.setClockTicking(true);
        canvas.caption = "";
        for (int i = 0; i < 30 && canvas.caption.length() == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(canvas.caption, canvas.caption.matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    /** The palette of /skin.png draws the footer clock in a colour its bar is not. */
    @Test
    public void paletteDrawsTheClockOnItsBarInAnotherColour() {
        canvas.loadSkin(false);
        canvas.caption = "12:00";
        // The clock's text colour is entry 1 of the skin's second colour table.
        int w = canvas.getWidth(), h = canvas.footerHeight, text = BaseCanvas.colorTable2[1];
        Image image = Image.createImage(w, canvas.getHeight());
        canvas.paintFooter(image.getGraphics());
        int[] footer = new int[w * h];
        // Copies only the bottom h rows of the image, where the footer is painted.
        image.getRGB(footer, 0, w, 0, canvas.getHeight() - h, w, h);
        // The mask drops the alpha byte that getRGB returns, so each pixel compares as a plain RGB
        // value with the table entry.
        assertTrue(java.util.Arrays.stream(footer).anyMatch(c -> (c & 0xFFFFFF) == text));
        // Together with the previous check, this shows the clock is drawn in a colour none of the
        // bar colours uses.
        assertTrue(java.util.Arrays.stream(BaseCanvas.barColors).noneMatch(c -> c == text));
    }
}
