package unnamed;

import javax.microedition.lcdui.Font;

import multime.MultiME;

/**
 * Maintains information on fonts and sizing.
 * 
 */
public final class FontSpec {

    // The actual font instance to render with.
    public Font font = null;

    // The leading pixel gap between lines.
    public int leading = 0;

    // The margin to use for this font.
    public int margin = 0;

    static {
        MultiME.classLoaded("cq");
    }

    /**
     * Creates a new instance.
     */
    public FontSpec() {
    }

    /**
     * Creates a new instance with data.
     * 
     * @param family  The font family to use.
     * @param style   The font attributes to apply.
     * @param size    The point size to use.
     * @param leading The leading pixel gap for lines.
     * @param margin  The margin to use for this font.
     */
    public FontSpec(int family, int style, int size, int leading, int margin) {

        // Initialize the font instance.
        this.font = Font.getFont(family, style, size);
        this.leading = leading;
        this.margin = margin;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cq");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
