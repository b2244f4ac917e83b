/* Stand-in for the Siemens device API com.siemens.mp.game.Vibrator: this host has no vibrator. */
package com.siemens.mp.game;

public class Vibrator {
    public static void triggerVibrator(int duration) {
    }
}
