/*
 * Holds one contact's roster fields and its message history. serialize and the String constructor
 * turn the fields into and out of one '|'-separated line. addMessage stamps an incoming message,
 * unpacks status-63 payloads, stores it and refreshes the visible screen. save and load move the
 * history to and from a record store named from AgentUi.sessionFlag and id, so both depend on
 * parseAccount having set that value.
 */
package agent;

import java.util.Vector;

import app.core.RecordStorage;
import app.settings.Settings;

import multime.MultiME;

// Contact fields and save/load/addMessage routines.
public class Contact {
    int id;

    int flags;
    int status = 0;
    String phones = new String();
    String name;
    int groupId = 0;

    int authFlags = 0;
    int lastUpdate = 0;

    String address = new String();

    boolean loaded = false;
    boolean flagged = false;

    Vector messages = new Vector(); // MrimMessage

    static {
        MultiME.classLoaded("agent.e");
    }

    public Contact(int type) {
        this.id = type;
    }

    // Data should be valid
    public Contact(String buf) {
        int front;
        int back;
        
        front = 0;
        // Fields are read in serialize() order, and back++ steps past each '|'. A missing '|'
        // makes substring throw, and a non-numeric field throws NumberFormatException.
        back = buf.indexOf('|', front); name = buf.substring(front, back++);
        front = back;
        back = buf.indexOf('|', front); phones = buf.substring(front, back++);
        front = back;
        back = buf.indexOf('|', front); id = Integer.parseInt(buf.substring(front, back++));
        front = back;
        back = buf.indexOf('|', front); status = Integer.parseInt(buf.substring(front, back++));
        front = back;
        back = buf.indexOf('|', front); address = buf.substring(front, back++);
        front = back;
        back = buf.indexOf('|', front); flags = Integer.parseInt(buf.substring(front, back++));
        front = back;
        back = buf.indexOf('|', front); authFlags = Integer.parseInt(buf.substring(front, back++));
        front = back;
        // The group goes last, so the offline list keeps each contact in its group.
                                        groupId = Integer.parseInt(buf.substring(front));
    }

    public void addMessage(MrimMessage mm, boolean flag) { // flag: displayNotify
        // The arrival time here overwrites any time already set on the message.
        mm.time = ByteCodec.currentTime();

        // Packed layout: int part count, int nickname length, nickname bytes, then (int length,
        // bytes) for each remaining part. Text parts are joined.
        if(mm.status == 63) { // '?': packed nickname and multi-part text
            // Every status-63 message sets bit 0x01000000 in authFlags, even when its payload
            // turns out empty.
            authFlags = authFlags | 0x01000000;

            byte[] mess;
            int sum;
            int i;
            int len;
            
            mess = Codec.decode(mm.text);

            StringBuffer sb;
            sb = new StringBuffer();
            // Each read is checked with fits first, so a null or short payload leaves mm.text
            // empty instead of throwing. Example: a count of 3 and a nickname length of 4 set name
            // from bytes 8..11. Up to two text parts then follow from offset 12.
            if (fits(mess, 0, 8)) {
                sum = ByteCodec.readInt(mess, 0);
                len = ByteCodec.readInt(mess, 4);

                if (fits(mess, 8, len)) {
                    name = ByteCodec.readString(mess, 8, len);
                    i = 8 + len;
                    // The count includes the nickname part.
                    sum--;

                    while (sum --> 0 && fits(mess, i, 4)) {
                        len = ByteCodec.readInt(mess, i); i += 4;
                        if (!fits(mess, i, len))
                            break;
                        sb.append(ByteCodec.readString(mess, i, len));
                        i += len;
                    }
                }
            }
            
            mm.text = sb.toString();
        }

        synchronized(messages) {
            messages.addElement(mm);
        }

        try {
            if(flag) {
                ContactManager.playSound2(0);
                if(JAgent.display.getCurrent() == StatusCanvas.getInstance())
                    StatusCanvas.flashTick();
            }

            // The open message list is refreshed only if it shows this contact. Otherwise the
            // contact is flagged, and the contact list is refreshed if it is on screen.
            if((JAgent.display.getCurrent() == AgentUi.messageList) & AgentUi.selectedContact == this)
                AgentUi.showMessageList(true);
            else {
                flagged = true;
                if((JAgent.display.getCurrent() == AgentUi.contactList))
                    AgentUi.showContactList(true);
            }
        } catch (Exception e) {
            // The message is already stored by the time any failure here falls back to the main
            // menu.
            AgentUi.showMainMenu();
        }
    }

    private static boolean fits(byte[] b, int off, int len) {
        // Comparing len with b.length - off avoids computing off + len, which could overflow.
        // Example: length 10, off 8 and len 4 give 4 <= 2, which is false.
        return b != null && off >= 0 && len >= 0 && len <= b.length - off;
    }

    /**
     * Fields are not escaped; a '|' in phones or address breaks Contact(String).
     */
    public String serialize() {
        return new StringBuffer(name).append('|').append(phones).append('|').append(id).append('|').append(status).append('|').append(address).append('|').append(flags).append('|').append(authFlags).append('|').append(groupId).toString();
    }

    public void save() {
        int i;
        int prev;
        MrimMessage next;
        RecordStorage rs;
        String[] messagesDump;

        prev = 0;
        // Unless setting 42 is true, only the newest six messages are saved. For example, 10
        // messages give prev = 4, so entries 4..9 are kept.
        if(!Settings.getBool(42, false)) {
            prev = messages.size() - 6;
            if(prev < 0)
                prev = 0;
        }

        messagesDump = new String[messages.size() - prev];

        i = 0;
        // With no messages nothing is written, and any existing store is left as it was.
        if(messagesDump.length == 0)
            return;

        while (prev < messages.size()) {
            next = (MrimMessage) messages.elementAt(prev++);
            // The text goes last so that a '|' inside it survives load, which takes everything
            // after the second '|'.
            messagesDump[i++] = new StringBuffer().append((next.hasMessageId) ? "1" : "0").append("|").append(next.time).append("|").append(next.text).toString();
        }
        
        (rs = new RecordStorage(new StringBuffer().append(String.valueOf(AgentUi.sessionFlag)).append(id).toString())).saveStrings(messagesDump);

        rs = null;
    }

    public void load() {
        MrimMessage m;
        RecordStorage rs;
        String[] mArr;

        // The vector is cleared first, so an empty or unreadable store leaves no history.
        messages.removeAllElements();

        try {
            // The name must match save's: sessionFlag followed by id, e.g. 195 and 7 give "1957".
            rs = new RecordStorage(new StringBuffer().append(String.valueOf(AgentUi.sessionFlag)).append(id).toString());
            mArr = rs.loadStrings();
            rs = null;

            if(mArr == null || mArr.length == 0)
                return; // Empty history

            String s;
            int front;
            int back;

            // Walking back from the last entry and inserting each at index 0 keeps the stored
            // order. A malformed entry ends the loop, keeping only the entries after it.
            for (int i = mArr.length - 1; i >= 0; i--) {
                m = new MrimMessage();
                s = mArr[i];

                front = 0;
                back = s.indexOf('|', front);
                m.hasMessageId = s.substring(front, back++).charAt(0) == '1';
                front = back;
                back = s.indexOf('|', front);
                m.time = s.substring(front, back++);
                front = back;
                back = s.indexOf('|', front);
                m.text = s.substring(front);
                
                synchronized(messages) {
                    messages.insertElementAt(m, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("agent.e");
    }

    public static void staticSuperCleaningRoutine() {}
}
