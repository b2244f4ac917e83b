/*
 * Drives the client's screens through the Ui helper with no server running, checking what each
 * menu shows and what survives a restart. Every test begins with Ui.start. The tests that check
 * stored state end the client with Ui.exit and start it again in the same JVM, so accounts,
 * settings and contact lists are read back from where exit left them. The tests share static
 * client state such as ContactManager's vectors, so a test that replaces those vectors puts them
 * back afterwards.
 */
package agent;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import multime.Suite;

/** The client's jobs without a server, each started from the container's list. */
public class OfflineTest {
    @Test
    public void startLoadsAndShowsTheMainMenu() {
        Ui.start();
        ItemListCanvas menu = Ui.list();
        assertSame(AgentUi.mainMenu, menu);
        // Ui.text ends every row with a newline, so the seven menu items give seven newline-ended
        // lines in menu order.
        assertEquals("Подключиться\nСменить статус\nКонтакт-лист\nНастройки\nТрафик\nО программе\nВыход\n", Ui.text(menu));
        assertNotNull(JAgent.font);
    }

    @Test
    public void accountsAreAddedEditedDeletedAndChosen() {
        Ui.start();
        Ui.pick("Настройки");
        Ui.pick("Учетная запись");
        Ui.fill("ann@example.test", "a1");
        Ui.press("OK");
        Ui.press("Добавить");
        Ui.fill("bob@example.test", "b1");
        Ui.press("OK");
        Ui.select("bob@");
        Ui.press("Изменить");
        // The edit form's second item holds the stored password, so it must read b1 before cid's
        // values replace bob's.
        assertEquals("b1", ((TextField) Ui.shown(Form.class).get(1)).getString());
        Ui.fill("cid@example.test", "c1");
        Ui.press("OK");
        // Editing replaced bob's entry instead of adding a third one, so two accounts remain, ann
        // first.
        assertEquals("ann@example.test\ncid@example.test\n", Ui.text(Ui.list()));
        Ui.select("ann@");
        Ui.press("Удалить");
        // Deleting asks for confirmation, which Ok accepts; only cid is left.
        Ui.press("Ok");
        assertEquals("cid@example.test\n", Ui.text(Ui.list()));
        Ui.press("OK");
        assertSame(AgentUi.settingsMenu, Ui.list());
        // The main menu's header names the chosen account, here the only one left after the
        // deletion.
        assertEquals("cid@example.test", Ui.header(AgentUi.mainMenu));

        Ui.press("Назад");
        // Exiting and starting again proves the account list and the choice were stored, not only
        // held in memory.
        Ui.exit();
        Ui.start();
        assertEquals("cid@example.test", Ui.header(Ui.list()));
        // After the restart AgentUi.emptyText holds the chosen account's password, c1.
        assertEquals("c1", AgentUi.emptyText);
        Ui.pick("Настройки");
        Ui.pick("Учетная запись");
        assertEquals("cid@example.test\n", Ui.text(Ui.list()));
    }

    @Test
    public void settingsAreKeptAcrossARestart() {
        Ui.start();
        Ui.pick("Настройки");
        Ui.pick("Подключение");
        ((ChoiceGroup) Ui.shown(Form.class).get(0)).setSelectedIndex(1, true);
        // The port and host land in the form's second and third items, which are read back after
        // the restart.
        Ui.fill(null, "17005", "127.0.0.1");
        Ui.press("Сохранить");
        Ui.pick("Интерфейс");
        ((ChoiceGroup) Ui.shown(Form.class).get(1)).setSelectedIndex(2, true);
        ((TextField) Ui.shown(Form.class).get(3)).setString(""); // keeps the backlight time
        Ui.press("Сохранить");
        Ui.pick("Горяч.клавиши");
        Ui.pick("3: ");
        Ui.press("Назад");
        // Picking a key and backing out without choosing a job returns to the Клавиши list.
        assertEquals("Клавиши", Ui.header(Ui.list()));
        Ui.pick("1: ");
        Ui.pick("Контакт-лист");
        // Key 1 now shows Контакт-лист as its job, and the restart checks that this mapping was
        // stored.
        assertTrue(Ui.text(Ui.list()).contains("1: Контакт-лист"));
        Ui.press("Назад");
        Ui.pick("Оповещение");
        ((ChoiceGroup) Ui.shown(Form.class).get(0)).setSelectedIndex(1, true);
        ((Gauge) Ui.shown(Form.class).get(1)).setValue(7);
        Ui.press("Сохранить");
        Ui.press("Назад");
        Ui.exit();

        Ui.start();
        Ui.pick("Настройки");
        Ui.pick("Подключение");
        Form form = Ui.shown(Form.class);
        assertEquals(1, ((ChoiceGroup) form.get(0)).getSelectedIndex());
        assertEquals("17005", ((TextField) form.get(1)).getString());
        assertEquals("127.0.0.1", ((TextField) form.get(2)).getString());
        Ui.press("Назад");
        Ui.pick("Интерфейс");
        assertTrue(((ChoiceGroup) Ui.shown(Form.class).get(1)).isSelected(2));
        assertTrue(((ChoiceGroup) Ui.shown(Form.class).get(0)).isSelected(2));
        Ui.press("Назад");
        Ui.pick("Оповещение");
        assertEquals(1, ((ChoiceGroup) Ui.shown(Form.class).get(0)).getSelectedIndex());
        assertEquals(7, ((Gauge) Ui.shown(Form.class).get(1)).getValue());
        Ui.press("Назад");
        // Key 1 on the main menu follows the stored hotkey to the contact list.
        Ui.key(Ui.list(), Canvas.KEY_NUM1);
        assertSame(AgentUi.contactList, Suite.current());
    }

    @Test
    public void trafficAndAboutShowTheirFigures() {
        Ui.start();
        // 3072 incoming bytes must show both as 3072 байт and as 3 Кб, since 3072 / 1024 = 3.
        TrafficCounter.addIncoming(3072);
        Ui.pick("Трафик");
        assertTrue(Ui.text(Ui.list()).startsWith("Сессия:\nПередано:\n3072 байт\n3 Кб\n"));
        // FIRE is sent as the key code the list maps to that game action; it leaves the traffic
        // screen so О программе can be picked from the main menu.
        Ui.key(Ui.list(), Ui.list().getKeyCode(Canvas.FIRE));
        Ui.pick("О программе");
        Form form = Ui.shown(Form.class);
        assertTrue(((javax.microedition.lcdui.StringItem) form.get(0)).getText().startsWith("Версия 1.0.0"));
        assertTrue(((javax.microedition.lcdui.StringItem) form.get(1)).getText().startsWith("\nСистема: MIDP2"));
        Ui.press("Назад");
        // Назад from the about form returns to the main menu.
        assertSame(AgentUi.mainMenu, Suite.current());
    }

    @Test
    public void exitSavesTheListsAndTheOfflineListShowsThem() throws IOException {
        Ui.start();
        // What a session leaves: a group, a contact with a message, a temporary contact.
        ContactManager.groups.addElement(new Group(0, 0, "Друзья"));
        Contact ann = new Contact(20);
        ann.name = "Аня";
        ann.address = "ann@example.test";
        ann.phones = "+79990001122";
        ann.messages.addElement(new MrimMessage("привет", false));
        ContactManager.contacts.addElement(ann);
        ContactManager.addContact("tmp@example.test");
        Ui.exit();

        Ui.start();
        Ui.pick("Контакт-лист");
        // Only the group and Аня come back: the contact added by address alone is not in the
        // restored list, and the group header reads 0/1.
        assertEquals("Друзья(0/1)\nАня\n", Ui.text(Ui.list()));
        Ui.pick("Аня");
        // Аня's chat ends with the message saved with her, so messages are stored along with
        // contacts.
        assertTrue(Ui.text(Ui.list()).endsWith("привет\n"));
    }

    @Test
    public void lockAndHeldHashUnlock() throws InterruptedException {
        Ui.start();
        // # on the main menu locks the client, and a StatusCanvas is shown.
        Ui.key(Ui.list(), Canvas.KEY_POUND);
        StatusCanvas lock = Ui.shown(StatusCanvas.class);
        assertTrue(StatusCanvas.isLocked());
        Ui.key(lock, Canvas.KEY_POUND);
        Ui.key(lock, Canvas.KEY_NUM5);
        Thread.sleep(1300);
        // Short presses of # and 5 keep the lock even after 1.3 seconds; only holding # through
        // Ui.hold opens it.
        assertTrue(StatusCanvas.isLocked());
        Ui.hold(lock, Canvas.KEY_POUND);
        assertFalse(StatusCanvas.isLocked());
        // Unlocking leads to the contact list, not back to the main menu where the lock began.
        assertSame(AgentUi.contactList, Suite.current());
    }

    @Test
    public void aContactOfNoKnownGroupStaysInTheSortedList() {
        Ui.start();
        // Keeps the shared vectors so the finally block can restore them for later tests, whatever
        // the assertions do.
        Vector groups = ContactManager.groups, contacts = ContactManager.contacts;
        try {
            ContactManager.groups = new Vector();
            ContactManager.groups.addElement(new Group(0, 0, "Друзья"));
            ContactManager.contacts = new Vector();
            Contact ann = new Contact(1), bob = new Contact(2);
            bob.status = 1;
            // bob's groupId 5 matches no group in the one-group list, and his status differs from
            // ann's, so the sort must handle a contact whose group is unknown.
            bob.groupId = 5;
            ContactManager.contacts.addElement(ann);
            ContactManager.contacts.addElement(bob);
            ContactManager.sortContacts();
            // The sort must neither drop nor duplicate contacts: the size stays 2 and both are
            // present.
            assertEquals(2, ContactManager.contacts.size());
            assertTrue(ContactManager.contacts.contains(ann) && ContactManager.contacts.contains(bob));
        } finally {
            ContactManager.groups = groups;
            ContactManager.contacts = contacts;
        }
    }

    @Test
    public void phoneBookPutsThePickedNumberInTheSmsForm() throws Exception {
        Ui.start();
        // The phone book is read from phonebook.txt in the user's home directory, one entry per
        // line with fields split by semicolons; the second line's extra field must not stop it
        // from being listed.
        try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("user.home"), "phonebook.txt"))) {
            out.write("Мама;+79990001122\nРабота;84950001122;2\n".getBytes("UTF-8"));
        }
        Ui.key(Ui.list(), Canvas.KEY_POUND);
        // The SMS command is reached from the contact list, so the lock is opened by holding #
        // first.
        Ui.hold(Ui.shown(StatusCanvas.class), Canvas.KEY_POUND);
        Ui.press("СМС");
        Ui.press("Справочник");
        assertEquals("Мама\nРабота\n", Ui.text(Ui.list()));
        Ui.pick("Мама");
        // Picking Мама puts her number into the SMS form's first field without its plus:
        // +79990001122 becomes 79990001122.
        assertEquals("79990001122", ((TextField) Ui.shown(Form.class).get(0)).getString());
    }
}
