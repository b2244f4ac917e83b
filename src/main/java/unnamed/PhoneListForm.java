package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

/**
 * Выбор получателя: номер, имя и телефонная книга SettingsStore (phoneNames, phoneNumbers,
 * последний использованный первым), из которой их можно взять.
 */
public final class PhoneListForm extends Form implements ItemStateListener {
    static {
        MultiME.classLoaded("PhoneListForm");
    }

    private TextField   numberField = new TextField("Номер", "", 20, TextField.PHONENUMBER);
    private TextField   nameField   = new TextField("Имя", "", 25, TextField.ANY);
    private ChoiceGroup phoneBook   = new ChoiceGroup("Телефонная книга", ChoiceGroup.EXCLUSIVE);

    public PhoneListForm() {
        super("Получатель");
        append(numberField);
        append(nameField);
        append(phoneBook);
        setItemStateListener(this);
    }

    /**
     * Перечитывает телефонную книгу; номер и имя берутся из первой (последней использованной)
     * записи, если она есть.
     */
    public final void refresh() {
        phoneBook.deleteAll();
        for (int i = 0; i < SettingsStore.phonebookSize; i++) {
            phoneBook.append(SettingsStore.phoneNames[i] + " " + SettingsStore.phoneNumbers[i], null);
        }
        if (SettingsStore.phonebookSize > 0) {
            phoneBook.setSelectedIndex(0, true);
            itemStateChanged(phoneBook);
        }
    }

    public final void itemStateChanged(Item item) {
        int i;
        if (item == phoneBook && (i = phoneBook.getSelectedIndex()) >= 0
                && i < SettingsStore.phonebookSize) {
            numberField.setString(SettingsStore.phoneNumbers[i]);
            nameField.setString(SettingsStore.phoneNames[i]);
        }
    }

    /** Номер получателя, как он набран. */
    public final String getRecipients() {
        return numberField.getString();
    }

    /**
     * Ставит имя и номер получателя первыми в телефонную книгу: тот же номер не повторяется, а
     * записей остаётся не больше SettingsStore.maxPhones (последняя выпадает).
     */
    public final void send() {
        String number = numberField.getString();
        int max = SettingsStore.maxPhones;
        int size = SettingsStore.phonebookSize;
        if (number.length() == 0 || max <= 0) return;
        // The arrays were made for the limit in force when the phone book was loaded.
        if (SettingsStore.phoneNumbers.length < max) {
            String[] names = new String[max];
            String[] numbers = new String[max];
            System.arraycopy(SettingsStore.phoneNames, 0, names, 0, size);
            System.arraycopy(SettingsStore.phoneNumbers, 0, numbers, 0, size);
            SettingsStore.phoneNames = names;
            SettingsStore.phoneNumbers = numbers;
        }
        int last = 0;
        while (last < size && !number.equals(SettingsStore.phoneNumbers[last])) last++;
        if (last == size) {
            if (size < max) size++;
            else last = size - 1;
        }
        System.arraycopy(SettingsStore.phoneNames, 0, SettingsStore.phoneNames, 1, last);
        System.arraycopy(SettingsStore.phoneNumbers, 0, SettingsStore.phoneNumbers, 1, last);
        SettingsStore.phoneNames[0] = nameField.getString();
        SettingsStore.phoneNumbers[0] = number;
        SettingsStore.phonebookSize = size;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("PhoneListForm");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
