package unnamed;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Holds the text that the paged editor hands over (CacheManager.pendingText) and works on it:
 * shows it in an editor, keeps it in the record store, empties, copies or drops it. The editor's
 * commands go to listener, which the canvas sets to itself; the screens to return to are kept in
 * editScreen, backScreen and optionsScreen.
 */
public final class Loader {
    private static final String STORE = "ldr";

    public CommandListener listener;
    public CommandListener defaultListener;
    public Displayable editScreen;
    public Displayable backScreen;
    public Displayable optionsScreen;
    /** The editor box of the text; the file manager saves and loads key texts through it. */
    public javax.microedition.lcdui.TextBox keyBox;
    private final Browser2 owner;
    private String text = "";

    public Loader(Browser2 owner) {
        this.owner = owner;
        this.defaultListener = Browser2.mainCanvas;
        this.listener = defaultListener;
        this.backScreen = Browser2.mainCanvas;
    }

    /** Shows the text in the editor. */
    public void start() {
        PagedTextBox box = new PagedTextBox(AppUtil.getString(ColorPickerListener.textBase + 249), text,
                Browser2.maxBytes, Browser2.chunkSize, 0);
        Browser2.mainCanvas.addScreenCommands(box);
        box.setCommandListener(listener);
        editScreen = box;
        keyBox = box;
        Browser2.show(box);
    }

    /** Takes the pending text, if any, and shows it when asked to. */
    public void start(boolean takePending, boolean show) {
        if (takePending && CacheManager.pendingText != null) {
            text = new String(CacheManager.pendingText);
            CacheManager.pendingText = null;
        }
        if (show) {
            start();
        }
    }

    /** Reads the stored text; append adds it to the text held now. */
    public void load(boolean append, boolean show) {
        byte[] data = AppUtil.readStore(STORE);
        String stored = data == null ? "" : AppUtil.utf8(data);
        text = append ? text + stored : stored;
        if (show) {
            start();
        }
    }

    public void clear() {
        text = "";
    }

    public void save() {
        AppUtil.writeStore(STORE, AppUtil.utf8(text));
    }

    public void delete() {
        AppUtil.removeKey(STORE);
    }

    /** Edits the text again under the editor's title. */
    public void rename() {
        start();
    }

    /** Puts the text on the editors' clipboard. */
    public void copy() {
        PagedTextBox.clipboard = text;
    }

    /** A colour palette was loaded: the bars are drawn in it from now on. */
    public void applyColors() {
        Browser2.mainCanvas.repaint();
    }

    public void close() {
        editScreen = null;
        Browser2.show(backScreen);
    }
}
