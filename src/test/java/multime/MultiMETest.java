/*
 * Checks the container on its own: its list starts an application by class name, shows the screen
 * that application set, and returns to the list once the application destroys itself. The second
 * test checks how a missing resource is reported through each entry point. Suite.start launches
 * the container only once per JVM, so both tests share one instance and its list.
 */
package multime;

import static org.junit.Assert.*;

import java.io.IOException;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import multime.io.FakeConnector;

public class MultiMETest {
    /** An application that sets its screen in its constructor and leaves when asked. */
    public static class App extends FakeMIDlet {
        /**
         * Holds the instance the container built from the class name, since launch gives the test
         * no handle on it.
         */
        static App last;
        final Form form = new Form("app");
        int starts;

        public App() {
            last = this;
            // Sets the screen before startApp runs, so the test can check that an early setCurrent
            // is what the container shows.
            FakeDisplay.getDisplay(this).setCurrent(form);
        }

        public void startApp() {
            // Counts startApp calls; after one launch the test expects exactly one.
            starts++;
        }

        public void pauseApp() {
        }

        public void destroyApp(boolean unconditional) {
            // Ending here is what hands the display back; the test then expects the list shown and
            // MultiME.front cleared.
            notifyDestroyed();
        }
    }

    @Test
    public void listStartsAnAppAndShowsTheListWhenItEnds() {
        Suite.start();
        List list = (List) Suite.current();
        assertEquals(4, list.size());
        assertEquals("agent.JAgent", list.getString(0));

        MultiME.instance.launch(App.class.getName());
        App app = App.last;
        assertSame(app.form, Suite.current());
        assertSame(app.form, FakeDisplay.getDisplay(app).getCurrent());
        assertEquals(1, app.starts);
        assertEquals("1.0.0", app.getAppProperty("MIDlet-Version"));

        app.destroyApp(true);
        assertSame(list, Suite.current());
        assertNull(MultiME.front);
    }

    @Test
    public void missingResourcesAreReportedAsTheCallersExpect() throws Exception {
        Suite.start();
        // The same absence is reported two ways: null from getResourceAsStream, an IOException
        // from the connector and from createImage. The existing class read first shows the
        // resource: scheme itself works.
        assertNull(MultiME.getResourceAsStream(getClass(), "res/none.dat", "t"));
        assertNotNull(FakeConnector.openInputStream("resource:multime/MultiME.class"));
        try {
            FakeConnector.openInputStream("resource:res/none.dat");
            fail();
        } catch (IOException expected) {
        }
        try {
            MultiME.createImage("/res/none.png", "t");
            fail();
        } catch (IOException expected) {
        }
    }
}
