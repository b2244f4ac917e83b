/*
 * Shows the handset phone book as an icon list and copies the chosen number into the SMS form.
 * openPhoneBook fills the static list, using icons from loadIcons, and stores each number in
 * numbers at the index used as the item's id. commandAction reads the selection, returns to
 * AgentUi.smsForm and drops the list.
 */
package agent;

import com.motorola.phonebook.PhoneBookRecord;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import multime.MultiME;

// Phone Book routines.
public class Directory implements CommandListener {

    private static String[] numbers;
    private static Image[] icons;

    private static ItemListCanvas list;

    static {
        MultiME.classLoaded("agent.h");
        numbers = null;
        icons = null;
        list = null;
    }

    public static void openPhoneBook() {
        int i;
        int type;
        PhoneBookRecord rec;
        
        try {
            rec = new PhoneBookRecord();

            list = new ItemListCanvas("Справочник", false);
            loadIcons();

            int size;
            size = PhoneBookRecord.getNumberRecords(0);
            // The count is getNumberRecords(0) minus getAvailableRecords(0), and records are read
            // by 1-based index up to it.
            size -= PhoneBookRecord.getAvailableRecords(0);
            numbers = new String[size];

            for(i = 1; i <= size; i++) {

                try {
                    rec.getRecord(i, 0);
                } catch (Exception e) {
                    MultiME.out.println(e.getMessage());
                    // An unreadable record is logged and skipped, leaving its numbers slot null.
                    continue;
                }
                
                type = rec.type;

                // Only types 0 to 6 are listed, each with the icon at its type index. Item id i -
                // 1 ties the item to numbers[i - 1].
                if (type <= 6) {
                    list.addImageItem(icons[type], rec.name, i - 1);
                    numbers[i - 1] = rec.telNo;
                }
            }

            list.addCommand(new Command("Назад", Command.BACK, 1));
            list.setSoftCommand(new Command("OK", Command.OK, 1));
            list.setCommandListener(new Directory());

            list.show();

        } catch (Exception e) {
            MultiME.out.println(new StringBuffer().append("Lookup: ").append(e.getMessage()).toString());
        }
    }

    public static void loadIcons() {
        Image src;

        src = null;
        try {
            src = MultiME.createImage("/res/types.png", "agent.h");
        } catch (IOException e) {
            MultiME.out.println("No file: res/types.png");
            return;
        }

        // 16x16 icons laid out in one row
        int i;
        int n;
        // The icon count is the strip width divided by 16, so 112 pixels give 7 icons, indices 0
        // to 6.
        icons = new Image[i = src.getWidth() / 16];

        for(n = 0; n < i; n++)
            icons[n] = Image.createImage(src, n * 16, 0, 16, 16, Sprite.TRANS_NONE);
    }

    public void commandAction(Command command, Displayable displayable) {
        String phoneNum;
        
        // When MultiME.previewCommandAction returns true, nothing below runs.
        if(MultiME.previewCommandAction(this, command, displayable))
            return;

        if(command.getCommandType() == Command.OK && list.items.size() > 0) {
            int start;
            
            MultiME.out.println(numbers[list.getSelectedId()]);
            
            // A leading '+' is dropped, so "+123" becomes "123". The first item of the SMS form
            // must be a TextField.
            if((phoneNum = numbers[list.getSelectedId()]).charAt(0) == '+')
                start = 1;
            else
                start = 0;

            ((TextField)AgentUi.smsForm.get(0)).setString(phoneNum.substring(start));
        }

        // Every command ends on the SMS form, including Back and OK on an empty list.
        JAgent.display.setCurrent(AgentUi.smsForm);
        list = null;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("agent.h");
        numbers = null;
        icons = null;
        list = null;
    }

    public static void staticSuperCleaningRoutine() {
        numbers = null;
        icons = null;
        list = null;
    }
}
