/*
 * Checks the file manager's media screen: a PNG and an upper-case JPG open as images, '*' fits the
 * image to the viewer's width, key -7 returns to the browser canvas, and a MIDI file plays until a
 * key drops its player. The class setup starts the container, writes the test files into drive c/
 * and starts the browser, so every test can open entries through files(2). Private fields of
 * MediaDisplay are read by reflection to see the decoded image and the player.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BrowserParts.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import multime.Suite;

import org.junit.BeforeClass;
import org.junit.Test;

/** The file manager's image viewer and audio player (MediaDisplay). */
public class BrowserMediaTest {
    @BeforeClass
    public static void begin() throws Exception {
        Suite.start();
        // A 600 by 300 image, so the first check reads the width of 600 as decoded, before '*'
        // scales it.
        ImageIO.write(new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "png", new File(drive(), "pic.png"));
        // One note of a quarter second, in a format 0 file.
        Files.write(new File(drive(), "tune.mid").toPath(), new byte[] {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 13, 0, (byte) 0x90, 60, 100, 96, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0, 0});
        start();
    }

    /**
     * The name must match a field declared by MediaDisplay itself, or getDeclaredField throws.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = MediaDisplay.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void imageShownAndFittedWithStar() throws Exception {
        FileBrowser files = files(2);
        files.openEntry("pic.png");
        MediaDisplay viewer = (MediaDisplay) await(MediaDisplay.class);
        assertEquals(600, ((Image) field(viewer, "image")).getWidth());
        viewer.keyPressed('*');
        // After '*' the field holds a new image exactly as wide as the viewer.
        assertEquals(viewer.getWidth(), ((Image) field(viewer, "image")).getWidth());
        viewer.keyPressed(-7);
        // Key -7 leaves the viewer, and the browser's canvas is the shown screen again.
        assertTrue(Suite.current() == canvas);
    }

    @Test
    public void anImageOfAnUpperCaseNameShown() throws Exception {
        // Name and extension in capitals, so the viewer must be chosen whatever the case of the
        // extension.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", new File(drive(), "PHOTO.JPG"));
        FileBrowser files = files(2);
        files.openEntry("PHOTO.JPG");
        MediaDisplay viewer = (MediaDisplay) await(MediaDisplay.class);
        assertEquals(300, ((Image) field(viewer, "image")).getWidth());
        viewer.keyPressed(-7);
    }

    @Test
    public void midiPlaysUntilAKeyStopsIt() throws Exception {
        FileBrowser files = files(2);
        files.openEntry("tune.mid");
        MediaDisplay player = (MediaDisplay) await(MediaDisplay.class);
        // The player is set before it is realized and started.
        Player midi = null;
        // Up to 200 rounds of 20 ms, about four seconds; the field is read again each round
        // because it may still be null or hold a player not yet started.
        for (int i = 0; i < 200 && (midi == null || midi.getState() != Player.STARTED); i++) {
            Thread.sleep(20);
            midi = (Player) field(player, "player");
        }
        assertEquals(Player.STARTED, midi.getState());
        // Any key, '0' here, stops playback and clears the field to null.
        player.keyPressed('0');
        assertEquals(null, field(player, "player"));
    }
}
