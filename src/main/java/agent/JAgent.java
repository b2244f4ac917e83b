/*
 * Boots the agent as a MIDlet: the constructor puts StatusCanvas on screen and runs the startup
 * steps, raising its progress from 20 to 80 while it loads icons, settings, traffic, smileys, the
 * font, contact storage and hot keys. startApp then opens the main menu, and shutdown writes keys,
 * settings, traffic and contacts back before ending the MIDlet. The static fields hold the single
 * instance, the display, the backlight config and the font, plus a shared Timer that callers reach
 * through getTimer and cancelTimer. Hot-key codes move between ItemListCanvas.hotKeyActions and
 * the "keys" record store as decimal strings.
 */
package agent;

import java.util.Timer;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import app.core.RecordStorage;
import app.settings.Settings;
import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class JAgent extends FakeMIDlet implements PlayerListener {
    static {
        MultiME.classLoaded("agent.JAgent");
    }

    static JAgent instance;
    static FakeDisplay display;
    static boolean mediaEnded = true;
    static ConnectionConfig light = null;
    static Font font = null;
    private static Timer timer;

    public JAgent() { super();
        instance = this;

        display = FakeDisplay.getDisplay(this);
        light = ConnectionConfig.create(this);
        MultiME.out.println("LightControl: " + JAgent.light.getLightControl());

        display.setCurrent(StatusCanvas.getInstance());
        StatusCanvas.setStatus("Иконки");
        AgentUi.loadIcons();
        StatusCanvas.setProgress(20);

        StatusCanvas.setStatus("Конфигурация");
        // detectFileSystem also loads the Config map that every Settings getter reads, so it must
        // run before the getters below; passing false skips the class probing.
        Settings.detectFileSystem(false);
        try {
            // The text of setting 10 is decoded by Codec and handed to ByteCodec.parseAccount; any
            // exception on the way is ignored, and startup continues without an account.
            ByteCodec.parseAccount(new String(Codec.decode(Settings.getString(10, null))));
        } catch (Exception e) {}

        StatusCanvas.showInfo = Settings.getBool(31, false);
        // Setting 38 is stored in seconds, so the default 5 gives a 5000 ms backlight timeout,
        // which lightForTimeout uses.
        light.timeout = Settings.getInt(38, 5) * 1000;
        ItemListCanvas.clampHeight = Settings.getBool(37, true);
        ItemListCanvas.setSmilesEnabled(Settings.getBool(41, false));
        StatusCanvas.setProgress(30);

        StatusCanvas.setStatus("Трафик");
        TrafficCounter.loadTraffic();
        StatusCanvas.setProgress(40);

        StatusCanvas.setStatus("Смайлы");
        ItemListCanvas.loadSmiles();
        StatusCanvas.setProgress(50);

        StatusCanvas.setStatus("Шрифты");
        loadFont();
        StatusCanvas.setProgress(60);

        StatusCanvas.setStatus("История");
        ContactManager.loadStorage();
        StatusCanvas.setProgress(70);

        StatusCanvas.setStatus("Клавиши");
        loadKeys();
        StatusCanvas.setProgress(80);
    }

    public void startApp() {
        AgentUi.showMainMenu();
        // When setting 23 is on, PacketSession starts right after the menu is shown.
        if (Settings.getBool(23, false)) {
            PacketSession.start();
        }
    }

    public void pauseApp() {
        MultiME.out.println("PAUSE");
    }

    public void destroyApp(boolean unconditional) {
    }

    /** A key was pressed: the light stays on for its timeout. */
    public void lightForTimeout() {
        light.backlightFor(light.timeout);
    }

    /** The '*' key with manual light (setting 39) switches the light on or off. */
    public void toggleLight() {
        // Any level above zero counts as on and goes to 0; otherwise the light goes to full level
        // 255.
        light.setBacklight(light.level > 0 ? 0 : 255);
    }

    /**
     * Saves keys, settings and traffic, stops PacketSession, saves contacts, then ends the MIDlet;
     * instance is cleared at the end, so this must run at most once.
     */
    public static void shutdown() {
        saveKeys();
        Settings.saveSettings();
        TrafficCounter.saveTraffic();
        PacketSession.stop();
        ContactManager.saveData();
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public static Timer getTimer() {
        // Built lazily, so every caller schedules on the same Timer until cancelTimer drops it.
        if (timer == null) {
            timer = new Timer();
        }
        return timer;
    }

    public static void cancelTimer() {
        if (timer != null) {
            // A cancelled Timer accepts no new tasks, so the field is cleared and the next
            // getTimer builds a fresh one.
            timer.cancel();
            timer = null;
        }
    }

    public void playerUpdate(Player p, String e, Object d) {
        try {
            // Only the end-of-media event is handled: the player is closed and mediaEnded set
            // again; an exception while closing still sets it.
            if (e == PlayerListener.END_OF_MEDIA) {
                p.close();
                mediaEnded = true;
            }
        } catch (Exception ex) {
            mediaEnded = true;
        }
    }

    private void loadFont() {
        font = new Font("/res/font.fnt");
    }

    /**
     * Used when no "keys" record can be read; seven entries, one per hotKeyActions slot.
     */
    private static String[] defaultKeys = new String[] { "0", "0", "8", "0", "0", "0", "0" };

    private static void loadKeys() {
        RecordStorage storage = new RecordStorage("keys");
        String[] keys = storage.loadStrings();
        storage = null;

        // loadStrings returns null when the store is missing or unreadable, for example on a first
        // start, so the defaults fill the first seven slots.
        if (keys == null) {
            keys = defaultKeys;
        }

        // The stored count must not exceed hotKeyActions's length or this throws; a shorter list
        // leaves the remaining slots unchanged.
        for (int i = 0; i < keys.length; i++) {
            // A non-numeric stored entry makes parseInt throw NumberFormatException here.
            ItemListCanvas.hotKeyActions[i] = Integer.parseInt(keys[i]);
        }
        keys = null;
    }

    private static void saveKeys() {
        RecordStorage storage = new RecordStorage("keys");
        // The array length follows hotKeyActions, so the saved list has one entry per slot and
        // loadKeys reads every slot back.
        String[] keys = new String[ItemListCanvas.hotKeyActions.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = String.valueOf(ItemListCanvas.hotKeyActions[i]);
        }
        storage.saveStrings(keys);
        storage = null;
    }

    // Repeats the static initialization when the runtime reloads the class
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("agent.JAgent");
        mediaEnded = true;
        light = null;
        font = null;
        defaultKeys = new String[] { "0", "0", "8", "0", "0", "0", "0" };
    }

    public static void staticSuperCleaningRoutine() {
        // Drops all static references; staticClinitSuperClone later restores the initial values.
        instance = null;
        display = null;
        mediaEnded = false;
        light = null;
        font = null;
        timer = null;
    }
}
