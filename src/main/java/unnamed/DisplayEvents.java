package unnamed;

/** Told when the browser's canvas is shown or hidden; nothing here needs to know. */
public final class DisplayEvents {
    public static void onCanvasShown() {
    }

    public static void onCanvasHidden() {
    }
}
