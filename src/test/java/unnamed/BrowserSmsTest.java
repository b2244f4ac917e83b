/*
 * Sends a page's SMS request through the canvas and checks the record written to sms.txt in the
 * home folder: the number loses its spaces, brackets and dashes and gains port 5000, a tab comes
 * before the text, and pageUrl then holds AppUtil string 82.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.BrowserParts.*;

import java.io.File;

import multime.Suite;

import org.junit.Test;

/** A page's SMS request sent through the "sms://" connection (the stand-in keeps it in sms.txt). */
public class BrowserSmsTest {
    @Test
    public void pageSendsAnSms() throws Exception {
        Suite.start();
        start();
        page();
        canvas.currentPage2.page.smsAction = true;
        canvas.smsNumber = "+7 (903) 123-45-67";
        canvas.smsText = "Привет";
        canvas.commandAction(BaseCanvas.linkWidget, canvas);
        File sent = new File(System.getProperty("user.home"), "sms.txt");
        for (int i = 0; i < 100 && canvas.pageUrl == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("sms://+79031234567:5000\tПривет\n", read(sent));
        assertEquals(AppUtil.getString(82), canvas.pageUrl);
    }
}
