/*
 * Keeps the app-wide group and contact lists in static Vectors, together with the screens that
 * change them. loadData parses a binary contact list into groups and contacts. It reuses contact
 * objects by id and removes those the list no longer names. sortContacts reorders contacts by
 * status and, when enabled, by group, and updates each group's counts. saveData and loadStorage
 * write and read both lists in record stores named after AgentUi.sessionFlag. The add-contact
 * form, the move list and the confirmation dialogs turn input into MrimMessage requests, and
 * playSound2 gives the alerts. loadData, addContact and sortContacts lock the contacts Vector
 * itself.
 */
package agent;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import app.core.DialogListener;
import app.core.InputForm;
import app.core.RecordStorage;
import app.settings.Settings;
import multime.MultiME;

public class ContactManager implements CommandListener, DialogListener
{
    /**
     * These are the three built-in group ids that loadData appends after the loaded groups.
     * sortContacts treats ids from 101 up as special, saveData skips contacts from 103 up, and the
     * move list leaves out ids from 100 up. The code below uses the literal values.
     */
    public static final int GROUP_AUTH = 101;
    public static final int GROUP_PHONE = 102;
    public static final int GROUP_TEMP = 103;
    public static Vector groups;
    public static Vector contacts;
    /**
     * Contacts read with flag 0x10; they also stay in contacts.
     */
    public static Vector pendingContacts;
    public static ContactManager instance;
    /**
     * Kept static because each screen gets a new ContactManager as its listener; commandAction
     * tells the screens apart by comparing d with these fields.
     */
    private static Form addContactForm;
    private static ItemListCanvas moveContactList;

    public ContactManager()
    {
    }

    public static Contact findContact(String address)
    {
        // An address with '@' must match a contact address exactly; any other text matches the
        // first phone list that contains it.
        if (contacts.size() > 0)
        {
            if (address.indexOf('@') >= 0)
            {
                for (int i = 0; i < contacts.size(); i++)
                {
                    Contact contact = (Contact)contacts.elementAt(i);
                    if (contact.address.compareTo(address) == 0)
                    {
                        return contact;
                    }
                }

            } else
            {
                for (int i = 0; i < contacts.size(); i++)
                {
                    Contact contact = (Contact)contacts.elementAt(i);
                    // phones is one string, so this is a substring test: "123" matches a contact
                    // whose phones text holds "+71234".
                    if (contact.phones.indexOf(address) >= 0)
                    {
                        return contact;
                    }
                }

            }
        }
        return null;
    }

    public static Contact getContact(int index)
    {
        return (Contact)contacts.elementAt(index);
    }

    public static Contact findContactById(int id)
    {
        if (contacts.size() > 0)
        {
            for (int i = 0; i < contacts.size(); i++)
            {
                Contact contact = (Contact)contacts.elementAt(i);
                if (contact.id == id)
                {
                    return contact;
                }
            }

        }
        return null;
    }

    public static String getContactDisplayName(int index)
    {
        Contact contact = (Contact)contacts.elementAt(index);
        // Contacts whose address is the literal "phone" have only phone numbers, so the phone text
        // is shown instead.
        if (contact.address.compareTo("phone") == 0)
        {
            return contact.phones;
        } else
        {
            return contact.address;
        }
    }

    public static int getContactStatus(String address)
    {
        return findContact(address).status;
    }

    public static int getGroupCount()
    {
        return groups.size();
    }

    public static Group getGroup(int index)
    {
        return (Group)groups.elementAt(index);
    }

    /**
     * Returns null when no group has the id; sortContacts relies on that to find contacts whose
     * group is missing.
     */
    public static Group findGroupById(int id)
    {
        for (int i = 0; i < groups.size(); i++)
        {
            Group group = getGroup(i);
            if (group.id == id)
            {
                return group;
            }
        }

        return null;
    }

    public static int getContactCount()
    {
        return contacts.size();
    }

    public static void setContactStatus(String address, int status)
    {
        Contact contact = findContact(address);
        if (contact != null)
        {
            // A sound plays only on a change from offline (zero or less) to online (above zero).
            // The list is redrawn only when it is the screen on display.
            if (contact.status <= 0 && status > 0)
            {
                playSound2(1);
            }
            contact.status = status;
            sortContacts();
            if (JAgent.display.getCurrent() == AgentUi.contactList)
            {
                AgentUi.showContactList(true);
            }
        }
    }

    /**
     * Sets the status without sorting, redrawing or locking; loadData calls it inside its own lock
     * with the -2 marker.
     */
    public static void setAllContactStatus(int status)
    {
        if (contacts.size() > 0)
        {
            for (int i = 0; i < contacts.size(); i++)
            {
                ((Contact)contacts.elementAt(i)).status = status;
            }

        }
    }

    /** Refills contacts in place, so callers that hold its lock keep the same object. */
    private static void refillContacts(Contact list[])
    {
        contacts.removeAllElements();
        for (int i = 0; i < list.length; i++)
        {
            contacts.addElement(list[i]);
        }
    }

    public static void sortContacts()
    {
        // The lock is taken on the contacts Vector, which is refilled in place below, so every
        // caller locks the same object.
        synchronized (contacts)
        {
            if (contacts == null || contacts.size() == 0)
            {
                return;
            }
            Settings.getInt(35, 1);
            // Together the passes take every contact exactly once, so list fills with no gaps.
            // Statuses 1 to 4 go in the first loop, and any other status goes in one of the last
            // two loops, by group id.
            Contact list[] = new Contact[contacts.size()];
            int index = 0;
            // online contacts first, ordered by status, then offline ones outside and inside the special groups;
            // every other status (temporary -1, a high "invisible" bit) counts as offline, so no contact is left out
            for (int i = 1; i < 5; i++)
            {
                for (int j = 0; j < contacts.size(); j++)
                {
                    Contact contact = getContact(j);
                    if (contact.status == i)
                    {
                        list[index] = contact;
                        index++;
                    }
                }

            }

            // Example: A (status 2, group 0), B (status 0, group 1), C (status 1, group 0) and D
            // (status -1, group 103) come out as C, A, B, D.
            for (int j = 0; j < contacts.size(); j++)
            {
                Contact contact = getContact(j);
                if ((contact.status < 1 | contact.status > 4) & contact.groupId < 101)
                {
                    list[index] = contact;
                    index++;
                }
            }

            for (int j = 0; j < contacts.size(); j++)
            {
                Contact contact = getContact(j);
                if ((contact.status < 1 | contact.status > 4) & contact.groupId >= 101)
                {
                    list[index] = contact;
                    index++;
                }
            }

            refillContacts(list);
            index = 0;
            // Setting 33, default true, regroups the status-sorted contacts in group order.
            // Scanning them in order keeps the status order inside each group.
            if (Settings.getBool(33, true))
            {
                try
                {
                    for (int j = 0; j < groups.size(); j++)
                    {
                        Group group = getGroup(j);
                        int contactCount = 0;
                        int onlineCount = 0;
                        for (int k = 0; k < contacts.size(); k++)
                        {
                            Contact contact = getContact(k);
                            if (contact.groupId == group.id)
                            {
                                // Contacts whose group id matches no group are appended after
                                // all groups below.
                                list[index] = contact;
                                index++;
                                contactCount++;
                                // The online count takes any status above zero, so statuses above
                                // 4 count as online here, though the first sort put them with the
                                // offline ones.
                                if (contact.status > 0)
                                {
                                    onlineCount++;
                                }
                            }
                        }

                        group.contactCount = contactCount;
                        group.onlineCount = onlineCount;
                    }

                    for (int k = 0; k < contacts.size(); k++)
                    {
                        Contact contact = getContact(k);
                        if (findGroupById(contact.groupId) == null)
                        {
                            list[index] = contact;
                            index++;
                        }
                    }

                    refillContacts(list);
                    list = null;
                }
                catch (Exception error)
                {
                    // Any exception here is logged and the second refill is skipped, leaving
                    // contacts in the status-only order.
                    MultiME.out.println((new StringBuffer("Sorting error: ")).append(error.getMessage()).toString());
                }
            }
        }
    }

    public static void loadData(byte data[])
    {
        int p;
        // Bytes 0 to 3 are never read; the group count is at 4 and the first header string's
        // length is at 8. Any field that fails fits ends the parsing, and before the groups
        // nothing has changed yet.
        if (!fits(data, 4, 8))
        {
            return;
        }
        int groupsCount = ByteCodec.readInt(data, 4);
        // skip two length-prefixed header strings
        int len = ByteCodec.readInt(data, 8);
        if (!fits(data, 12, len))
        {
            return;
        }
        ByteCodec.readString(data, 12, len);
        p = 12 + len;
        if (!fits(data, p, 4))
        {
            return;
        }
        len = ByteCodec.readInt(data, p);
        if (!fits(data, p + 4, len))
        {
            return;
        }
        ByteCodec.readString(data, p + 4, len);
        p = p + 4 + len;
        groups.removeAllElements();
        String name;
        // Loaded groups get their position as id, from 0 to groupsCount - 1, whatever the record
        // holds. A short record returns here with groups partly filled, no built-in groups and
        // contacts untouched.
        for (int i = 0; i < groupsCount; i++)
        {
            if (!fits(data, p, 8))
            {
                return;
            }
            int flags = ByteCodec.readInt(data, p);
            len = ByteCodec.readInt(data, p + 4);
            if (!fits(data, p + 8, len))
            {
                return;
            }
            name = ByteCodec.readString(data, p + 8, len);
            p = p + 8 + len;
            groups.addElement(new Group(i, flags, name));
        }

        // The built-in groups are appended after the loaded ones in this fixed order, so they come
        // last in grouped sorting.
        groups.addElement(new Group(102, 0, "Телефонные"));
        groups.addElement(new Group(101, 0, "Жду авторизации"));
        groups.addElement(new Group(103, 0, "Временные"));
        // Contact ids follow record order from 20, so the nth record always reuses the contact
        // with id 20 + n and keeps that object. Contacts made by addContact have id 0, so they
        // never match and are removed below.
        int nextId = 20;
        synchronized (contacts)
        {
            // mark all contacts; those not present in the new list are removed below
            setAllContactStatus(-2);
            // Each record holds flags, a group id, a length-prefixed address, a length-prefixed
            // display name, auth flags, a status, and a length-prefixed text stored as phones. A
            // truncated record stops the loop, but the removal pass still runs.
            do
            {
                if (p >= data.length)
                {
                    break;
                }
                if (!fits(data, p, 12))
                {
                    break;
                }
                int flags = ByteCodec.readInt(data, p);
                int groupId = ByteCodec.readInt(data, p + 4);
                len = ByteCodec.readInt(data, p + 8);
                if (!fits(data, p + 12, len))
                {
                    break;
                }
                String address = ByteCodec.readString(data, p + 12, len);
                p = p + 12 + len;
                if (!fits(data, p, 4))
                {
                    break;
                }
                len = ByteCodec.readInt(data, p);
                if (!fits(data, p + 4, len))
                {
                    break;
                }
                String displayName = ByteCodec.readString(data, p + 4, len);
                p = p + 4 + len;
                if (!fits(data, p, 12))
                {
                    break;
                }
                int authFlags = ByteCodec.readInt(data, p);
                int status = ByteCodec.readInt(data, p + 4);
                len = ByteCodec.readInt(data, p + 8);
                if (!fits(data, p + 12, len))
                {
                    break;
                }
                String nickname = ByteCodec.readString(data, p + 12, len);
                p = p + 12 + len;
                Contact contact = findContactById(nextId);
                if (contact == null)
                {
                    contact = new Contact(nextId);
                    contacts.addElement(contact);
                }
                nextId++;
                contact.flags = flags;
                contact.groupId = groupId;
                contact.address = address;
                contact.name = displayName;
                contact.authFlags = authFlags;
                contact.status = status;
                contact.phones = nickname;
                // Contacts with flag 0x10 go to pendingContacts with their group as read. The
                // others get group 0 for any id above 19, 102 for the "phone" address, and 101
                // when auth bit 1 is set, with the last rule winning: group 25 with auth bit 1
                // ends as 101.
                if ((contact.flags & 0x10) != 0)
                {
                    pendingContacts.addElement(contact);
                } else
                {
                    if (contact.groupId > 19)
                    {
                        contact.groupId = 0;
                    }
                    if (contact.address.compareTo("phone") == 0)
                    {
                        contact.groupId = 102;
                    }
                    if ((contact.authFlags & 1) != 0)
                    {
                        contact.groupId = 101;
                    }
                }
            } while (true);
            int i = 0;
            do
            {
                if (i >= contacts.size())
                {
                    break;
                }
                // A contact still marked -2 was not rewritten by this list. The index moves on
                // only when nothing was removed, since a removal shifts the next contact into slot
                // i.
                if (getContact(i).status == -2)
                {
                    contacts.removeElementAt(i);
                } else
                {
                    i++;
                }
            } while (true);
        }
        AgentUi.showContactList(false);
    }

    private static boolean fits(byte data[], int offset, int len)
    {
        // Written as offset <= length - len so that no sum can overflow: with 20 bytes, offset 12
        // fits len 8 but not len 9.
        return offset >= 0 && len >= 0 && offset <= data.length - len;
    }

    public static Contact addContact(String address)
    {
        // Makes a temporary contact with id 0, status -1 and group 103, so saveData skips it and
        // the next loadData drops it. phones is an empty string so that findContact's phone search
        // can call indexOf on it. The list is not re-sorted here.
        Contact contact = new Contact(0);
        contact.name = address;
        contact.address = address;
        contact.phones = new String();
        contact.status = -1;
        contact.groupId = 103;
        synchronized (contacts)
        {
            contacts.addElement(contact);
        }
        return contact;
    }

    private static Player createPlayer(String url)
    {
        String mime;
        // The MIME type comes from the text after the last dot, in lower case: "ring.MID" gives
        // audio/midi, no dot means mp3, and any unknown extension means WAV.
        int p = url.lastIndexOf('.');
        String type;
        if (p != -1)
        {
            type = url.substring(p + 1, url.length()).toLowerCase();
        } else
        {
            type = "mp3";
        }
        if (type.equals("mp3"))
        {
            mime = "audio/mpeg";
        } else
        if (type.equals("mid") || type.equals("midi"))
        {
            mime = "audio/midi";
        } else
        if (type.equals("amr"))
        {
            mime = "audio/amr";
        } else
        {
            mime = "audio/x-wav";
        }
        InputStream in = null;
        try
        {
            in = MultiME.getResourceAsStream(JAgent.instance.getClass(), (new StringBuffer("/")).append(url).toString(), "agent.w");
            if (in == null)
            {
                in = MultiME.getResourceAsStream(JAgent.instance.getClass(), (new StringBuffer("/res/")).append(url).toString(), "agent.w");
            }
            if (in == null)
            {
                return null;
            }
            // While JAgent.mediaEnded is false, the stream is closed and null is returned; making
            // a player clears the flag again.
            if (!JAgent.mediaEnded)
            {
                in.close();
                return null;
            }
            Player player = Manager.createPlayer(in, mime);
            JAgent.mediaEnded = false;
            player.addPlayerListener(JAgent.instance);
            return player;
        }
        catch (Exception error)
        {
            MultiME.out.println((new StringBuffer("createPlayer: ")).append(error.toString()).toString());
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception closeError)
                {
                }
            }
        }
        return null;
    }

    private static void setVolume(Player p, int level)
    {
        try
        {
            // The player is realized first because MMAPI's getControl rejects an unrealized
            // player. Setting levels 0 to 10 become VolumeControl's 0 to 100.
            p.realize();
            VolumeControl volumeControl = (VolumeControl)((Controllable)p).getControl("VolumeControl");
            if (volumeControl != null)
            {
                volumeControl.setLevel(level * 10);
                p.prefetch();
            }
        }
        catch (Exception error)
        {
            MultiME.out.println(error.toString());
        }
    }

    public static synchronized void playSound2(int soundId)
    {
        int vibrate;
        // Night mode only vibrates, for either sound.
        if (AgentUi.nightMode)
        {
            Vibrator.vibrate();
            return;
        }
        // In setting 56, 1 vibrates, 2 vibrates only while StatusCanvas reports locked, and 0
        // never vibrates; vibration is given for sound 0 only.
        vibrate = Settings.getInt(56, 0);
        if (vibrate == 2)
        {
            vibrate = StatusCanvas.isLocked() ? 1 : 0;
        }
        if (vibrate > 0 && soundId == 0)
        {
            Vibrator.vibrate();
        }
        // The same variable now holds the sound mode: setting 51 for sound 0 and 54 for sound 1.
        // Mode 1 plays a tone, 2 plays a file, and any other value plays nothing.
        vibrate = 0;
        switch (soundId)
        {
            case 0:
                vibrate = Settings.getInt(51, 0);
                break;

            case 1:
                vibrate = Settings.getInt(54, 0);
                break;
        }
        switch (vibrate)
        {
            case 1:
                try
                {
                    switch (soundId)
                    {
                        case 0:
                            // MIDI note 60 for sound 0 and 67 for sound 1, half a second each,
                            // with the 0 to 10 volume setting scaled to playTone's 0 to 100.
                            Manager.playTone(60, 500, Settings.getInt(52, 5) * 10);
                            break;

                        case 1:
                            Manager.playTone(67, 500, Settings.getInt(55, 5) * 10);
                            break;
                    }
                }
                catch (MediaException error)
                {
                    MultiME.out.println((new StringBuffer("playSound(tone): ")).append(error.toString()).toString());
                }
                break;

            case 2:
                try
                {
                    Player p;
                    if (soundId == 0)
                    {
                        // A null player means no file, a failed load or media still marked as
                        // playing, and the sound is skipped.
                        p = createPlayer(Settings.getString(57, "message.wav"));
                        if (p == null)
                        {
                            return;
                        }
                        // The volume default is 5 of the settings' 0 to 10, as for the tone.
                        setVolume(p, Settings.getInt(52, 5));
                    } else
                    {
                        p = createPlayer(Settings.getString(58, "online.wav"));
                        if (p == null)
                        {
                            return;
                        }
                        setVolume(p, Settings.getInt(55, 5));
                    }
                    p.start();
                }
                catch (Exception error)
                {
                    MultiME.out.println((new StringBuffer("playSound(file): ")).append(error.toString()).toString());
                }
                break;
        }
    }

    public void commandAction(Command command, Displayable d)
    {
        if (MultiME.previewCommandAction(this, command, d))
        {
            return;
        }
        if (d == addContactForm)
        {
            if (command == AgentUi.selectCommand)
            {
                // The four flags follow the order appended in showAddContactForm. Item 0 is passed
                // as its own boolean and the others become bits: items 1 and 3 give 8 | 0x10 =
                // 0x18.
                boolean flags[] = new boolean[4];
                ((ChoiceGroup)addContactForm.get(2)).getSelectedFlags(flags);
                int f = 0;
                if (flags[1])
                {
                    f |= 8;
                }
                if (flags[2])
                {
                    f |= 4;
                }
                if (flags[3])
                {
                    f |= 0x10;
                }
                // The contact goes to the group selected in AgentUi, or to 0 when none is
                // selected.
                int groupId = 0;
                if (AgentUi.selectedGroup != null)
                {
                    groupId = AgentUi.selectedGroup.id;
                }
                MrimMessage.addContact(f, groupId, ((TextField)addContactForm.get(0)).getString(), ((TextField)addContactForm.get(1)).getString(), flags[0]);
                addContactForm = null;
            } else
            {
                AgentUi.showMainMenu();
                addContactForm = null;
            }
        } else
        if (d == moveContactList)
        {
            if (command == AgentUi.selectCommand)
            {
                // The item id is the target group id; the contact's id, address and name are sent
                // with operation 0.
                MrimMessage.modifyContact(AgentUi.selectedContact.id, 0, moveContactList.getSelectedId(), AgentUi.selectedContact.address, AgentUi.selectedContact.name);
            } else
            {
                AgentUi.showContactMenu();
                moveContactList = null;
            }
        }
    }

    public void onDialogResult(int requestID, int button, String value)
    {
        if (button == InputForm.ACTION_OK)
        {
            // Request ids 1 to 5 pick the request. An OK with any other id does nothing, while any
            // other button shows the contact list again.
            switch (requestID)
            {
                case 1:
                    MrimMessage.modifyContact(AgentUi.selectedContact.id, 1, AgentUi.selectedContact.groupId, AgentUi.selectedContact.address, AgentUi.selectedContact.name);
                    break;

                case 2:
                    MrimMessage.modifyContact(AgentUi.selectedContact.id, 0, AgentUi.selectedContact.groupId, AgentUi.selectedContact.address, value);
                    break;

                case 3:
                    MrimMessage.addContact(2, 0, value, new String(), false);
                    break;

                case 4:
                    // For 4 and 5, the selected group's id goes in the id slot, and the entered
                    // text goes in the slot that carries the address for contacts.
                    MrimMessage.modifyContact(AgentUi.selectedGroup.id, 2, 0, value, new String());
                    break;

                case 5:
                    MrimMessage.modifyContact(AgentUi.selectedGroup.id, 3, 0, value, new String());
                    break;
            }
        } else
        {
            AgentUi.showContactList(false);
        }
    }

    public static void showAddContactForm(String address, String name)
    {
        addContactForm = new Form("Добавить контакт");
        addContactForm.append(new TextField("Адрес", address, 50, TextField.EMAILADDR));
        addContactForm.append(new TextField("Ник", name, 50, TextField.ANY));
        // Choice type 2 is ChoiceGroup.MULTIPLE, so any mix of flags can be chosen; the first one
        // is on by default.
        ChoiceGroup flags = new ChoiceGroup("Флаги", 2);
        flags.append("Запрос авторизации", null);
        flags.append("Я всегда видим", null);
        flags.append("Я всегда невидим", null);
        flags.append("Игнорировать", null);
        flags.setSelectedIndex(0, true);
        addContactForm.append(flags);
        // A new listener is made each time; it tells the screens apart through the static fields.
        addContactForm.setCommandListener(new ContactManager());
        addContactForm.addCommand(AgentUi.backCommand);
        addContactForm.addCommand(AgentUi.selectCommand);
        JAgent.display.setCurrent(addContactForm);
    }

    public static void showNewContactForm()
    {
        showAddContactForm("@mail.ru", "Контакт");
    }

    public static void showMoveContactList()
    {
        moveContactList = new ItemListCanvas("Перемещение контакта", false);
        for (int i = 0; i < groups.size(); i++)
        {
            Group group = getGroup(i);
            // Lists only ordinary groups other than the contact's current one; the built-in ids
            // from 101 up are left out.
            if (group.id != AgentUi.selectedContact.groupId && group.id < 100)
            {
                moveContactList.addTextItem(group.name, group.id);
            }
        }

        moveContactList.setCommandListener(new ContactManager());
        moveContactList.addCommand(AgentUi.backCommand);
        moveContactList.setSoftCommand(AgentUi.selectCommand);
        moveContactList.show();
    }

    public static void saveData()
    {
        try
        {
            // Both stores are named from AgentUi.sessionFlag, with "G" for groups and "L" for
            // contacts, so each session keeps its own lists; loadStorage reads the same names.
            RecordStorage groupStore = new RecordStorage((new StringBuffer(String.valueOf(AgentUi.sessionFlag))).append("G").toString());
            String items[] = new String[groups.size()];
            for (int i = 0; i < groups.size(); i++)
            {
                // Every group is written, the built-in ones included, so loadStorage restores them
                // too.
                items[i] = getGroup(i).serialize();
            }

            groupStore.saveStrings(items);
            RecordStorage contactStore = new RecordStorage((new StringBuffer(String.valueOf(AgentUi.sessionFlag))).append("L").toString());
            Vector kept = new Vector();
            for (int i = 0; i < contacts.size(); i++)
            {
                Contact contact = getContact(i);
                // Temporary contacts (group 103 and above) are skipped; saveStrings takes no null
                // slot, so only the kept ones are handed on.
                if (contact.groupId < 103)
                {
                    kept.addElement(contact.serialize());
                }
            }

            items = new String[kept.size()];
            kept.copyInto(items);
            contactStore.saveStrings(items);
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }
        // With no contacts the per-contact save is skipped; a failure there is caught apart from
        // the store writes above.
        if (contacts.size() == 0)
        {
            return;
        }
        try
        {
            for (int i = 0; i < contacts.size(); i++)
            {
                Contact contact = getContact(i);
                if (contact.groupId < 103)
                {
                    contact.save();
                }
            }

        }
        catch (Exception error)
        {
            error.printStackTrace();
        }
    }

    public static void loadStorage()
    {
        try
        {
            RecordStorage groupStore = new RecordStorage((new StringBuffer(String.valueOf(AgentUi.sessionFlag))).append("G").toString());
            // Each list is cleared before its store is read, so a missing or empty store leaves it
            // empty; an exception leaves whatever was read so far.
            groups.removeAllElements();
            String items[] = groupStore.loadStrings();
            if (items != null && items.length > 0)
            {
                for (int i = 0; i < items.length; i++)
                {
                    groups.addElement(new Group(items[i]));
                }

            }
            RecordStorage contactStore = new RecordStorage((new StringBuffer(String.valueOf(AgentUi.sessionFlag))).append("L").toString());
            contacts.removeAllElements();
            items = contactStore.loadStrings();
            if (items != null && items.length > 0)
            {
                for (int i = 0; i < items.length; i++)
                {
                    Contact contact = new Contact(items[i]);
                    contacts.addElement(contact);
                    contact.load();
                }

            }
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }
    }

    /**
     * Recreates the static state exactly as the static initializer does.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("agent.w");
        groups = new Vector();
        contacts = new Vector();
        pendingContacts = new Vector();
        instance = new ContactManager();
        addContactForm = null;
        moveContactList = null;
    }

    public static void staticSuperCleaningRoutine()
    {
        // After this, any method that touches the Vectors fails until staticClinitSuperClone runs.
        groups = null;
        contacts = null;
        pendingContacts = null;
        instance = null;
        addContactForm = null;
        moveContactList = null;
    }

    static 
    {
        MultiME.classLoaded("agent.w");
        groups = new Vector();
        contacts = new Vector();
        pendingContacts = new Vector();
        instance = new ContactManager();
        addContactForm = null;
        moveContactList = null;
    }
}
