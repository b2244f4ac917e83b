/*
 * Starts the browser from the container's list, polls up to ten seconds for it to finish loading,
 * then checks that its canvas is shown and dotCount is at least 8.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import multime.Suite;

import org.junit.Test;

public class BrowserStartTest {
    @Test
    public void startsToItsFirstPageScreen() throws Exception {
        Suite.choose("unnamed.Browser");
        for (int i = 0; i < 100 && (Browser.game == null || !Browser.game.fullyLoaded); i++) {
            Thread.sleep(100);
        }
        assertTrue(Suite.current() instanceof BaseCanvas);
        assertTrue(Browser.game.fullyLoaded);
        assertTrue(BaseCanvas.dotCount >= 8);
    }
}
