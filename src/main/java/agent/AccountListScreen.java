/*
 * Manages the stored login accounts, each a "login|password" string kept encoded in the "Config2"
 * record store. The constructor loads and decodes the entries, then shows the account list, or an
 * entry form when none are stored. The list and the form share one CommandListener. The form adds
 * or overwrites an entry, and the list picks, edits or deletes one. Picking with OK writes every
 * entry back, saves the contacts, loads the chosen account's contact storage and drops the static
 * reference. Edits and deletions stay in memory until that OK.
 */
package agent;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import app.core.DialogListener;
import app.core.InputForm;
import app.core.RecordStorage;
import app.settings.Settings;
import multime.MultiME;

public class AccountListScreen implements CommandListener, DialogListener
{
    Command cancelCommand;
    Command okCommand;
    Command addCommand;
    Command editCommand;
    Command deleteCommand;
    ItemListCanvas accountList = null;
    Form accountForm = null;
    /**
     * True when the form came from the edit command, so OK overwrites the selected entry; false
     * makes OK append a new one.
     */
    boolean editing = false;
    /**
     * Decoded entries while the screen is open; null when the store held none, until the first one
     * is added.
     */
    String[] accounts = null;
    RecordStorage configStore;
    static AccountListScreen instance;

    public AccountListScreen()
    {
        configStore = new RecordStorage("Config2");
        // Command types 3, 4 and 8 are Command.CANCEL, Command.OK and Command.ITEM.
        cancelCommand = new Command("Отмена", 3, 1);
        okCommand = new Command("OK", 4, 1);
        addCommand = new Command("Добавить", 8, 1);
        editCommand = new Command("Изменить", 8, 1);
        deleteCommand = new Command("Удалить", 8, 1);
        accounts = configStore.loadStrings();
        if (accounts == null)
        {
            // With nothing stored, the form opens while accounts is still null, and editing being
            // false makes its OK append the first entry.
            showAccountForm("user@mail.ru", new String());
        } else
        {
            int i = 0;
            do
            {
                if (i >= accounts.length)
                {
                    showAccountList();
                    return;
                }
                // Entries are kept encoded in the store and decoded here. The loop shows the list
                // once every entry is done, even for an empty array.
                accounts[i] = new String(Codec.decode(accounts[i]));
                i++;
            } while (true);
        }
    }

    public static void open()
    {
        // The constructor already shows the form or the list; the static field keeps the object
        // reachable until OK clears it.
        instance = new AccountListScreen();
    }

    private void showAccountList()
    {
        // The canvas is built once and refilled on each call.
        if (accountList == null)
        {
            accountList = new ItemListCanvas("Учетные записи", false);
            accountList.setCommandListener(this);
        }
        accountList.clearItems();
        accountList.addCommand(cancelCommand);
        accountList.setSoftCommand(okCommand);
        accountList.addCommand(addCommand);
        accountList.addCommand(editCommand);
        accountList.addCommand(deleteCommand);
        for (int i = 0; i < accounts.length; i++)
        {
            // entries are stored as "login|password"
            int p = accounts[i].indexOf(124);
            // The item id is the array index, so getSelectedId indexes accounts directly.
            accountList.addTextItem(accounts[i].substring(0, p), i);
        }

        accountList.show();
    }

    private void showAccountForm(String login, String password)
    {
        // commandAction reads the login from item 0 and the password from item 1, so the append
        // order matters.
        accountForm = new Form("Учетная запись");
        accountForm.append(new TextField("Пользователь", login, 50, TextField.EMAILADDR));
        // 65536 is TextField.PASSWORD.
        accountForm.append(new TextField("Пароль", password, 50, 65536));
        accountForm.setCommandListener(this);
        accountForm.addCommand(cancelCommand);
        accountForm.addCommand(okCommand);
        JAgent.display.setCurrent(accountForm);
    }

    public void commandAction(Command command, Displayable d)
    {
        if (MultiME.previewCommandAction(this, command, d))
        {
            return;
        }
        if (d == accountForm)
        {
            if (command == cancelCommand)
            {
                // With no entries yet there is no list to go back to, so cancel leaves the form
                // shown.
                if (accounts != null && accounts.length > 0)
                {
                    showAccountList();
                }
            } else
            {
                // The new slot is the old length. With two entries, index starts at 1 and becomes
                // 2 after the increment, and the grown array holds three. With null it goes from
                // -1 to 0.
                int index = -1;
                if (accounts != null)
                {
                    index = accounts.length - 1;
                }
                if (editing)
                {
                    index = accountList.getSelectedId();
                } else
                {
                    index++;
                    if (accounts == null)
                    {
                        accounts = new String[1];
                    } else
                    {
                        String[] temp = new String[accounts.length + 1];
                        for (int i = 0; i < accounts.length; i++)
                        {
                            temp[i] = accounts[i];
                        }

                        accounts = temp;
                    }
                }
                MultiME.out.println(accounts.length);
                accounts[index] = (new StringBuffer(String.valueOf(((TextField) accountForm.get(0)).getString()))).append("|").append(((TextField) accountForm.get(1)).getString()).toString();
                showAccountList();
            }
        } else
        {
            // The selected entry is read before the command is checked; p splits it at its first
            // '|'.
            String account = accounts[accountList.getSelectedId()];
            int p = account.indexOf(124);
            if (command == cancelCommand)
            {
                AgentUi.showSettings();
            } else if (command == okCommand)
            {
                // The order matters: the chosen account goes into setting 10 and the contacts are
                // saved before the account is parsed and its contact storage is loaded.
                Settings.setBytes(10, Codec.encode(account.getBytes()));
                PacketSession.stop();
                ContactManager.saveData();
                ByteCodec.parseAccount(account);
                ContactManager.loadStorage();
                for (int i = 0; i < accounts.length; i++)
                {
                    // Encoding happens in place, so accounts holds encoded strings from here on.
                    accounts[i] = new String(Codec.encode(accounts[i].getBytes()));
                }

                configStore.saveStrings(accounts);
                PacketSession.stop();
                AgentUi.showSettings();
                // The main menu's header shows the chosen login, with no icon.
                AgentUi.mainMenu.setHeaderText(account.substring(0, p), null);
                instance = null;
            } else if (command == addCommand)
            {
                editing = false;
                showAccountForm("user@mail.ru", new String());
            } else if (command == editCommand)
            {
                editing = true;
                showAccountForm(account.substring(0, p), account.substring(p + 1));
            } else if (command == deleteCommand && accounts.length > 1)
            {
                // Deleting needs at least two entries, so one always remains; the dialog answers
                // through onDialogResult with request id 0.
                InputForm.show(0, JAgent.display, this, "Удаление", (new StringBuffer("Вы действительно хотите удалить запись: ")).append(account.substring(0, p)).toString(), InputForm.MODE_OK_CANCEL);
            }
        }
    }

    public void onDialogResult(int requestID, int button, String value)
    {
        if (button == InputForm.ACTION_OK)
        {
            // Copies every entry but the selected one. With a, b, c and index 1, slot 0 gets a and
            // slot 1 gets accounts[2], which is c.
            String[] temp = new String[accounts.length - 1];
            int index = accountList.getSelectedId();
            for (int i = 0; i < temp.length; i++)
            {
                if (i < index)
                {
                    temp[i] = accounts[i];
                } else
                {
                    temp[i] = accounts[i + 1];
                }
            }

            accounts = temp;
        }
        // Any button redraws the list, so cancel simply returns to it.
        showAccountList();
    }

    public static void staticClinitSuperClone()
    {
        // Does the same work as the static initializer below.
        MultiME.classLoaded("agent.v");
        instance = null;
    }

    public static void staticSuperCleaningRoutine()
    {
        instance = null;
    }

    static
    {
        MultiME.classLoaded("agent.v");
        instance = null;
    }
}
