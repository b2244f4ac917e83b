package agent;

/**
 * The device's light and platform. The light is MIDP's Display.flashBacklight (on for a time, or
 * off with 0); the platform is plain MIDP 2.
 */
public class ConnectionConfig {
    /** How long the light stays on after a key or a new screen, in ms (setting 38). */
    int timeout;
    /** The light's level as last set: 0 off, 255 on. */
    int level;
    private AgentTask lightOff;

    static ConnectionConfig create(JAgent midlet) {
        return new ConnectionConfig();
    }

    String getLightControl() {
        return "Display.flashBacklight";
    }

    /** 7 is MIDP2 in the About screen. */
    int getPlatform() {
        return 7;
    }

    /** The light at this level until it is set again. */
    void setBacklight(int level) {
        this.level = level;
        JAgent.display.flashBacklight(level > 0 ? Integer.MAX_VALUE : 0);
    }

    /** The light on for ms, then off by an AgentTask of ACTION_LIGHT_OFF. */
    synchronized void backlightFor(int ms) {
        setBacklight(255);
        if (lightOff != null) {
            lightOff.cancel();
        }
        lightOff = new AgentTask(AgentTask.ACTION_LIGHT_OFF);
        JAgent.getTimer().schedule(lightOff, ms);
    }

    /** A screen is shown (every caller gives level 255): the light on for the timeout. */
    void setState(int level) {
        backlightFor(timeout);
    }

    /** The timeout ran out. */
    void refresh(int level) {
        setBacklight(level);
    }
}
