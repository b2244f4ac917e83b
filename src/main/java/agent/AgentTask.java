/*
 * Runs one of four timer actions chosen by the code passed to the constructor: a keep-alive ping,
 * a status-screen repaint, ending a long-press unlock, or switching the backlight off. Codes
 * outside 1 to 4 do nothing.
 */
package agent;

import java.util.TimerTask;

import multime.MultiME;

public class AgentTask extends TimerTask implements ProtocolConstants {
    public static final int ACTION_PING = 1;
    public static final int ACTION_REPAINT = 2;
    public static final int ACTION_UNLOCK = 3;
    public static final int ACTION_LIGHT_OFF = 4;

    private int action;

    static {
        MultiME.classLoaded("agent.g");
    }
    
    public AgentTask(int action) {
        this.action = action;
    }

    public void run() {
        switch(action) {
            case ACTION_PING:
                PacketSession.send(new Packet(CMD_PING));
                // After each ping the contact list is redrawn, but only while it is the screen on
                // display.
                if(JAgent.display.getCurrent() == AgentUi.contactList)
                    AgentUi.showContactList(true);
                break;

            case ACTION_REPAINT:
                StatusCanvas.getInstance().repaint();
                break;

            case ACTION_UNLOCK:
                // Unlocks only if the long press is still held when the timer fires. Clearing the
                // flag first means a later firing does not unlock again.
                if(StatusCanvas.longPressing) {
                    StatusCanvas.longPressing = false;
                    StatusCanvas.unlock();
                }
                break;

            case ACTION_LIGHT_OFF:
                JAgent.light.refresh(0);  
                break;

            default:
                break;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("agent.g");
    }

    public static void staticSuperCleaningRoutine() {}
}
