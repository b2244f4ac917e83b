/*
 * Runs contact search: showSearchForm builds the query form, commandAction turns its OK command
 * into a request through searchByEmail or searchByFields, and loadResults parses the server reply
 * before showResult displays one record at a time. All state sits in static fields shared by every
 * listener instance, so only one search form and one result screen exist at a time. showResult and
 * the add command read values by name through fieldIndex, so loadResults must have filled
 * fieldNames and results first. The back commands clear this state, and the static initializer and
 * staticClinitSuperClone set the same starting values.
 */
package agent;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

public class ContactSearch implements CommandListener
{
    /**
     * Rebuilt by every showResult call; commandAction compares the incoming screen with it to tell
     * result commands from search form commands.
     */
    static ItemListCanvas resultForm;
    private static final String errorTitle = "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u0438\u0441\u043a\u0430";
    private static String[] fieldNames;
    /**
     * Each element is a String[] holding one value per fieldNames entry, in the same order.
     */
    private static Vector results;
    /**
     * Record on screen; the add command reads its username, domain and nickname.
     */
    private static String[] currentRecord;
    private static Form searchForm;
    /**
     * Zero-based position in results, kept between 0 and size minus one by the prev and next
     * commands.
     */
    private static int resultIndex;
    private static String[] genderNames;
    private static String[] zodiacNames;
    
    /**
     * Linear search by exact string match; returns -1 when no name matches and needs fieldNames to
     * be set.
     */
    public static int fieldIndex(final String name) {
        int index = 0;
        while (index < ContactSearch.fieldNames.length) {
            if (ContactSearch.fieldNames[index].compareTo(name) == 0) {
                return index;
            }
            ++index;
        }
        return -1;
    }
    
    /**
     * Parses a reply laid out as a status int at 0, a field count at 4, length-prefixed field
     * names from offset 16, then length-prefixed values filling records of fieldCount strings
     * until the data ends. resultIndex is reset before the status is checked.
     */
    public static void loadResults(final byte[] data) {
        // The first int is the server status: 1 means results follow, 0, 2 and 3 show an alert
        // and stop, and any other value falls through to parsing.
        final int error = ByteCodec.readInt(data, 0);
        String errMsg = null;
        ContactSearch.resultIndex = 0;
        switch (error) {
            case 1: {
                break;
            }
            case 0: {
                errMsg = "\u041d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e.";
                break;
            }
            case 2: {
                errMsg = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0431\u0430\u0437\u044b \u0434\u0430\u043d\u043d\u044b\u0445";
                break;
            }
            case 3: {
                errMsg = "\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u043c\u043d\u043e\u0433\u043e \u0437\u0430\u043f\u0440\u043e\u0441\u043e\u0432, \u043f\u043e\u0438\u0441\u043a \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043f\u0440\u0435\u043a\u0440\u0430\u0449\u0435\u043d";
                break;
            }
        }
        if (errMsg != null) {
            AgentUi.showAlert("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u0438\u0441\u043a\u0430", errMsg);
            return;
        }
        // A reply shorter than the 16-byte header is ignored; bytes 8 to 15 are never read.
        if (data.length < 16) {
            return;
        }
        final int fieldCount = ByteCodec.readInt(data, 4);
        // Every name needs at least its 4-byte length prefix, so the count can't exceed the bytes
        // after the header divided by 4: with 40 bytes, at most 6 fields.
        if (fieldCount < 0 || fieldCount > (data.length - 16) / 4) {
            return;
        }
        final String[] names = new String[fieldCount];
        final Vector records = new Vector();
        // With two names "A" and "B", each a 4-byte prefix plus one byte, offset goes 16, 21, 26
        // and values start at 26.
        int offset = 16;
        int i = 0;
        while (i < fieldCount) {
            final int nameLen = readLength(data, offset);
            if (nameLen < 0) {
                return;
            }
            names[i] = ByteCodec.readString(data, offset + 4, nameLen);
            offset += 4 + nameLen;
            ++i;
        }
        // The fieldCount check keeps a reply with no fields from looping forever, since a record
        // of zero values never moves offset.
        while (fieldCount > 0 && offset < data.length) {
            final String[] record = new String[fieldCount];
            for (int j = 0; j < fieldCount; ++j) {
                final int len = readLength(data, offset);
                // A truncated value drops the whole reply and leaves any earlier results
                // untouched.
                if (len < 0) {
                    return;
                }
                record[j] = ByteCodec.readString(data, offset + 4, len);
                offset += 4 + len;
            }
            records.addElement(record);
        }
        // Static state is replaced only after the whole reply has parsed.
        ContactSearch.fieldNames = names;
        ContactSearch.results = records;
        showResult();
    }
    
    /**
     * Returns the length prefix at offset, or -1 when the prefix or its bytes run past the array:
     * with 30 bytes and offset 20, lengths up to 6 pass.
     */
    private static int readLength(final byte[] data, final int offset) {
        if (offset < 0 || offset > data.length - 4) {
            return -1;
        }
        final int len = ByteCodec.readInt(data, offset);
        if (len < 0 || len > data.length - offset - 4) {
            return -1;
        }
        return len;
    }
    
    /**
     * Builds a fresh screen for results[resultIndex], titled with its one-based position and the
     * total, and adds a line per known field in a fixed order. Each line is tagged with that
     * field's index.
     */
    public static void showResult() {
        ContactSearch.resultForm = new ItemListCanvas("\u041f\u043e\u0438\u0441\u043a " + (ContactSearch.resultIndex + 1) + " \u0438\u0437 " + ContactSearch.results.size(), false);
        ContactSearch.resultForm.setCommandListener(new ContactSearch());
        ContactSearch.resultForm.setMode(2);
        ContactSearch.resultForm.addCommand(AgentUi.backCommand);
        ContactSearch.resultForm.addCommand(AgentUi.addCommand);
        ContactSearch.resultForm.addCommand(ItemListCanvas.nextCommand);
        ContactSearch.resultForm.addCommand(ItemListCanvas.prevCommand);
        // A missing field makes fieldIndex return -1 and the array access throw, which ends the
        // list at that point but still shows the screen.
        try {
            ContactSearch.currentRecord = (String[]) ContactSearch.results.elementAt(ContactSearch.resultIndex);
            int idx = fieldIndex("Nickname");
            ContactSearch.resultForm.addText("\u041d\u0438\u043a: " + ContactSearch.currentRecord[idx], idx);
            idx = fieldIndex("Username");
            final String username = ContactSearch.currentRecord[idx];
            idx = fieldIndex("Domain");
            ContactSearch.resultForm.addText("\u0410\u0434\u0440\u0435\u0441: " + username + '@' + ContactSearch.currentRecord[idx], idx);
            idx = fieldIndex("FirstName");
            ContactSearch.resultForm.addText("\u0418\u043c\u044f: " + ContactSearch.currentRecord[idx], idx);
            idx = fieldIndex("LastName");
            ContactSearch.resultForm.addText("\u0424\u0430\u043c\u0438\u043b\u0438\u044f: " + ContactSearch.currentRecord[idx], idx);
            idx = fieldIndex("Birthday");
            ContactSearch.resultForm.addText("\u0414\u0435\u043d\u044c \u0440\u043e\u0436\u0434\u0435\u043d\u0438\u044f: " + ContactSearch.currentRecord[idx], idx);
            idx = fieldIndex("Sex");
            // Only the value 2 shows the second label; every other value shows the first.
            ContactSearch.resultForm.addText("\u041f\u043e\u043b: " + (isSecondGender(ContactSearch.currentRecord[idx]) ? "\u0416" : "\u041c"), idx);
            idx = fieldIndex("Phone");
            ContactSearch.resultForm.addText("\u0422\u0435\u043b\u0435\u0444\u043e\u043d\u044b: " + ContactSearch.currentRecord[idx], idx);
            idx = fieldIndex("Location");
            ContactSearch.resultForm.addText("\u041f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u0435: " + ContactSearch.currentRecord[idx], idx);
        }
        catch (Exception ex) {}
        ContactSearch.resultForm.show();
    }
    
    /**
     * Non-numeric text counts as not 2 rather than throwing.
     */
    private static boolean isSecondGender(final String value) {
        try {
            return Integer.parseInt(value) == 2;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }
    
    /**
     * commandAction reads the items by position, so the order of the appends must match the
     * indices it uses.
     */
    public static void showSearchForm() {
        ContactSearch.searchForm = new Form("\u041f\u043e\u0438\u0441\u043a \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u043e\u0432");
        ContactSearch.searchForm.append(new TextField("e-mail", null, 50, TextField.EMAILADDR));
        ContactSearch.searchForm.append(new TextField("\u041d\u0438\u043a", null, 50, TextField.ANY));
        ContactSearch.searchForm.append(new TextField("\u0418\u043c\u044f", null, 20, TextField.ANY));
        ContactSearch.searchForm.append(new TextField("\u0424\u0430\u043c\u0438\u043b\u0438\u044f", null, 30, TextField.ANY));
        // Choice type 4 is the MIDP popup list; its first entry is index 0.
        ContactSearch.searchForm.append(new ChoiceGroup("\u041f\u043e\u043b", 4, ContactSearch.genderNames, null));
        ContactSearch.searchForm.append(new TextField("\u041c\u0438\u043d. \u0432\u043e\u0437\u0440\u0430\u0441\u0442", null, 3, TextField.NUMERIC));
        ContactSearch.searchForm.append(new TextField("\u041c\u0430\u043a\u0441. \u0432\u043e\u0437\u0440\u0430\u0441\u0442", null, 3, TextField.NUMERIC));
        ContactSearch.searchForm.append(new TextField("\u0413\u043e\u0440\u043e\u0434", null, 50, TextField.ANY));
        ContactSearch.searchForm.append(new ChoiceGroup("\u0417\u043e\u0434\u0438\u0430\u043a", 4, ContactSearch.zodiacNames, null));
        ContactSearch.searchForm.setCommandListener(new ContactSearch());
        ContactSearch.searchForm.addCommand(AgentUi.backCommand);
        ContactSearch.searchForm.addCommand(AgentUi.okCommand);
        JAgent.display.setCurrent(ContactSearch.searchForm);
    }
    
    public void commandAction(final Command cmd, final Displayable screen) {
        // The MultiME hook sees every command first and can consume it.
        if (MultiME.previewCommandAction(this, cmd, screen)) {
            return;
        }
        if (screen == ContactSearch.resultForm) {
            if (cmd == AgentUi.backCommand) {
                // Clearing the results here means showResult can't run again until a new reply is
                // loaded.
                ContactSearch.fieldNames = null;
                ContactSearch.results = null;
                AgentUi.showContactList(false);
                ContactSearch.resultForm = null;
            }
            else if (cmd == AgentUi.addCommand) {
                // Builds the contact address as username, '@' and domain, as showResult does, and
                // passes the nickname alongside.
                ContactManager.showAddContactForm(ContactSearch.currentRecord[fieldIndex("Username")] + '@' + ContactSearch.currentRecord[fieldIndex("Domain")], ContactSearch.currentRecord[fieldIndex("Nickname")]);
            }
            else if (cmd == ItemListCanvas.prevCommand) {
                if (ContactSearch.resultIndex > 0) {
                    --ContactSearch.resultIndex;
                    showResult();
                }
            }
            else if (cmd == ItemListCanvas.nextCommand && ContactSearch.resultIndex != ContactSearch.results.size() - 1) {
                ++ContactSearch.resultIndex;
                showResult();
            }
        }
        else if (screen == ContactSearch.searchForm) {
            if (cmd == AgentUi.backCommand) {
                AgentUi.showMainMenu();
                ContactSearch.searchForm = null;
                return;
            }
            try {
                // A non-empty address takes precedence and the other fields are not sent.
                final String email = ((TextField)ContactSearch.searchForm.get(0)).getString();
                if (email.length() > 0) {
                    searchByEmail(email);
                    return;
                }
                // Slot numbers are sent as field ids: nickname 2, first and last name 3 and 4,
                // gender 5, minimum and maximum age 7 and 8; unset slots are skipped.
                final String[] fields = new String[15];
                fields[2] = ((TextField)ContactSearch.searchForm.get(1)).getString();
                fields[3] = ((TextField)ContactSearch.searchForm.get(2)).getString();
                fields[4] = ((TextField)ContactSearch.searchForm.get(3)).getString();
                final int gender = ((ChoiceGroup)ContactSearch.searchForm.get(4)).getSelectedIndex();
                // Choice index 0 leaves slot 5 unset, so no gender filter is sent.
                if (gender > 0) {
                    fields[5] = String.valueOf(gender);
                }
                fields[7] = ((TextField)ContactSearch.searchForm.get(5)).getString();
                fields[8] = ((TextField)ContactSearch.searchForm.get(6)).getString();
                searchByFields(fields);
            }
            catch (Exception e) {
                AgentUi.showMainMenu();
            }
        }
    }
    
    /**
     * Splits the address at its '@' (char code 64). An address without '@' gives -1 there and
     * substring throws, which commandAction's catch turns into a return to the main menu.
     */
    public static void searchByEmail(final String email) {
        final Packet p = new Packet(4137);
        final int atIdx = email.indexOf(64);
        final String user = email.substring(0, atIdx);
        final String domain = email.substring(atIdx + 1);
        p.payload = new byte[16 + user.length() + domain.length()];
        ByteCodec.writeInt(p.payload, 0, 0);
        int offset = 4;
        // offset moves past the user part by writeString's returned count plus 4, then an int 1
        // precedes the domain.
        offset += 4 + ByteCodec.writeString(p.payload, offset, user);
        ByteCodec.writeInt(p.payload, offset, 1);
        ByteCodec.writeString(p.payload, offset + 4, domain);
        PacketSession.send(p);
    }
    
    /**
     * Sends each non-empty slot as its array index followed by its text, in index order.
     */
    public static void searchByFields(final String[] fields) {
        final Packet p = new Packet(4137);
        int count = 0;
        int payloadLen = 0;
        for (int i = 0; i < fields.length; ++i) {
            if (fields[i] != null && fields[i].length() > 0) {
                ++count;
                payloadLen += fields[i].length();
            }
        }
        // Eight bytes are reserved per sent field on top of the characters: nickname "ab" and age
        // "30" give 8 * 2 + 4 = 20 bytes.
        p.payload = new byte[8 * count + payloadLen];
        ByteCodec.writeInt(p.payload, 0, 0);
        int offset = 0;
        for (int j = 0; j < fields.length; ++j) {
            if (fields[j] != null && fields[j].length() > 0) {
                // Each entry starts at the running offset, with the text 4 bytes in; offset then
                // moves past the returned count plus 8.
                ByteCodec.writeInt(p.payload, offset, j);
                offset += 8 + ByteCodec.writeString(p.payload, offset + 4, fields[j]);
            }
        }
        PacketSession.send(p);
    }
    
    /**
     * Sets the same starting values as the static initializer, including the choice label arrays.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("agent.n");
        ContactSearch.resultForm = null;
        ContactSearch.fieldNames = null;
        ContactSearch.results = null;
        ContactSearch.currentRecord = null;
        ContactSearch.searchForm = null;
        ContactSearch.resultIndex = 0;
        genderNames = new String[] { "\u041b\u044e\u0431\u043e\u0439", "\u041c\u0443\u0436\u0441\u043a\u043e\u0439", "\u0416\u0435\u043d\u0441\u043a\u0438\u0439" };
        zodiacNames = new String[] { "\u041b\u044e\u0431\u043e\u0439", "\u041e\u0432\u0435\u043d", "\u041a\u043e\u0437\u0435\u0440\u043e\u0433", "\u0422\u0435\u043b\u0435\u0446", "\u0411\u043b\u0438\u0437\u043d\u0435\u0446\u044b", "\u0420\u0430\u043a", "\u041b\u0435\u0432", "\u0414\u0435\u0432\u0430", "\u0412\u0435\u0441\u044b", "\u0421\u043a\u043e\u0440\u043f\u0438\u043e\u043d", "\u0421\u0442\u0440\u0435\u043b\u0435\u0446", "\u0412\u043e\u0434\u043e\u043b\u0435\u0439", "\u0420\u044b\u0431\u044b" };
    }
    
    /**
     * Clears the search and result state but keeps genderNames and zodiacNames, so the form can
     * still be built afterwards.
     */
    public static void staticSuperCleaningRoutine() {
        ContactSearch.resultForm = null;
        ContactSearch.fieldNames = null;
        ContactSearch.results = null;
        ContactSearch.currentRecord = null;
        ContactSearch.searchForm = null;
        ContactSearch.resultIndex = 0;
    }
    
    static {
        // Reports the load to MultiME before setting the starting state.
        MultiME.classLoaded("agent.n");
        ContactSearch.resultForm = null;
        ContactSearch.fieldNames = null;
        ContactSearch.results = null;
        ContactSearch.currentRecord = null;
        ContactSearch.searchForm = null;
        ContactSearch.resultIndex = 0;
        genderNames = new String[] { "\u041b\u044e\u0431\u043e\u0439", "\u041c\u0443\u0436\u0441\u043a\u043e\u0439", "\u0416\u0435\u043d\u0441\u043a\u0438\u0439" };
        zodiacNames = new String[] { "\u041b\u044e\u0431\u043e\u0439", "\u041e\u0432\u0435\u043d", "\u041a\u043e\u0437\u0435\u0440\u043e\u0433", "\u0422\u0435\u043b\u0435\u0446", "\u0411\u043b\u0438\u0437\u043d\u0435\u0446\u044b", "\u0420\u0430\u043a", "\u041b\u0435\u0432", "\u0414\u0435\u0432\u0430", "\u0412\u0435\u0441\u044b", "\u0421\u043a\u043e\u0440\u043f\u0438\u043e\u043d", "\u0421\u0442\u0440\u0435\u043b\u0435\u0446", "\u0412\u043e\u0434\u043e\u043b\u0435\u0439", "\u0420\u044b\u0431\u044b" };
    }
}
