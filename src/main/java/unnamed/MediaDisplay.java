/*
 * Shows one of three full-screen views on a single canvas, and the constructor that runs decides
 * which one: an image viewer, a colour picker that edits one hex digit at a time, or an audio
 * player driven by a background thread. The imageMode and audioMode flags select the view, and
 * both false means the colour picker. paint and keyPressed branch on these flags. In image mode
 * the picture is decoded once in the constructor and then panned, recentred or rescaled by keys.
 * In audio mode the constructor shows the canvas and starts run, which builds a Player and polls
 * it every 250 ms while paint draws volume bars and elapsed time. The fields playing, player and
 * volumeControl are shared between that thread and key handling, and clearing playing ends both
 * the poll loop and the audio view.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import multime.MultiME;

/**
 * Acts as its own PlayerListener, CommandListener and Runnable, so one object receives player
 * events and picker commands and also runs the audio thread.
 */
public final class MediaDisplay extends BaseCanvas implements PlayerListener, CommandListener, Runnable {
    /**
     * Centre point of the drawn image, not its corner, because paint draws with VCENTER|HCENTER
     * anchors.
     */
    private int imageX;
    private int imageY;
    private int imageWidth;
    /**
     * Half sizes let panX and panY turn the centre into edge positions for their clamps.
     */
    private int halfImageWidth;
    private int imageHeight;
    private int halfImageHeight;
    /**
     * Cached screen size, refreshed only by updateMetrics, so it can be stale until the first
     * paint or a full-screen switch.
     */
    private int width;
    private int height;
    /**
     * Pan step of one sixth of the screen; a 240-pixel-wide screen pans 40 pixels per key.
     */
    private int stepX;
    private int stepY;
    private Image image;

    private boolean imageMode;
    private boolean audioMode;
    /**
     * Image mode reads the canvas size on its first paint, when the size is final.
     */
    private boolean initialized = false;
    private Browser2 app;
    /**
     * When true, full-screen mode is switched on at the next paint instead of in the constructor,
     * and metrics are recomputed afterwards.
     */
    private boolean fullScreenPending;

    static {
        MultiME.classLoaded("dg");
    }

    public MediaDisplay(Browser2 browser2, byte[] data, InputStream stream, Image img, boolean fsReady) {
        // Frees heap before decoding, since a large image can raise OutOfMemoryError.
        System.gc();
        this.app = browser2;
        decodeImage(data, stream);
        this.fullScreenPending = fsReady;
        if (!fsReady) {
            setFullScreenMode(true);
        }
        this.imageMode = true;
        this.audioMode = false;
    }

    /**
     * Builds the image from data only; the stream is only closed. Any exception is swallowed and
     * leaves image null, which makes paint return to the main canvas.
     */
    private void decodeImage(byte[] data, InputStream stream) {
        try {
            System.gc();
            if (data != null && data.length > 0) {
                image = decodeImage(data, 0, data.length);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError oom) {
            image = null;
        } finally {
            // Runs whether decoding succeeded or not, dropping the file browser's copy of the raw
            // bytes.
            app.fileBrowser.fileData = null;
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignore) {
                }
            }
        }
        // With a null image the size fields keep their old values, and paint leaves before they
        // are used.
        updateImageMetrics();
    }

    public final void paint(Graphics graphics) {
        if (fullScreenPending) {
            setFullScreenMode(true);
        }
        if (imageMode) {
            // Centres the image on the first paint, once the canvas reports its real size.
            if (!initialized) {
                updateMetrics();
                initialized = true;
            }
            if (image != null) {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
                graphics.drawImage(image, imageX, imageY, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                // A failed decode shows nothing and goes straight back to the main canvas.
                Browser2.show(Browser2.mainCanvas);
            }
        } else if (audioMode) {
            if (playing) {
                int playerTop = height / 4;
                short lineHeight = lineHeight(smallFont, false);
                int playerHeight = playerTop;
                // The player box starts a quarter of the way down and is five small-font lines
                // tall.
                fillGradientRect(graphics, 3, playerHeight, width - 6, lineHeight * 5 + 1, colorTable2[31], colorTable2[32]);
                graphics.setColor(0);
                graphics.drawRect(3, playerHeight, width - 6, lineHeight * 5);
                graphics.setColor(colorTable2[33]);
                String title = fileName;
                int titleHeight = playerTop + lineHeight;
                title = truncateText(smallFont, title, width - 12, false);
                drawText(graphics, smallFont, title, width / 2, titleHeight, 17, colorTable2[31], false);
                graphics.setColor(colorTable2[33]);
                // Bottom line shared by all five volume bars, which grow upward from it.
                int barsBottom = titleHeight + lineHeight * 4;
                for (int level = 1; level <= 5; ++level) {
                    // Fills the bars up to volume / 20; with volume 60 levels 1 to 3 are filled,
                    // and when muted none are. All five outlines are drawn either way.
                    if (!muted && volume / 20 >= level) {
                        // Level n is n * 4 pixels tall, so the tallest bar is 20 pixels.
                        int regionHeight = level * 4;
                        int fillHeight = barsBottom - level * 4;
                        int yPosition = colorTable2[27];
                        // colorTable2[27] holds a packed 0xRRGGBB colour, split here into red, green
                        // and blue starting values for the gradient.
                        int rectHeight = (yPosition >> 16) & 255;
                        int step = (yPosition >> 8) & 255;
                        int intensity = yPosition & 255;
                        // draw the bar as a gradient that darkens line by line
                        for (int py = 0; py < regionHeight; ++py) {
                            graphics.setColor(rectHeight, step, intensity);
                            graphics.drawLine(11, fillHeight + py, 10 + 9, fillHeight + py);
                            if ((rectHeight -= py) < 0 || (step -= py) < 0 || (intensity -= py) < 0) {
                                intensity = step = rectHeight = 0;
                            }
                        }
                    }
                    graphics.setColor(colorTable2[26]);
                    graphics.drawRect(10, barsBottom - level * 4, 10, level * 4);
                }
                graphics.setColor(colorTable2[33]);
                int infoHeight = titleHeight + lineHeight;
                // State 400 is Player.STARTED; the clock shows time since startTime only while the
                // player is actually running.
                title = player != null && player.getState() == 400 ? formatDuration(System.currentTimeMillis() - startTime) : "--.--.--";
                drawText(graphics, smallFont, title, width / 2, infoHeight + lineHeight, 17, colorTable2[32], false);
            } else {
                // Playing is cleared by a stop key or by the run thread, and either way the view
                // closes here.
                System.gc();
                Browser2.show(Browser2.mainCanvas);
            }
        } else {
            // Picker layout: the top third shows the original colour, the next third shows the
            // colour being edited, and the six hex digits sit near the bottom.
            int sectionHeight = height / 3;
            int boxWidth = 6 * charWidth;
            int startX = (width - boxWidth) / 2;
            int bottomY = height - font.getHeight() - 7;
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(originalColor);
            graphics.fillRect(2, 2, width - 4, sectionHeight);
            graphics.setColor(0);
            graphics.drawRect(0, 0, width - 1, sectionHeight + 3);
            // The bitwise complement of the swatch colour keeps the label readable on any
            // background.
            graphics.setColor(~originalColor);
            String hexOriginal = formatHex(originalColor);
            // The x value works out to about width / 2, and anchor 17 (TOP|HCENTER) centres the
            // text there.
            graphics.drawString(hexOriginal, (width - font.stringWidth(hexOriginal)) / 2 + font.stringWidth(hexOriginal) / 2, sectionHeight / 2 - 2, 17);

            graphics.setColor(currentColor);
            // sectionHeight grows by 5 inside this call, so the second swatch starts 5 pixels
            // lower yet keeps the original third of the height.
            graphics.fillRect(2, (sectionHeight += 5) + 2, width - 4, sectionHeight - 5);
            graphics.setColor(0);
            graphics.drawRect(0, sectionHeight, width - 1, sectionHeight + 3 - 5);
            String hexCurrent = formatHex(currentColor);
            // Digits 0-1 are drawn red, 2-3 green and 4-5 blue, matching the RRGGBB channel each
            // one belongs to.
            for (int i = 0; i < hexCurrent.length(); ++i) {
                int colorValue = i < 2 ? 0xFF0000 : (i < 4 ? 0xFF00 : 0xFF);
                graphics.setColor(colorValue);
                graphics.drawSubstring(hexCurrent, i, 1, startX + i * charWidth, bottomY + 4, 20);
                // Marks the digit selected by channelIndex with one bar above it and one below.
                if (i == channelIndex) {
                    graphics.setColor(colorValue);
                    graphics.fillRect(startX + i * charWidth, bottomY + 1, charWidth - 3, 2);
                    graphics.fillRect(startX + i * charWidth, bottomY + font.getHeight(), charWidth - 3, 2);
                }
            }
        }
        // After the deferred switch to full screen, the canvas size has changed, so sizes are read
        // again and the frame is redrawn.
        if (fullScreenPending) {
            fullScreenPending = false;
            updateMetrics();
            repaint();
        }
    }

    /**
     * Also recentres the image, so calling it discards any panning.
     */
    private void updateMetrics() {
        width = getWidth();
        height = getHeight();
        stepX = width / 6;
        stepY = height / 6;
        imageX = width / 2;
        imageY = height / 2;
    }

    private void updateImageMetrics() {
        if (image != null) {
            imageWidth = image.getWidth();
            halfImageWidth = imageWidth / 2;
            imageHeight = image.getHeight();
            halfImageHeight = imageHeight / 2;
        }
    }

    // moves the image horizontally, keeping its edge from leaving the screen
    private void panX(int offset) {
        imageX = imageX + offset;
        // Moving right, the left edge may not pass x=0. Example: width 240, half width 240, imageX
        // 120+40=160 gives a left edge of -80, which is kept; at 280 the left edge would be 40, so
        // imageX is clamped back to 240.
        if (offset > 0) {
            if (imageX - halfImageWidth <= 0) {
                return;
            }
            imageX = halfImageWidth;
        } else {
            if (imageX + halfImageWidth >= width) {
                return;
            }
            imageX = width - halfImageWidth;
        }
    }

    /**
     * Same clamp as panX, applied to the top and bottom edges.
     */
    private void panY(int offset) {
        imageY = imageY + offset;
        if (offset > 0) {
            if (imageY - halfImageHeight <= 0) {
                return;
            }
            imageY = halfImageHeight;
        } else {
            if (imageY + halfImageHeight >= height) {
                return;
            }
            imageY = height - halfImageHeight;
        }
    }

    private void handleImageKey(int keyCode) {
        // Key codes are turned into actions by the main canvas; the values used here are its
        // results.
        int action = Browser2.mainCanvas.translateKey(keyCode);
        switch (action) {
            case -7:
            case -6:
                image = null;
                Browser2.show(Browser2.mainCanvas);
                break;
            case 8:
                imageX = width / 2;
                imageY = height / 2;
                break;
            // Panning only applies when the image is larger than the screen in that axis;
            // otherwise the method returns with no repaint.
            case 5:
                if (width < imageWidth) {
                    panX(-stepX);
                    break;
                }
                return;
            case 2:
                if (width < imageWidth) {
                    panX(stepX);
                    break;
                }
                return;
            case 6:
                if (height < imageHeight) {
                    panY(-stepY);
                    break;
                }
                return;
            case 1:
                if (height < imageHeight) {
                    panY(stepY);
                    break;
                }
                return;
            case 42:
                // Rescales to the current screen: tall images to screen height, others to the
                // height that keeps their shape at screen width. For a 480x320 image on a 240-wide
                // screen that is 320*240/480 = 160.
                updateMetrics();
                try {
                    if (image.getHeight() > image.getWidth()) {
                        image = scaleImage(image, 0, getHeight());
                    } else {
                        image = scaleImage(image, 0, image.getHeight() * getWidth() / image.getWidth());
                    }
                    updateImageMetrics();
                } catch (Exception ignore) {
                } catch (Error oom) {
                    // On an Error such as lack of memory the previous image is kept and only
                    // collection is requested.
                    System.gc();
                }
                break;
            default:
                // Any unhandled action drops the image and leaves the viewer.
                image = null;
                Browser2.show(Browser2.mainCanvas);
        }
        repaint();
    }

    public final void keyPressed(int keyCode) {
        if (BaseCanvas.debugMode) {
            Notifier.debugTrace();
        }
        if (imageMode) {
            handleImageKey(keyCode);
            return;
        }
        // Volume keys apply only once run has a player with a VolumeControl. In audio mode without
        // them, the picker branch below is guarded by !audioMode, so keys only repaint.
        if (audioMode && player != null && volumeControl != null) {
            int volumeAction = Browser2.mainCanvas.mapGameAction(keyCode);
            // Up and down unmute first and move volume by 20 within 0 to 100; at either end they
            // only repaint.
            if (volumeAction == 1) {
                muted = false;
                volumeControl.setMute(false);
                if (volume > 80 || muted) {
                    repaint();
                    return;
                }
                volume += 20;
                volumeControl.setLevel(volume);
            } else if (volumeAction == 6) {
                muted = false;
                volumeControl.setMute(false);
                if (volume < 20 || muted) {
                    repaint();
                    return;
                }
                volume -= 20;
                volumeControl.setLevel(volume);
            } else if (volumeAction == 8) {
                muted = !muted;
                volumeControl.setMute(muted);
            } else {
                // Any other key stops playback. Clearing playing ends run's loop and makes paint
                // return to the main canvas.
                try {
                    stopPlayer();
                } catch (Exception ignore) {
                }
                playing = false;
                System.gc();
            }
        } else {
            int gameAction = getGameAction(keyCode);
            if (gameAction == 2 || gameAction == 5) {
                if (!audioMode) {
                    // Wraps around the six digits, so left from 0 gives (0-1+6)%6 = 5.
                    channelIndex = (channelIndex + (gameAction == 2 ? -1 : 1) + 6) % 6;
                }
            } else if (gameAction == 1 || gameAction == 6) {
                if (!audioMode) {
                    // step the selected hex digit without carrying into the other digits
                    int magicValue = 0x100000 >> channelIndex * 4;
                    int lineHeight = 0xF00000 >> channelIndex * 4;
                    int yOffset = gameAction == 1 ? magicValue : -magicValue;
                    // Adds or subtracts inside the digit's mask only, so that digit wraps without
                    // carry. Example: 0x12F456 at index 2, up: 0x12F456+0x1000 = 0x130456, masked
                    // 0x0000, giving 0x120456.
                    currentColor = currentColor & ~lineHeight | currentColor + yOffset & lineHeight;
                }
            }
        }
        repaint();
    }

    /**
     * Empty overrides keep held and released keys from doing anything in any mode.
     */
    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
    }

    private int originalColor;
    private int currentColor;
    private ColorPickerListener picker;
    private Command backCommand = new Command(AppUtil.getString(1), Command.BACK, 1);
    private Command okCommand = new Command(AppUtil.getString(0), Command.OK, 1);
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, 0, Font.SIZE_LARGE);
    /**
     * Monospace digits share one advance, which is widened by 2 pixels when AppUtil.layoutMode is
     * 2.
     */
    private final int charWidth = AppUtil.layoutMode == 2 ? font.charWidth('0') + 2 : font.charWidth('0');
    /**
     * Selected hex digit, from 0 (most significant) to 5.
     */
    private int channelIndex;

    /**
     * Picker view: no image and no thread. Both colours start at initialColor, and results go to
     * pickerListener through the commands.
     */
    public MediaDisplay(ColorPickerListener pickerListener, boolean fullScreenReady, int initialColor) {
        fullScreenPending = fullScreenReady;
        if (!fullScreenReady) {
            setFullScreenMode(true);
        }
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
        currentColor = initialColor;
        originalColor = initialColor;
        updateMetrics();
        imageMode = false;
        audioMode = false;
        this.picker = pickerListener;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // MultiME gets the first chance to handle a command; when it returns true, the picker does
        // nothing.
        if (MultiME.previewCommandAction(this, command, displayable)) {
            return;
        }
        if (command == backCommand) {
            picker.onCancel();
        } else if (command == okCommand) {
            // OK commits the edit before notifying, then calls onCancel just as Back does.
            originalColor = currentColor;
            picker.onColorPicked(originalColor);
            picker.onCancel();
        }
    }

    /**
     * Pads to six uppercase digits and keeps the last six, so 0 becomes "000000" and 0xFF123456
     * becomes "123456".
     */
    private static String formatHex(int value) {
        String hexValue = Integer.toHexString(value).toUpperCase();
        String formatted = "00000".concat(String.valueOf(hexValue));
        return formatted.substring(formatted.length() - 6);
    }

    private String mediaUrl;
    private String fileName;
    /**
     * Kept in steps of 20 by key handling, and also overwritten from the player's own level on
     * VOLUME_CHANGED.
     */
    private int volume = 20;
    private boolean muted = false;
    private Player player;
    public VolumeControl volumeControl;
    private boolean playing;
    private long startTime;

    /**
     * Audio view: shows itself at once and plays on a new thread. A URL that is null or shorter
     * than 4 characters returns before anything is set, shown or started.
     */
    public MediaDisplay(Browser2 browser2, boolean fsReady, String mediaUrl) {
        if (mediaUrl == null || mediaUrl.length() < 4) {
            return;
        }
        this.fullScreenPending = fsReady;
        if (!fsReady) {
            setFullScreenMode(true);
        }
        updateMetrics();
        this.app = browser2;
        this.mediaUrl = mediaUrl;
        this.imageMode = false;
        this.audioMode = true;
        this.player = null;
        this.fileName = mediaUrl.substring(mediaUrl.lastIndexOf(47) + 1);
        // Set before the canvas is shown, so the first paint draws the player instead of leaving.
        this.playing = true;
        Browser2.show(this);
        this.startTime = System.currentTimeMillis();
        repaint();
        new Thread(this).start();
    }

    /**
     * Tries to play the URL directly first. If that throws, it falls back to opening the file
     * through app.fileSystem with a MIME type taken from the extension. In the finally block it
     * closes whatever player and stream are left.
     */
    public final void run() {
        InputStream input = null;
        try {
            try {
                player = javax.microedition.media.Manager.createPlayer(mediaUrl);
                startPlayer();
            } catch (Exception error) {
                if (player != null) {
                    player.close();
                }
                // fall back to opening the local file as a stream with a type guessed from its extension
                String fileExtension = mediaUrl.toLowerCase();
                String mimeType;
                if (fileExtension.endsWith(FileBrowser.WAV_EXTENSION) || fileExtension.endsWith(FileBrowser.WAVE_EXTENSION)) {
                    mimeType = "audio/x-wav";
                } else if (fileExtension.endsWith(FileBrowser.MP3_EXTENSION)) {
                    mimeType = "audio/mpeg";
                } else if (fileExtension.endsWith(FileBrowser.MID_EXTENSION) || fileExtension.endsWith(FileBrowser.MIDI_EXTENSION) || fileExtension.endsWith(FileBrowser.KAR_EXTENSION)) {
                    mimeType = "audio/midi";
                } else if (fileExtension.endsWith(FileBrowser.AMR_EXTENSION)) {
                    mimeType = "audio/amr";
                } else if (fileExtension.endsWith(FileBrowser.MMF_EXTENSION)) {
                    mimeType = "audio/mmf";
                } else if (fileExtension.endsWith(FileBrowser.IMY_EXTENSION)) {
                    mimeType = "audio/imy";
                } else if (fileExtension.endsWith(FileBrowser.BAS_EXTENSION)) {
                    mimeType = "audio/bas";
                } else if (fileExtension.endsWith(FileBrowser.M4A_EXTENSION)) {
                    mimeType = "audio/x-m4a";
                } else {
                    // Unknown extensions end the thread with playing cleared, so the canvas
                    // returns to the main screen.
                    if (!fileExtension.endsWith(FileBrowser.AAC_EXTENSION)) {
                        playing = false;
                        repaint();
                        return;
                    }
                    mimeType = "audio/x-aac";
                }
                app.fileSystem.setPath(mediaUrl.substring("file://".length()));
                input = app.fileSystem.openInput();
                player = javax.microedition.media.Manager.createPlayer(input, mimeType);
                startPlayer();
            }
            while (playing) {
                // Only REALIZED (200) and STARTED (400) count as live. When media ends the player
                // falls back to PREFETCHED, so stopPlayer runs and clears playing.
                if (player == null || !(player.getState() == 200 || player.getState() == 400)) {
                    stopPlayer();
                } else {
                    try {
                        Thread.sleep(250L);
                    } catch (InterruptedException e) {
                    }
                }
                repaint();
            }
            return;
        } catch (Exception e) {
            playing = false;
        } catch (Error e) {
            playing = false;
        } finally {
            // stopPlayer sets player to null, so this close is reached only when the loop did not
            // stop the player itself.
            Player remaining = player;
            if (remaining != null) {
                remaining.close();
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignore) {
                }
            }
            System.gc();
        }
    }

    /**
     * Realizes and prefetches before asking for the VolumeControl, then applies the saved volume
     * before starting. startTime is reset here so the clock counts from actual playback.
     */
    private void startPlayer() throws MediaException {
        player.addPlayerListener(this);
        player.realize();
        player.prefetch();
        volumeControl = (VolumeControl) player.getControl("VolumeControl");
        volumeControl.setLevel(volume);
        startTime = System.currentTimeMillis();
        repaint();
        player.start();
        repaint();
    }

    /**
     * Called from both the key handler and the run thread; clearing playing is what ends the loop
     * and the view.
     */
    private void stopPlayer() throws MediaException {
        player.stop();
        player.close();
        player = null;
        playing = false;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.VOLUME_CHANGED)) {
            // Keeps the bar display in step with volume changes reported by the player.
            volume = volumeControl.getLevel();
        }
    }

    public static void staticClinitSuperClone() {
        // Reports loading under the same key as the static initializer.
        MultiME.classLoaded("dg");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
