package unnamed;

import multime.MultiME;

/**
 * The optional device helper (backlight and tracing) that the canvas looks for as class "d";
 * the canvas calls it only when that class is found, and signal() when alerts give feedback.
 */
public final class Notifier {
    private static long traceStart;

    /** Draws attention to an alert: a short backlight flash. */
    public static void signal() {
        if (Browser2.mainCanvas != null && Browser2.mainCanvas.display != null) {
            Browser2.mainCanvas.display.flashBacklight(200);
        }
    }

    /** A key went down: the backlight comes on. */
    public static void onKeyPress() {
        signal();
    }

    public static void onKeyRelease() {
    }

    /** The statistics screen was opened. */
    public static void refresh() {
        signal();
    }

    public static void startTrace() {
        traceStart = System.currentTimeMillis();
    }

    public static void stopTrace() {
        MultiME.out.println("trace " + (System.currentTimeMillis() - traceStart) + " ms");
    }

    public static void debugTrace() {
        MultiME.out.println("trace free " + Runtime.getRuntime().freeMemory());
    }
}
