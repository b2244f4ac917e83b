package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import multime.Suite;

public class ReaderStartTest {
    @Test
    public void startsToTheFirstPage() throws Exception {
        Suite.start();
        Suite.choose("unnamed.MIDlet1");
        long end = System.currentTimeMillis() + 20000;
        while (!(Displayable1.task == 0 && Displayable1.currentFile != null) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        System.out.println("task " + Displayable1.task + " path " + Displayable1.currentPath + " cur " + Suite.current());
        assertSame(MIDlet1.displayable, Suite.current());
        assertEquals("resource:res/nofile.txt", Displayable1.currentPath);
    }
}
