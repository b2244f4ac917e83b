/*
 * Auto-reset event: signal sets a flag and wakes all waiters, while awaitSignal waits up to the
 * given milliseconds unless the flag is already set, then clears it even on timeout, so a signal
 * sent before the wait is not lost.
 */
package unnamed;

import multime.MultiME;

public class TEvent {

    private boolean signaled = false;

    public synchronized void awaitSignal(long milliseconds) {
        if (!this.signaled) {
            try {
                this.wait(milliseconds);
            }
            catch (Exception e) {
            }
        }
        this.signaled = false;
    }

    public synchronized void signal() {
        if (!this.signaled) {
        }
        this.signaled = true;
        try {
            this.notifyAll();
        }
        catch (Exception exception) {
        }
    }

    static {
        MultiME.classLoaded("TEvent");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TEvent");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
