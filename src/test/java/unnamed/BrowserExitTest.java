package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import multime.Suite;

import org.junit.Test;

/** Exit to the container's list, and the settings kept across a restart. */
public class BrowserExitTest {
    @Test
    public void exitShowsTheListAndARestartKeepsTheRotation() throws Exception {
        BaseCanvas canvas = BrowserParts.start();
        canvas.toggleRotation();
        canvas.commandAction(BaseCanvas.aboutMenu, canvas);
        assertNull(Browser.game);
        assertTrue(Suite.current() instanceof List);
        // A new run starts with the class's defaults: the rotation comes from the record store.
        BaseCanvas.staticClinitSuperClone();
        assertEquals(0, BaseCanvas.rotation);
        canvas = BrowserParts.start();
        assertEquals(90, BaseCanvas.rotation);
        assertTrue(Suite.current() == canvas);
    }
}
