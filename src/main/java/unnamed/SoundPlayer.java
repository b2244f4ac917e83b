package unnamed;

import java.util.TimerTask;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The canvas's background worker, one job per mode. As a timer task: 0 animation frame, 1 closes
 * the loading dialog, 2 repeats a held navigation key, 3 clock tick, 4 submits a numeric field
 * after its alert, 13 download progress frame. As a thread: 7 plays the media of the current page,
 * 9 repaints the canvas once its work is queued.
 */
public final class SoundPlayer extends TimerTask implements Runnable {
    /** True while a media player started by mode 7 plays. */
    public static boolean playing;
    /** True while a player is being prepared for the page that is loading. */
    public static boolean active;
    private static Player player;

    private final BaseCanvas owner;
    private final int mode;
    public NumericTextBox textBox;
    public boolean running;
    private boolean stopped;

    public SoundPlayer(BaseCanvas owner, int mode) {
        this.owner = owner;
        this.mode = mode;
        if (mode == 7 || mode == 9) {
            owner.animator = this;
        }
    }

    public void run() {
        switch (mode) {
            case 0:
            case 13:
                owner.repaint();
                break;
            case 1:
                owner.clearOverlay();
                break;
            case 2:
                if (owner.repeating && owner.keyHeld) {
                    owner.handleKey(owner.lastKey, (int) (System.currentTimeMillis() - owner.deadline));
                } else if (!owner.repeating) {
                    cancel();
                    owner.refreshTask = null;
                }
                break;
            case 3:
                owner.refreshClock();
                owner.repaintFooter();
                break;
            case 4:
                if (textBox != null && owner.currentPage2 != null) {
                    owner.currentPage2.submit(textBox.validator);
                }
                break;
            case 7:
                play();
                break;
            default:
                running = true;
                owner.repaint();
                running = false;
                break;
        }
    }

    private void play() {
        running = true;
        BaseCanvas.featureActive = true;
        try {
            CacheManager page = owner.currentPage2 == null ? null : owner.currentPage2.page;
            if (page != null) {
                setPlaying(false);
                setActive(true);
                Player p = Manager.createPlayer(page.getUrl(true));
                player = p;
                p.realize();
                if (!stopped) {
                    p.start();
                    playing = true;
                }
                setActive(false);
            }
        } catch (Exception e) {
            setActive(false);
        } finally {
            running = false;
            BaseCanvas.featureActive = false;
        }
    }

    /** The path of the job this task reports on: the address of the page that is shown. */
    public String getPath() {
        CacheManager page = owner.currentPage2 == null ? null : owner.currentPage2.page;
        return page == null ? "" : page.getUrl(true);
    }

    public void stop() {
        stopped = true;
        cancel();
        setPlaying(false);
    }

    public static void setPlaying(boolean on) {
        playing = on;
        if (!on && player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }

    /** Switching off drops the player that was being prepared. */
    public static void setActive(boolean on) {
        active = on;
        if (!on && !playing) {
            setPlaying(false);
        }
    }
}
