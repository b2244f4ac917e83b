/*
 * Holds one contact-list group: its id, nesting level, name, contact and online counts, and
 * whether it is expanded. serialize writes "name|id", and the String constructor reads that back.
 */
package agent;

import multime.MultiME;

// ContactList groups.
public class Group {
    int id;

    int level = 0;
    String name;
    int contactCount = 0;
    int onlineCount = 0;

    boolean expanded = true;

    static {
        MultiME.classLoaded("agent.l");
    }

    public Group(int number, int level, String name) {
        this.id = number;
        this.level = level;
        this.name = name;
    }

    /**
     * Expects "name|number" and splits at the first '|'. Level and the counts keep their
     * defaults.
     */
    public Group(String buf) {
        int front;
        int back;
        
         front = 0;
        back = buf.indexOf('|', front);
         name = buf.substring(front, back++);
        id = Integer.parseInt(buf.substring(back));
    }

    public String serialize() {
        // Only name and id are written, e.g. "Friends|3", so level, counts and expanded return to
        // their defaults on reload.
        return new StringBuffer(name).append('|').append(id).toString();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("agent.l");
    }

    public static void staticSuperCleaningRoutine() {}
}
