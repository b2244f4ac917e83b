/*
 * Drives the reader only through its menus and keys, using the static helpers imported from
 * Reader, then checks the saved settings after a restart. The test flips items in several submenus
 * and leaves through the main menu's exit entry. It starts the MIDlet again from the container and
 * asserts each restored Displayable1 field. It then backdates the last activity so the power-off
 * timer ends the MIDlet. The helper methods depend on call order: settings opens a submenu, toggle
 * works inside whatever screen is shown, and leave backs out with two cancels.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Reader.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

import multime.Suite;

/** Every settings menu, kept in options.dat across an exit and a new start; exit and power-off. */
public class ReaderSettingsTest {
    /**
     * Presses SELECT, takes entry 1 of the menu that opens, then entry row of the next screen. A
     * waitFor(3) follows each step, so each choice is made on the screen the previous step opened.
     */
    static void settings(int row) throws Exception {
        press(SELECT);
        waitFor(3);
        choose(1);
        waitFor(3);
        choose(row);
        waitFor(3);
    }

    static void toggle(int... rows) throws Exception {
        for (int row : rows) {
            choose(row);
            waitFor(3);
        }
    }

    /**
     * Undoes the two levels that settings opens: menu(CANCEL) and then press(CANCEL), and then
     * waits with idle() before the next step.
     */
    static void leave() throws Exception {
        menu(CANCEL);
        press(CANCEL);
        idle();
    }

    /**
     * Main-menu entry 5 ends the MIDlet, and the container then shows its List. The loop polls
     * every 50 ms for up to 10 s, and the assert fails if the List never appears within that time.
     */
    static void exit() throws Exception {
        press(SELECT);
        waitFor(3);
        choose(5);
        long end = System.currentTimeMillis() + 10000;
        while (!(Suite.current() instanceof List) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(Suite.current() instanceof List);
    }

    @Test
    public void keepsEverySettingAcrossARestartAndPowersOff() throws Exception {
        put("book.txt", "Some text to read.\n".getBytes("ISO-8859-1"));
        start();
        open("BOOK.TXT");
        settings(2);
        toggle(0, 1, 2, 3, 5, 6, 7, 8, 8, 9, 10);
        menu(CANCEL);
        choose(1);
        waitFor(3);
        toggle(0, 1, 2, 3, 4, 5, 6, 7);
        menu(CANCEL);
        choose(3);
        waitFor(3);
        choose(2);
        waitFor(3);
        choose(4);
        waitFor(3);
        toggle(0, 3);
        menu(CANCEL);
        toggle(5, 6, 7);
        choose(0);
        waitFor(3);
        toggle(0, 1, 7);
        leave();
        assertEquals(0, Displayable1.startPage);
        settings(2);
        toggle(4);
        menu(CANCEL);
        leave();
        exit();

        // Starts the same MIDlet class again; every assert below checks a value that must come
        // back from the saved options rather than a default.
        Suite.choose("unnamed.MIDlet1");
        idle();
        assertEquals("BOOK.TXT", Displayable1.currentPath);
        assertFalse(Displayable1.narrowScreen);
        assertEquals(0, Displayable1.statusBarSide);
        assertFalse(Displayable1.leftIndent);
        assertTrue(Displayable1.topBarVisible);
        assertTrue(Displayable1.invertColors);
        assertEquals(1, Displayable1.rotationBase);
        assertFalse(Displayable1.rotationEnabled);
        assertEquals(1, Displayable1.textColorIndex);
        assertEquals(3, Displayable1.backgroundColorIndex);
        assertEquals(4, Displayable1.bandColorIndex);
        assertEquals(1, Displayable1.lineColorIndex);
        assertFalse(Displayable1.joinLines);
        assertFalse(Displayable1.justify);
        assertFalse(Displayable1.joinHyphenated);
        assertTrue(Displayable1.hyphenation);
        assertTrue(Displayable1.collapseSpaces);
        assertEquals(1, Displayable1.fontSpacing);
        assertTrue(Displayable1.wordWrap);
        assertTrue(Displayable1.fileFound);
        assertEquals(2, Displayable1.fontIndex);
        assertEquals(1300, Displayable1.slideDurations[0]);
        assertEquals(1, Displayable1.slideMode);
        assertEquals(0, Displayable1.pendingSound);
        assertEquals(15, Displayable1.powerOffMinutes);
        assertEquals(40, Displayable1.reminderMinutes);
        assertEquals(1, Displayable1.fontSize);
        assertTrue(Displayable1.upperMap);
        assertEquals(0, Displayable1.startPage);
        assertTrue(Displayable1.pageLoader.font instanceof TMyPngFont);

        // A one-minute limit with the last activity 71 s back is 11 s past due, so the power-off
        // must show the container's List within the 5 s poll.
        Displayable1.powerOffMinutes = 1;
        Displayable1.lastActivityTime = System.currentTimeMillis() - 71000;
        long end = System.currentTimeMillis() + 5000;
        while (!(Suite.current() instanceof List) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(Suite.current() instanceof List);
    }
}
