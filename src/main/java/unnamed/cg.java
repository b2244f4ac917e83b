/*
 * Provides the main MIDP canvas that receives key input, along with static helpers for measuring
 * and drawing text, formatting dates and durations, decoding and scaling images, drawing
 * gradients, growing arrays and computing a CRC. The text helpers use the bitmap fonts cached in
 * AppUtil when AppUtil.useBitmapFonts is set and the caller does not force the platform font.
 * Otherwise they use a MIDP Font, corrected by the offsets that measureFontMetrics stores, so
 * initFontCache and measureFontMetrics need to run before text is laid out. Key events go through
 * the three __key methods, which filter them by load state, translate them and pass them to
 * handleKey while starting or stopping scrolling. staticClinitSuperClone sets up the static state
 * and staticSuperCleaningRoutine clears it again.
 */
package unnamed;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import multime.MultiME;
import multime.misc.PublicKeys;

public class cg extends Canvas implements CommandListener, Runnable, PublicKeys {
    public Browser2 engine;
    public static int rotation;
    public Image background;
    public static boolean debugMode;
    public static boolean dirty;
    private Sprite cursorSprite;
    public static boolean debugMode2;
    public static boolean debugMode3;
    public static boolean busy;
    /**
     * Read by scaleImage: when true, the scaled pixels get their top byte set by the red threshold
     * and the image is created with alpha processing.
     */
    private static boolean initialized;
    public static SoftKey homeButton;
    public static SoftKey activeMenu;
    public static Command backCommand;
    public static Command backCommand2;
    public static Command forwardCommand;
    public static Command cmdHome;
    public static Command clearCommand;
    public static Command bookmarkCommand;
    public static Command exportCommand;
    public static Command exitCommand;
    public static Command exitCommand2;
    public static Command cmdSelect;
    public static Command settingsCommand;
    public static Command aboutCommand;
    public static Command optionsCommand;
    /**
     * While true, the key handlers let through only key code 35 (Canvas.KEY_POUND, the '#' key).
     */
    public boolean fullRepaint;
    public long lastActivityTime;
    public boolean hasShadow = false;
    public static int[] digitCodes;
    public static int[] colorBuffer;
    public static int[] labelIds;
    public static SoftKey confirmCommand;
    public static SoftKey helpButton;
    public static SoftKey battleScreen;
    public static SoftKey addressButton;
    public static SoftKey closeButton2;
    public static SoftKey statusScreen;
    public static boolean dialogShown;
    public static boolean keyLocked;
    public static boolean closing;
    public static int[] colorTable;
    public AppUtil[] pageStack;
    public int activeViewIndex;
    public SoundPlayer animator;
    public Timer timer;
    public boolean hasOverlay;
    public int lastKey;
    public long lastInputTime;
    public long deadline;
    public static boolean locked;
    public static boolean showHeader;
    public static boolean initialized2;
    public static SoftKey defaultSoftAction;
    public static SoftKey addressWidget;
    public static SoftKey helpScreen;
    public static SoftKey aboutScreen;
    public static SoftKey backAction;
    public static SoftKey gameOverScreen;
    public static SoftKey closeMenu;
    public static SoftKey aboutMenu;
    public static SoftKey creditsScreen;
    public static SoftKey linkWidget;
    public static SoftKey imageWidget;
    public static SoftKey loadScreen;
    public static SoftKey confirmScreen;
    public static SoftKey errorWidget;
    public static SoftKey helpWidget;
    public static SoftKey footerWidget;
    public static SoftKey aboutWidget;
    public static SoftKey boldFont;
    private SoftKey currentScreen;
    private SoftKey lastMenu;
    public static Font titleFont;
    public static Font smallFont;
    /**
     * All three key handlers ignore input until this is true.
     */
    public boolean fullyLoaded;
    /**
     * A column of gradient colours filled by buildScratchImage; it must hold at least as many
     * entries as the height passed there.
     */
    public static int[] barColors;
    public static int[] colorTable2;
    public boolean digitSeen;
    public static boolean compact;
    public static boolean directMode;
    public static int dotCount;
    public static int menuStep;
    public static int drawStep;
    public static boolean debugLogging;
    /**
     * The wait image, loaded once by showWait and reused on later calls.
     */
    private Image bannerImage;
    /**
     * Set to true while the wait banner is active; cleared by hideWait or when the banner cannot
     * be loaded.
     */
    public boolean keyboardMode;
    public static int frameCount;

    /**
     * Probes for an optional class by name; any exception from Class.forName counts as "not
     * available".
     */
    public static boolean isClassAvailable(String str) {
        try {
            Class.forName(str);
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Pads values below 10 with a leading "0", so 7 gives "07" and 12 gives "12"; values of 100 or
     * more keep all their digits, and negative values also get the "0" prefix.
     */
    private static String twoDigits(int i) {
        return new StringBuffer().append(i < 10 ? new StringBuffer().append("0").append("").toString() : new StringBuffer().append("").append("").toString()).append(i).toString();
    }

    /**
     * Uses the device's default Calendar zone, unlike currentCalendar, which adds
     * AppUtil.timeZoneOffset; with the date flag, 5 March 2024 at 9:07:03 gives "05/03/2024
     * 09:07:03", and without it gives " 09:07:03" with a leading space.
     */
    public static String formatDateTime(long j, boolean z) {
        String stringBuffer;
        String stringBuffer2;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(j));
        if (z) {
            stringBuffer2 = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(twoDigits(calendar.get(5))).append("/").toString()).append(twoDigits(calendar.get(2) + 1)).toString()).append("/").toString();
            // Calendar.YEAR is normally four digits, so twoDigits leaves it unchanged rather than
            // shortening it.
            stringBuffer = twoDigits(calendar.get(1));
        } else {
            stringBuffer = "";
            stringBuffer2 = stringBuffer;
        }
        return new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(stringBuffer2).append(stringBuffer).toString()).append(" ").toString()).append(twoDigits(calendar.get(11))).toString()).append(":").toString()).append(twoDigits(calendar.get(12))).toString()).append(":").toString()).append(twoDigits(calendar.get(13))).toString();
    }

    /**
     * Splits milliseconds into hours, minutes and seconds: 3,725,000 ms is 3725 s, giving hours 1,
     * minutes (3725-3600)/60 = 2 and seconds 5, so the result is " 01:02:05"; hours are not
     * wrapped at 24.
     */
    public static String formatDuration(long j) {
        long j2 = j / 1000;
        int hours = (int) (j2 / 3600);
        return new StringBuffer().append(" ").append(twoDigits(hours)).append(":").append(twoDigits((int) ((j2 - ((hours * 60) * 60)) / 60))).append(":").append(twoDigits((int) (j2 % 60))).toString();
    }

    public static int identity(int i) {
        return i;
    }

    public static void detectJpegSupport() {
        AppUtil.nativeImageDecoding = false;
        if (AppUtil.skipJpegProbe) {
            return;
        }
        try {
            Image image = AppUtil.loadImage("/mini.jpg");
            AppUtil.nativeImageDecoding = image != null && image.getWidth() == 1;
        } catch (Exception | Error unused) {
        }
        AppUtil.nativeImageDecoding = false;
    }

    /**
     * Creates the regular and bold bitmap fonts on first use; if memory runs out it collects
     * garbage and turns bitmap fonts off, so every later width and draw helper takes the platform
     * Font path.
     */
    public static void initFontCache() {
        if (AppUtil.useBitmapFonts) {
            try {
                if (AppUtil.regularFont == null) {
                    AppUtil.regularFont = new AppUtil(false);
                }
                if (AppUtil.boldFont == null) {
                    AppUtil.boldFont = new AppUtil(true);
                }
            } catch (OutOfMemoryError unused) {
                System.gc();
                AppUtil.useBitmapFonts = false;
            }
        }
    }

    /**
     * Picks the cached bitmap font that matches the Font's bold style; it depends on initFontCache
     * having filled both slots.
     */
    public static AppUtil fontFor(Font font) {
        return font.isBold() ? AppUtil.boldFont : AppUtil.regularFont;
    }

    // Renders a probe string and scans its pixels to find the font's vertical offsets.
    public static void measureFontMetrics() {
        // Face 64 is Font.FACE_PROPORTIONAL, and a size of 0 (SIZE_MEDIUM) replaces the configured
        // size while Browser2.busy is set.
        Font font = Font.getFont(64, 0, Browser2.busy ? 0 : AppUtil.fontSize);
        String str = "\u00c3\u2026Ij";
        int stringWidth = font.stringWidth(str);
        int charWidth = font.charWidth(str.charAt(0));
        int height = font.getHeight();
        Image createImage = Image.createImage(stringWidth, height);
        Graphics graphics = createImage.getGraphics();
        int[] iArr = new int[stringWidth];
        // Fills the image with white, then samples pixel (0,0) so the background value is compared
        // exactly as the platform stores it.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, stringWidth, height);
        createImage.getRGB(iArr, 0, 1, 0, 0, 1, 1);
        int i = iArr[0];
        graphics.setColor(0);
        graphics.setFont(font);
        graphics.drawString(str, 0, 0, 0);
        AppUtil.baselineOffset = 0;
        int lastRowOffset = 0;
        boolean z = false;
        AppUtil.topOffset = 0;
        // Scans rows from bottom to top; topOffset comes from the lowest row with ink, and the
        // last value of each tracked offset is the topmost ink row, overall and to the right of
        // the first character.
        for (int i2 = height - 1; i2 >= 0; i2--) {
            createImage.getRGB(iArr, 0, stringWidth, 0, i2, stringWidth, 1);
            for (int i3 = 0; i3 < stringWidth; i3++) {
                if (iArr[i3] != i) {
                    if (!z) {
                        z = true;
                        AppUtil.topOffset = (i2 + 1) - height;
                    }
                    lastRowOffset = -i2;
                    if (i3 >= charWidth) {
                        AppUtil.baselineOffset = -i2;
                    }
                }
            }
        }
        // Example: height 16 with the lowest ink on row 13 gives topOffset -2; topmost ink on row
        // 1 overall but row 3 after the first character gives -1 and -3, which differ, so
        // baselineOffset becomes -1; if they were equal it would be incremented instead.
        AppUtil.baselineOffset = lastRowOffset == AppUtil.baselineOffset ? AppUtil.baselineOffset + 1 : lastRowOffset;
    }

    /**
     * Platform line height is corrected by both measured offsets; with the example above, 16 +
     * (-1) + (-2) gives 13; the flag forces the platform font.
     */
    public static short lineHeight(Font font, boolean z) {
        return (AppUtil.useBitmapFonts && !z) ? fontFor(font).getHeight() : (short) (font.getHeight() + AppUtil.baselineOffset + AppUtil.topOffset);
    }

    /**
     * Like the other width and draw helpers, the boolean forces the platform Font even when bitmap
     * fonts are on.
     */
    public static int charsWidth(Font font, char[] cArr, int i, int i2, boolean z) {
        return (AppUtil.useBitmapFonts && !z) ? fontFor(font).charsWidth(cArr, i, i2) : font.charsWidth(cArr, i, i2);
    }

    public static int stringWidth(Font font, String str, boolean z) {
        return (AppUtil.useBitmapFonts && !z) ? fontFor(font).stringWidth(str) : font.stringWidth(str);
    }

    public static void drawText(Graphics graphics, Font font, String str, int i, int i2, int i3, int i4, boolean z) {
        if (!AppUtil.useBitmapFonts || z) {
            graphics.setFont(font);
            // Shifts y by baselineOffset so platform text lines up with the bitmap-font layout;
            // the fourth int argument is used only by the bitmap path.
            graphics.drawString(str, i, i2 + AppUtil.baselineOffset, i3);
        } else {
            fontFor(font).drawString(graphics, str, i, i2, i3, i4);
        }
    }

    /**
     * Only the bitmap-font path uses the last two ints as a clip; the platform path falls back to
     * drawText and ignores them.
     */
    public static void drawTextWrapped(Graphics graphics, Font font, String str, int i, int i2, int i3, int i4, int i5, int i6, boolean z) {
        if (AppUtil.useBitmapFonts && !z) {
            fontFor(font).drawStringClipped(graphics, str, i, i2, i3, i4, i5, i6);
        } else {
            drawText(graphics, font, str, i, i2, i3, i4, z);
        }
    }

    /**
     * Arguments are the buffer, offset and length; when AppUtil.copyImageData is set and the
     * offset is nonzero, the slice is copied to a new array and the offset becomes 0.
     */
    public static Image decodeImage(byte[] bArr, int i, int i2) {
        byte[] bArr2;
        if (!AppUtil.copyImageData || i == 0) {
            bArr2 = bArr;
        } else {
            bArr2 = new byte[i2];
            System.arraycopy(bArr, i, bArr2, 0, i2);
            i = 0;
        }
        Image image = null;
        // Bytes 1 to 3 equal to 'P','N','G' (the PNG signature), or AppUtil.nativeImageDecoding,
        // send the data to the platform decoder; anything else goes to PngDecoder.
        if ((bArr2[i + 1] == 80 && bArr2[i + 2] == 78 && bArr2[i + 3] == 71) || AppUtil.nativeImageDecoding) {
            image = Image.createImage(bArr2, i, i2);
        } else {
            PngDecoder pngDecoder = new PngDecoder();
            // Returns null when PngDecoder reports -1 or a zero width or height.
            if (pngDecoder.decode(bArr2, i, i2) != -1 && pngDecoder.width > 0 && pngDecoder.height > 0) {
                image = Image.createRGBImage(pngDecoder.rgb, pngDecoder.width, pngDecoder.height, false);
            }
        }
        return image;
    }

    /**
     * Returns the string unchanged if it fits; otherwise it binary-searches for the longest prefix
     * that fits in the width minus the width of "...", then appends "...".
     */
    public static String truncateText(Font font, String str, int i, boolean z) {
        if (stringWidth(font, str, z) <= i) {
            return str;
        }
        int stringWidth = i - stringWidth(font, "...", z);
        char[] charArray = str.toCharArray();
        int length = charArray.length;
        int i2 = -1;
        int i3 = 0;
        // Invariant: a prefix of length i2 fits and a prefix of length length does not (the full
        // string is known to be too wide); the loop ends when they are adjacent, and i3 is the
        // longest fitting prefix, possibly 0.
        while (length - i2 > 1) {
            int i4 = (length + i2) / 2;
            if (charsWidth(font, charArray, 0, i4, z) > stringWidth) {
                length = i4;
            } else {
                i2 = i4;
                i3 = i2;
            }
        }
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(str.substring(0, i3));
        stringBuffer.append("...");
        return stringBuffer.toString();
    }

    /**
     * Steps each channel in 8.8 fixed point from the first colour toward the second over the
     * height, drawing one horizontal line per row and h-1 lines in all; the red shift is not
     * masked, so colours must be plain 0xRRGGBB.
     */
    public static void fillGradientRect(Graphics graphics, int i, int i2, int i3, int i4, int i5, int i6) {
        int i7 = i5 >> 16;
        int i8 = (i5 >> 8) & 255;
        int i9 = i5 & 255;
        int i10 = i6 >> 16;
        int i11 = (i6 >> 8) & 255;
        int i12 = i6 & 255;
        int i13 = i7 << 8;
        int i14 = i8 << 8;
        int i15 = i9 << 8;
        // Example: black to 0xFF0000 over height 5 gives a red step of 0xFF00/5 = 13056, which is
        // 51 per row, so the rows are red 0, 51, 102 and 153.
        int i16 = ((i10 << 8) - i13) / i4;
        int i17 = ((i11 << 8) - i14) / i4;
        int i18 = ((i12 << 8) - i15) / i4;
        int i19 = (i + i3) - 1;
        int i20 = i2 + i4;
        while (i2 < i20 - 1) {
            graphics.setColor(i13 >> 8, i14 >> 8, i15 >> 8);
            graphics.drawLine(i, i2, i19, i2);
            i13 += i16;
            i14 += i17;
            i15 += i18;
            i2++;
        }
    }

    /**
     * Copies the old contents into a new array of the given size, so the size must be at least the
     * old length; null input or a negative size returns the input unchanged.
     */
    public static int[] resizeIntArray(int[] iArr, int i) {
        if (iArr == null || i < 0) {
            return iArr;
        }
        int[] iArr2 = new int[i];
        System.arraycopy(iArr, 0, iArr2, 0, iArr.length);
        return iArr2;
    }

    // Table-driven CRC with the given initial value and polynomial.
    public static int computeCrc(int i, int i2, int i3, byte[] bArr, boolean z) {
        // Builds the reflected 256-entry table, shifting right and XORing the polynomial whenever
        // the low bit is set.
        int[] iArr = new int[256];
        for (int i4 = 0; i4 < 256; i4++) {
            int i5 = i4;
            for (int i6 = 0; i6 < 8; i6++) {
                i5 = (i5 & 1) == 1 ? (i5 >> 1) ^ i2 : i5 >> 1;
                iArr[i4] = i5;
            }
        }
        int i7 = i;
        // The 0xFFFFFF mask clears the bits that the arithmetic shift copies from the sign; the
        // loop processes the first i3-1 bytes, and the flag applies a final bitwise complement.
        for (int i8 = 0; i8 < i3 - 1; i8++) {
            i7 = (16777215 & (i7 >> 8)) ^ iArr[(i7 ^ bArr[i8]) & 255];
        }
        return z ? ~i7 : i7;
    }

    /**
     * Same contract as resizeIntArray, for short arrays.
     */
    public static short[] resizeShortArray(short[] sArr, int i) {
        if (sArr == null || i < 0) {
            return sArr;
        }
        short[] sArr2 = new short[i];
        System.arraycopy(sArr, 0, sArr2, 0, sArr.length);
        return sArr2;
    }

    // Bilinear scaling to the given target height, ignoring the bottom rows given by the second argument.
    public static Image scaleImage(Image image, int i, int i2) {
        if (image == null) {
            return null;
        }
        // The first int is the number of rows dropped from the bottom and the second is the target
        // height; width scales in proportion, and i4 is the source step per target pixel in 1/256
        // units.
        int height = image.getHeight() - i;
        int width = image.getWidth();
        int i3 = width * i2 / height;
        // Example: a 100x50 source scaled to height 25 gives width 100*25/50 = 50 and step
        // 50*256/25 = 512, so every second source pixel is sampled with zero fraction.
        int i4 = height * 256 / i2;
        int i5 = i3 * i2;
        int[] iArr = new int[0];
        try {
            int[] iArr2 = new int[width * height];
            iArr = new int[i5];
            image.getRGB(iArr2, 0, width, 0, 0, width, height);
            for (int i6 = 0; i6 < i2; i6++) {
                int min = Math.min(i6 * i4 / 256, height);
                int i7 = (i6 * i4) - (min * 256);
                for (int i8 = 0; i8 < i3; i8++) {
                    int min2 = Math.min(i8 * i4 / 256, width);
                    int i9 = (i8 * i4) - (min2 * 256);
                    int min3 = Math.min(min2 + 1, width - 1);
                    int min4 = Math.min(min + 1, height - 1);
                    int i10 = iArr2[(width * min) + min2];
                    int i11 = iArr2[(width * min) + min3];
                    int i12 = iArr2[(width * min4) + min2];
                    int i13 = iArr2[(width * min4) + min3];
                    int i14 = (i3 * i6) + i8;
                    iArr[i14] = 0;
                    // Blends the four neighbours for blue, green and red (shifts 0, 8, 16), using
                    // fractional weights 0..255; dividing by 65025 (255*255) normalises the
                    // weights, and alpha is not carried over.
                    for (int i15 = 0; i15 <= 16; i15 += 8) {
                        iArr[i14] += ((colorChannel(i10, i15) * (255 - i9) * (255 - i7)) + (colorChannel(i11, i15) * i9 * (255 - i7)) + (colorChannel(i12, i15) * (255 - i9) * i7) + (colorChannel(i13, i15) * i9 * i7)) / 65025 << i15;
                    }
                }
            }
            if (initialized) {
                for (int i16 = 0; i16 < iArr.length; i16++) {
                    // Subtracting 0x1000000 from a value above 0x800000 sets the top byte to 0xFF
                    // and keeps the low 24 bits, so only pixels with a high red channel become
                    // opaque in the alpha-processed image.
                    if (iArr[i16] > 8388608) {
                        iArr[i16] = iArr[i16] - 16777216;
                    }
                }
            }
        } catch (Exception | OutOfMemoryError unused) {
        }
        return Image.createRGBImage(iArr, i3, i2, initialized);
    }

    private static int colorChannel(int i, int i2) {
        return (i >> i2) & 255;
    }

    /**
     * Scales a two-pixel column made of colorTable2[34] and colorTable2[35] to i rows and copies
     * one column into barColors; the last entry is then replaced by colorTable2[26].
     */
    public static void buildScratchImage(int i) {
        int i2 = 1;
        int[] iArr = new int[3];
        iArr[0] = colorTable2[34];
        iArr[1] = colorTable2[35];
        Image scaleImage = scaleImage(Image.createRGBImage(iArr, 1, 2, false), 0, i);
        scaleImage.getRGB(barColors, 0, i2, 0, 0, i2, i);
        barColors[i - 1] = colorTable2[26];
    }

    /**
     * Shifts the current time by AppUtil.timeZoneOffset hours; for example, an offset of 2 adds
     * 7,200,000 ms before the Calendar is filled.
     */
    public static final Calendar currentCalendar() {
        Date date = new Date();
        date.setTime(date.getTime() + (AppUtil.timeZoneOffset * 60 * 60 * 1000));
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTime(date);
        return calendar;
    }

    public static final String formatDisplayDate(boolean z) {
        Calendar currentCalendar = currentCalendar();
        // DAY_OF_WEEK runs 1 to 7, so the day names are string ids stringBase+310 to
        // stringBase+316; the month names that follow use stringBase+317 to stringBase+328.
        String dayName = AppUtil.getString(ColorPickerListener.stringBase + 309 + currentCalendar.get(7));
        String monthName = AppUtil.getString(ColorPickerListener.stringBase + 316 + currentCalendar.get(2) + 1);
        byte b = (byte) (currentCalendar.get(2) + 1);
        StringBuffer stringBuffer;
        // The flag selects the numeric "day, d/m" form; Swedish and Russian put the day before the
        // month name, and all other languages put the month name first.
        if (z) {
            stringBuffer = new StringBuffer().append(dayName).append(", ").append(currentCalendar.get(5)).append("/").append((int) b);
        } else if (AppUtil.language.startsWith("sv")) {
            stringBuffer = new StringBuffer().append(dayName).append(", ").append(currentCalendar.get(5)).append(" ").append(monthName);
        } else if (AppUtil.language.startsWith("ru")) {
            stringBuffer = new StringBuffer().append(dayName).append(", ").append(currentCalendar.get(5)).append(" ").append(monthName);
        } else {
            stringBuffer = new StringBuffer().append(dayName).append(", ").append(monthName).append(" ").append(currentCalendar.get(5));
        }
        return stringBuffer.toString();
    }

    /**
     * Sets keyboardMode, then loads the wait image once; if loading fails, the flag is cleared
     * again; when asked, it requests a repaint of just the image area and serviceRepaints forces
     * it onto the screen before the caller goes on.
     */
    public final void showWait(boolean z) {
        this.keyboardMode = true;
        try {
            if (this.bannerImage == null) {
                this.bannerImage = MultiME.createImage("/wait.png", "cg");
            }
        } catch (Throwable unused) {
            this.bannerImage = null;
            this.keyboardMode = false;
        }
        if (z && this.bannerImage != null) {
            repaintRotated(0, 0, this.bannerImage.getWidth(), this.bannerImage.getHeight());
            serviceRepaints();
        }
    }

    /**
     * Clears the wait flag and, when asked, repaints the whole canvas so the banner disappears.
     */
    public final void hideWait(boolean z) {
        this.keyboardMode = false;
        if (z) {
            repaint();
        }
    }

    /**
     * Registers the class with MultiME and resets the statics that have initial values, including
     * the key and label tables and the title (bold) and small platform fonts at AppUtil.fontSize.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cg");
        rotation = 0;
        debugMode3 = false;
        digitCodes = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        colorBuffer = new int[]{10, 11, -1, 12, -1, -1, -1, 13, -1, 15};
        labelIds = new int[]{5, 47, 7, 67, 54, 17, 53, 8, 9, 38, ColorPickerListener.stringBase + 153, ColorPickerListener.stringBase + 16, ColorPickerListener.stringBase + 17, ColorPickerListener.stringBase + 18, ColorPickerListener.stringBase + 19, ColorPickerListener.stringBase + 156, ColorPickerListener.stringBase + 159, ColorPickerListener.stringBase + 185, ColorPickerListener.stringBase + 242, ColorPickerListener.stringBase + 245, ColorPickerListener.stringBase + 10, ColorPickerListener.stringBase + 11, ColorPickerListener.stringBase + 13, ColorPickerListener.stringBase + 250, ColorPickerListener.stringBase + 261, ColorPickerListener.stringBase + 271, ColorPickerListener.stringBase + 276};
        colorTable = new int[]{52, 52, 52, 54, 54, 54, 56, 50};
        initialized2 = true;
        titleFont = Font.getFont(64, 1, AppUtil.fontSize);
        smallFont = Font.getFont(64, 0, AppUtil.fontSize);
        compact = false;
        directMode = false;
        dotCount = 0;
        drawStep = 0;
        frameCount = 0;
    }

    /**
     * Key 35 ('#') refreshes lastActivityTime, and while fullRepaint is set it only clears
     * digitSeen; every other key is ignored during fullRepaint.
     */
    public void __keyPressed(int i) {
        if (this.fullyLoaded && (!this.fullRepaint || i == 35)) {
            if (i == 35) {
                this.lastActivityTime = System.currentTimeMillis();
                if (this.fullRepaint) {
                    this.digitSeen = false;
                    return;
                }
            }
            if (busy) {
                StoredFile.onKeyPress();
            }
            // directMode is recomputed on every press from the raw key code, before translation.
            directMode = i == -8 && (AppUtil.deviceType == 3 || AppUtil.clearKeyEnabled);
            int translateKey = translateKey(i);
            // Stops any running scroll before handling, so a new key does not stack on an earlier
            // auto-scroll.
            stopScroll();
            // With AppUtil.actOnRelease, non-navigation keys are left for __keyReleased, so they
            // are handled only once.
            if (AppUtil.actOnRelease && !isNavKey(translateKey)) {
                this.hasShadow = false;
                return;
            }
            checkCheatCode(translateKey);
            handleKey(translateKey, 0);
            this.lastInputTime = System.currentTimeMillis();
            // Only navigation keys start scrolling, and __keyReleased stops it when the same key
            // is let go.
            if (isNavKey(translateKey)) {
                startScroll(translateKey);
            }
        }
    }

    /**
     * Repeats are used only when AppUtil.keyRepeatEnabled is set and only for navigation keys;
     * they are mapped with mapGameAction instead of translateKey, and the time since deadline is
     * passed to handleKey.
     */
    public void __keyRepeated(int i) {
        if (this.fullyLoaded && (!this.fullRepaint || i == 35)) {
            if (handleHashLongPress(i)) {
                return;
            }
            if (AppUtil.keyRepeatEnabled) {
                int mapGameAction = mapGameAction(i);
                this.hasShadow = false;
                if (isNavKey(mapGameAction)) {
                    handleKey(mapGameAction, (int) (System.currentTimeMillis() - this.deadline));
                }
            }
        }
    }

    /**
     * Counterpart of __keyPressed: under actOnRelease, non-navigation keys are handled here; for a
     * navigation key, scrolling stops only if it is the key recorded in lastKey.
     */
    public void __keyReleased(int i) {
        if (this.fullyLoaded && (!this.fullRepaint || i == 35)) {
            if (this.fullRepaint && busy) {
                StoredFile.onKeyRelease();
            }
            if (handleHashLongPress(i)) {
                return;
            }
            int translateKey = translateKey(i);
            if (!AppUtil.actOnRelease || isNavKey(translateKey)) {
                this.hasShadow = false;
                if (translateKey == this.lastKey) {
                    stopScroll();
                }
            } else {
                checkCheatCode(translateKey);
                handleKey(translateKey, 0);
            }
            this.lastInputTime = System.currentTimeMillis();
        }
    }

    /**
     * Resets the static fields to their defaults and drops the static commands, soft keys, fonts
     * and tables so they can be collected, ready for staticClinitSuperClone to set them up again.
     */
    public static void staticSuperCleaningRoutine() {
        rotation = 0;
        debugMode = false;
        dirty = false;
        debugMode2 = false;
        debugMode3 = false;
        busy = false;
        initialized = false;
        homeButton = null;
        activeMenu = null;
        backCommand = null;
        backCommand2 = null;
        forwardCommand = null;
        cmdHome = null;
        clearCommand = null;
        bookmarkCommand = null;
        exportCommand = null;
        exitCommand = null;
        exitCommand2 = null;
        cmdSelect = null;
        settingsCommand = null;
        aboutCommand = null;
        optionsCommand = null;
        digitCodes = null;
        colorBuffer = null;
        confirmCommand = null;
        helpButton = null;
        battleScreen = null;
        addressButton = null;
        closeButton2 = null;
        statusScreen = null;
        dialogShown = false;
        keyLocked = false;
        closing = false;
        locked = false;
        showHeader = false;
        initialized2 = false;
        defaultSoftAction = null;
        addressWidget = null;
        helpScreen = null;
        aboutScreen = null;
        backAction = null;
        gameOverScreen = null;
        closeMenu = null;
        aboutMenu = null;
        creditsScreen = null;
        linkWidget = null;
        imageWidget = null;
        loadScreen = null;
        confirmScreen = null;
        errorWidget = null;
        helpWidget = null;
        footerWidget = null;
        aboutWidget = null;
        boldFont = null;
        titleFont = null;
        smallFont = null;
        barColors = null;
        colorTable2 = null;
        compact = false;
        directMode = false;
        dotCount = 0;
        menuStep = 0;
        drawStep = 0;
        debugLogging = false;
        frameCount = 0;
    }
}
