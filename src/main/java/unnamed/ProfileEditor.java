/*
 * LCDUI screens for listing, adding, deleting, duplicating and editing sending profiles. Each
 * profile is a 13-string array kept in SettingsStore.profiles, and the list's entries stay in the
 * same order as that vector. One commandAction serves both screens and tells them apart by whether
 * the displayable is the list. A form writes back to editIndex, where -1 appends. The static
 * sender must be set before any screen is used, because errors and screen changes go through it.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

public final class ProfileEditor implements CommandListener {

    /**
     * Command types 2, 1 and 4 are LCDUI BACK, SCREEN and OK.
     */
    private Command backCommand = new Command("Назад", 2, 1);
    private Command addCommand = new Command("Добавить", 1, 2);
    private Command deleteCommand = new Command("Удалить", 1, 3);
    private Command duplicateCommand = new Command("Дублировать", 1, 4);
    private Command okCommand = new Command("OK", 4, 0);

    public List profileList;
    public Form profileForm = null;
    public TextField profileName;
    public TextField prefixes;
    public TextField symbolsPerSms;
    public ChoiceGroup sendMode;
    public TextField emailAddress;
    public TextField mailSubject;
    public TextField siteUrl;
    public TextField postUrl;
    public ChoiceGroup encodingGroup;
    public TextField startTag;
    public TextField startTagNumber;
    public TextField endTag;
    public TextField endTagNumber;

    /**
     * Set to false by delete, duplicate and a successful OK. Back on the list then calls
     * saveOptions and sets it to true again.
     */
    private boolean modified = true;
    /**
     * Index in SettingsStore.profiles of the form being edited; -1 for add and duplicate.
     */
    private int editIndex;

    public static SMSSend sender;

    static {
        MultiME.classLoaded("d");
    }

    /**
     * List titles are element 0 of each stored profile, in vector order.
     */
    public ProfileEditor() {
        int count = SettingsStore.profiles.size();
        String[] names = new String[count];
        for (int i = 0; i < count; ++i) {
            String[] profile = (String[]) SettingsStore.profiles.elementAt(i);
            names[i] = profile[0];
        }
        this.profileList = new List("Профили", List.IMPLICIT, names, null);
        this.profileList.addCommand(this.addCommand);
        this.profileList.addCommand(this.deleteCommand);
        this.profileList.addCommand(this.duplicateCommand);
        this.profileList.addCommand(this.backCommand);
        this.profileList.setCommandListener(this);
    }

    /**
     * Builds a new array in the stored order: name, prefixes, symbols per SMS, send-mode index,
     * e-mail, subject, URL, POST, Win-encoding flag as "1" or "0", start tag and its number, end
     * tag and its number. The three numeric fields pass through TextUtils.toNonNegativeString.
     */
    private boolean saveProfile(int index) {
        boolean[] flags = new boolean[1];
        this.encodingGroup.getSelectedFlags(flags);
        String[] profile = {
            this.profileName.getString(),
            this.prefixes.getString(),
            TextUtils.toNonNegativeString(this.symbolsPerSms.getString()),
            String.valueOf(this.sendMode.getSelectedIndex()),
            this.emailAddress.getString(),
            this.mailSubject.getString(),
            this.siteUrl.getString(),
            this.postUrl.getString(),
            flags[0] ? "1" : "0",
            this.startTag.getString(),
            TextUtils.toNonNegativeString(this.startTagNumber.getString()),
            this.endTag.getString(),
            TextUtils.toNonNegativeString(this.endTagNumber.getString()),
        };
        // A blank name or blank prefixes shows an error and leaves both the store and the list
        // untouched.
        if (profile[0] == null || profile[0].trim().length() == 0 || profile[1] == null || profile[1].trim().length() == 0)
        {
            sender.showError("Проверьте правильность заполнения профиля.");
            return false;
        }
        // The store and the list are changed together so that list indices keep matching the
        // vector.
        if (index < 0) {
            SettingsStore.profiles.addElement(profile);
            this.profileList.append(profile[0], null);
        } else {
            SettingsStore.profiles.setElementAt(profile, index);
            this.profileList.set(index, profile[0], null);
        }

        return true;
    }

    /**
     * With index 0 or above and no profile given, the stored array is loaded. Add and duplicate
     * pass their array with index -1. A null profile with index -1 fails on profile[0], and the
     * catch shows it as an error.
     */
    private void showProfileForm(int index, String[] profile) {
        try {
            this.editIndex = index;
            if (index >= 0) {
                if (profile == null) {
                    profile = (String[]) SettingsStore.profiles.elementAt(index);
                }
            }
            
            this.profileForm = new Form("Профиль");
            this.profileForm.append(this.profileName = new TextField("Название профиля", profile[0], 25, TextField.ANY));
            this.profileForm.append(this.prefixes = new TextField("Префиксы номера", profile[1], 255, TextField.PHONENUMBER));
            this.profileForm.append(this.symbolsPerSms = new TextField("Символов на СМС", profile[2], 3, TextField.NUMERIC));
            String[] modeNames = {
                "Через E-Mail",
                "Через сайт",
            };
            this.sendMode = new ChoiceGroup("Режим отправки:", ChoiceGroup.EXCLUSIVE, modeNames, null);
            // Element 3 picks the send mode: 0 for e-mail, 1 for site.
            this.sendMode.setSelectedIndex(TextUtils.parseNonNegativeInt(profile[3]), true);
            this.profileForm.append(this.sendMode);
            this.profileForm.append(new StringItem(null, "Настройки для отправки через E-mail:"));
            this.profileForm.append(this.emailAddress = new TextField("E-Mail", profile[4], 255, TextField.EMAILADDR));
            this.profileForm.append(this.mailSubject = new TextField("Тема письма", profile[5], 55, TextField.ANY));
            this.profileForm.append(new StringItem(null, "Настройки для отправки через сайт:"));
            this.profileForm.append(this.siteUrl = new TextField("URL", profile[6], 255, TextField.URL));
            this.profileForm.append(this.postUrl = new TextField("POST", profile[7], 255, TextField.URL));
            String[] encodingNames = {
                "Win-кодировка",
            };
            // Only the exact string "1" ticks the Win-encoding box.
            boolean[] encFlags = {
                profile[8].equals("1"),
            };
            this.encodingGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, encodingNames, null);
            this.encodingGroup.setSelectedFlags(encFlags);
            this.profileForm.append(this.encodingGroup);
            this.profileForm.append(this.startTag = new TextField("Тег начала сообщения", profile[9], 55, TextField.ANY));
            this.profileForm.append(this.startTagNumber = new TextField("Номер тега", profile[10], 3, TextField.NUMERIC));
            this.profileForm.append(this.endTag = new TextField("Тег конца сообщения", profile[11], 55, TextField.ANY));
            this.profileForm.append(this.endTagNumber = new TextField("Номер тега", profile[12], 3, TextField.NUMERIC));
            this.profileForm.addCommand(this.okCommand);
            this.profileForm.addCommand(this.backCommand);
            this.profileForm.setCommandListener(this);
            this.sender.display.setCurrent(this.profileForm);
        } catch (Exception e) {
            this.sender.showError(TextUtils.getErrorMessage(e));
        }
    }

    public final void commandAction(Command c, Displayable displayable) {
        if (MultiME.previewCommandAction(this, c, displayable)) { return; }
        if (displayable.equals(this.profileList)) {
            if (c == List.SELECT_COMMAND) {
                this.showProfileForm(this.profileList.getSelectedIndex(), null);
            } else if (c == this.backCommand) {
                if (!this.modified) {
                    SettingsStore.saveOptions();
                    this.modified = true;
                }
                this.sender.display.setCurrent(this.sender.messageBox);
            } else if (c == this.addCommand) {
                // Defaults for a new profile, in the same 13-field order that saveProfile writes.
                String[] profile = {"", "", "0", "0", ":prefix::phone:@sms.", "", "http://", "", "0", "", "0", "", "0"};
                this.showProfileForm(-1, profile);
            } else if (c == this.deleteCommand) {
                int index = this.profileList.getSelectedIndex();
                if (index >= 0) {
                    SettingsStore.profiles.removeElementAt(index);
                    this.profileList.delete(index);
                    this.modified = false;
                }
            } else if (c == this.duplicateCommand) {
                // The stored array is only read into the form; saveProfile builds a new array, so
                // the original profile stays as it was.
                int index = this.profileList.getSelectedIndex();
                if (index >= 0) {
                    String[] profile = (String[]) SettingsStore.profiles.elementAt(index);
                    this.showProfileForm(-1, profile);
                    this.modified = false;
                }
            }
        } else if (c == this.okCommand) {
            if (this.saveProfile(this.editIndex)) {
                this.modified = false;
                SettingsStore.saveOptions();
                this.sender.display.setCurrent(this.profileList);
                this.profileForm = null;
            }
        } else if (c == this.backCommand) {
            this.sender.display.setCurrent(this.profileList);
            this.profileForm = null;
            this.profileName = null;
            this.prefixes = null;
            this.symbolsPerSms = null;
            this.sendMode = null;
            this.encodingGroup = null;
            this.emailAddress = null;
            this.mailSubject = null;
            this.siteUrl = null;
            this.postUrl = null;
            this.startTag = null;
            this.startTagNumber = null;
            this.endTag = null;
            this.endTagNumber = null;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("d");
    }

    public static void staticSuperCleaningRoutine() {
        sender = null;
    }
}
