package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.TextBox;

import multime.MultiME;

/**
 * Задача секундомера: держит в заголовке окна набора длину сообщения, максимальный размер и
 * число СМС в виде "<длина>/<максимум>-<СМС> СМС".
 */
public final class LengthWatcher extends TimerTask {
    static {
        MultiME.classLoaded("LengthWatcher");
    }

    /** Символов на СМС, как в профилях по умолчанию (SettingsStore.addDefaultCarriers). */
    private static final int PART = 160;

    private TextBox box;
    private int     maxSize;

    public LengthWatcher(TextBox box, int maxSize) {
        this.box = box;
        this.maxSize = maxSize;
    }

    public final void run() {
        int l = box.size();
        // Counted as SmsSendForm splits the text: an empty message is still one SMS.
        String title = "" + l + "/" + maxSize + "-" + (l == 0 ? 1 : (l - 1) / PART + 1) + " СМС";
        if (!title.equals(box.getTitle())) box.setTitle(title);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("LengthWatcher");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
