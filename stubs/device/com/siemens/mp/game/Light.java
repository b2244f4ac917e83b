/* Stand-in for the Siemens device API com.siemens.mp.game.Light: this host has no backlight to switch. */
package com.siemens.mp.game;

public class Light {
    public static void setLightOn() {
    }

    public static void setLightOff() {
    }
}
