/*
 * Keeps a table of selectable fonts and builds font objects from it. initFonts fills four entries
 * from device fonts and up to five from configuration values, giving each a code in sizes that
 * createFont switches on; findIndex maps a code back to its entry. names, sizes and loaded are
 * parallel arrays with count entries in use from index 0, and initFonts must run before the other
 * two methods.
 */
package unnamed;

import javax.microedition.lcdui.Font;

import multime.MultiME;

public class TFontManager {

    public static String[] names;
    public static int[] sizes;
    public static boolean[] loaded;
    public static int count = 0;
    /**
     * Stays 5 when no configured font exists, otherwise holds the 0-based number of the last one
     * read.
     */
    public static int lastIndex = 0;
    /**
     * Set by createFont when a configured font failed to load and a built-in font took its place.
     */
    public static boolean fallbackUsed = false;
    private static TMyFont defaultFont = null;

    public static void initFonts(TMyFont defaultFont) {
        TFontManager.defaultFont = defaultFont;
        // MIDP constants: face 0 is system, style 0 plain, and sizes 8, 0 and 16 are small, medium
        // and large.
        int smallHeight = Font.getFont(0, 0, 8).getHeight();
        int mediumHeight = Font.getFont(0, 0, 0).getHeight();
        int largeHeight = Font.getFont(0, 0, 16).getHeight();
        hxshared.collectGarbage();
        // Names show the height minus 2, so a small height of 12 gives "Std 10"; codes 5 to 8 tell
        // createFont to build the matching built-in font.
        TFontManager.names[0] = new String(new StringBuffer().append("Std ").append(smallHeight - 2).toString());
        TFontManager.sizes[0] = 5;
        TFontManager.loaded[0] = true;
        TFontManager.names[1] = new String(new StringBuffer().append("Std ").append(smallHeight - 2).append("(Bold)").toString());
        TFontManager.sizes[1] = 6;
        TFontManager.loaded[1] = true;
        TFontManager.names[2] = new String(new StringBuffer().append("Std ").append(mediumHeight - 2).toString());
        TFontManager.sizes[2] = 7;
        TFontManager.loaded[2] = true;
        TFontManager.names[3] = new String(new StringBuffer().append("Std ").append(largeHeight - 2).toString());
        TFontManager.sizes[3] = 8;
        TFontManager.loaded[3] = true;
        TFontManager.count = 4;
        TFontManager.lastIndex = 5;
        // Reads font1 to font5 into entries 4 to 8 with codes 0 to 4, stopping at the first
        // missing key so any later ones are ignored.
        for (int i = 0; i <= 4; ++i) {
            String string = hxshared.getConfigValue(new StringBuffer().append("font").append(i + 1).toString());
            if (string == null) {
                return;
            }
            TFontManager.names[4 + i] = new String(string);
            TFontManager.sizes[4 + i] = i;
            TFontManager.lastIndex = i;
            // loaded keeps what isPngFont reports for the resource; createFont does not read it.
            TFontManager.loaded[4 + i] = TMyPngFont.isPngFont(new StringBuffer().append("resource:res/").append(names[4 + i]).append(".fnt").toString());
            ++TFontManager.count;
        }
    }

    /**
     * Builds a new font for an entry, passing by, by2 and Displayable1's settings through; an
     * exception outside the inner handlers, such as an index beyond the 20-entry arrays, returns
     * the default font given to initFonts.
     */
    public static TMyFont createFont(int index, byte by, byte by2) {
        TFontManager.fallbackUsed = false;
        TMyFont tMyFont = null;
        try {
            switch (TFontManager.sizes[index]) {
                case 0: 
                case 1: 
                case 2: 
                case 3: 
                // Configured fonts load from resource:res/<name>.fnt; if that throws, a built-in
                // font with fixed colour indexes 0 and 1 is used and fallbackUsed is set.
                case 4: {
                    try {
                        tMyFont = new TMyPngFont(new StringBuffer().append("resource:res/").append(TFontManager.names[index]).append(".fnt").toString(), by, Displayable1.upperMap, by2, Displayable1.invertColors);
                        tMyFont.id = TFontManager.sizes[index];
                    }
                    catch (Exception exception) {
                        TFontManager.fallbackUsed = true;
                        tMyFont = new TMyStdFont(0, 8, 5, by, Displayable1.upperMap, by2, Displayable1.invertColors, 0, 1);
                    }
                    break;
                }
                // Built-in codes use the colour indexes from Displayable1 instead of the fixed
                // fallback pair.
                case 5: {
                    tMyFont = new TMyStdFont(0, 8, 5, by, Displayable1.upperMap, by2, Displayable1.invertColors, Displayable1.textColorIndex, Displayable1.backgroundColorIndex);
                    break;
                }
                case 6: {
                    tMyFont = new TMyStdFont(1, 8, 6, by, Displayable1.upperMap, by2, Displayable1.invertColors, Displayable1.textColorIndex, Displayable1.backgroundColorIndex);
                    break;
                }
                case 7: {
                    tMyFont = new TMyStdFont(0, 0, 7, by, Displayable1.upperMap, by2, Displayable1.invertColors, Displayable1.textColorIndex, Displayable1.backgroundColorIndex);
                    break;
                }
                case 8: {
                    tMyFont = new TMyStdFont(0, 16, 8, by, Displayable1.upperMap, by2, Displayable1.invertColors, Displayable1.textColorIndex, Displayable1.backgroundColorIndex);
                    break;
                }
                // Other codes take the name as the full resource path.
                default: {
                    try {
                        tMyFont = new TMyPngFont(TFontManager.names[index], by, Displayable1.upperMap, by2, Displayable1.invertColors);
                    }
                    catch (Exception exception) {
                        TFontManager.fallbackUsed = true;
                        tMyFont = new TMyStdFont(0, 8, 5, by, Displayable1.upperMap, by2, Displayable1.invertColors, 0, 1);
                    }
                }
            }
        }
        catch (Exception exception) {
            tMyFont = defaultFont;
        }
        return tMyFont;
    }

    /**
     * Codes 0 to 8 are unique after initFonts, so the first match is the only one; -1 means no
     * entry has the code.
     */
    public static int findIndex(int size) {
        for (int i = 0; i < TFontManager.count; ++i) {
            if (TFontManager.sizes[i] != size) continue;
            return i;
        }
        return -1;
    }

    static {
        MultiME.classLoaded("TFontManager");
        names = new String[20];
        sizes = new int[20];
        loaded = new boolean[20];
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TFontManager");
        names = new String[20];
        sizes = new int[20];
        loaded = new boolean[20];
    }

    public static void staticSuperCleaningRoutine() {
        names = null;
        sizes = null;
        loaded = null;
        count = 0;
        lastIndex = 0;
        fallbackUsed = false;
        defaultFont = null;
    }
}
