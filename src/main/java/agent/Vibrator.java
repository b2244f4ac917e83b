/*
 * Vibrates the device for 500 milliseconds through JAgent.display each time vibrate is called.
 */
package agent;

import multime.MultiME;

public class Vibrator {

    static {
        MultiME.classLoaded("agent.j");
    }

    public static void vibrate() {
        JAgent.display.vibrate(500);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("agent.j");
    }

    public static void staticSuperCleaningRoutine() {}
}
