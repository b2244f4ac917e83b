/*
 * Runs the application lifecycle around one shared BaseCanvas kept in a static field. The first
 * startApp while needsInit is set does the one-time setup, loads settings and data, builds the
 * canvas and starts it; later calls reattach the display and show the canvas again. shutdown saves
 * whatever the flags mark as changed, then sets needsInit and drops the canvas so a later start
 * rebuilds everything.
 */
package unnamed;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class Browser extends FakeMIDlet {
    public static BaseCanvas game = null;
    public boolean paused;
    public static boolean needsInit = true;
    public FakeDisplay display;

    /**
     * A live canvas is reattached and shown; a paused start with no canvas only clears the flag;
     * full setup runs only when needsInit is set.
     */
    public final void startApp() {
        this.display = FakeDisplay.getDisplay(this);
        if (game != null) {
            game.display = this.display;
            silenceAudio(false);
            if (this.paused) {
                this.paused = false;
            }
            game.repaint();
            this.display.setCurrent(game);
        } else if (this.paused) {
            this.paused = false;
        } else if (!needsInit) {
        } else {
            // Cleared before setup so a repeated startApp cannot build a second canvas.
            needsInit = false;
            BaseCanvas.setMidlet(this);
            BaseCanvas.setup();
            AppUtil.loadSettings();
            AppUtil.loadData();
            game = new BaseCanvas(this);
            game.repaint();
            silenceAudio(false);
            if (AppUtil.runInline) {
                // Calling run directly executes the canvas on this thread without starting a new
                // one; the other branch queues it on the display's serial queue.
                new Thread(game).run();
            } else {
                this.display.callSerially(game);
            }
        }
    }

    public final void shutdown(boolean unconditional) {
        if (AppUtil.getPending() != null && !AppUtil.getPending().isEmpty()) {
            AppUtil.savePending(AppUtil.getPending());
        }
        if (BaseCanvas.featureEnabled && BaseCanvas.featureActive) {
            BaseCanvas baseCanvas = game;
            if (baseCanvas.animator != null && baseCanvas.animator.running) {
                baseCanvas.animator.stop();
            }
        }
        CacheManager.flush();
        if (AppUtil.stateChanged) {
            AppUtil.saveState();
        }
        if (BaseCanvas.settingsChanged) {
            AppUtil.saveSettings();
            AppUtil.saveData();
        }
        if (Browser2.verbose) {
            AppUtil.saveLog();
        }
        if (Browser2.dirty) {
            AppUtil.saveChanges();
        }
        AppUtil.closed = true;
        needsInit = true;
        game = null;
        this.display.setCurrent(null);
        System.gc();
        destroyApp(unconditional);
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public final void pauseApp() {
        this.paused = true;
        stopAudio();
    }

    public final void silenceAudio(boolean unused) {
        stopAudio();
    }

    private static void stopAudio() {
        if (SoundPlayer.playing) {
            SoundPlayer.playing = false;
            SoundPlayer.setPlaying(false);
        }
    }

    static {
        MultiME.classLoaded("Browser");
        needsInit = true;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Browser");
        needsInit = true;
    }

    /**
     * Unlike the static initializer this leaves needsInit false, so startApp builds nothing until
     * staticClinitSuperClone sets it again.
     */
    public static void staticSuperCleaningRoutine() {
        game = null;
        needsInit = false;
    }
}
