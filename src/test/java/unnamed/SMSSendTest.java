/*
 * Runs the SMS sender through its own forms against a local SMTP server on port 25 and a local
 * web-form gateway, both started once for the class. Before each test the received mail and
 * gateway messages are cleared and the OPTIONS and PHONEBOOK record stores are deleted, so every
 * test starts as a first run. The helpers reach the commands and listener of the shown Displayable
 * through reflection on its non-public getters and call commandAction as a soft key would. A send
 * waits on the send form's worker thread, after which the test reads the status item and what
 * either gateway received.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import gateway.WebFormGateway;
import jakarta.mail.internet.MimeMessage;
import multime.Suite;

/** The SMS sender's jobs through its own screens and commands, with both gateways on this machine. */
public class SMSSendTest {
    static GreenMail smtp;
    static WebFormGateway web;

    @BeforeClass
    public static void gateways() throws Exception {
        smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
        smtp.start();
        // Port 0 lets the system choose a free port; tests read it back with getPort() when
        // building the profile URL.
        web = new WebFormGateway(0);
        Suite.start();
    }

    @AfterClass
    public static void stop() {
        smtp.stop();
        web.stop();
    }

    @Before
    public void firstRun() throws Exception {
        smtp.purgeEmailFromAllMailboxes();
        web.messages.clear();
        for (String name : new String[] {"OPTIONS", "PHONEBOOK"}) {
            try {
                // Deleting a store that was never created throws; the empty catch treats that as
                // already clean.
                RecordStore.deleteRecordStore(name);
            } catch (Exception absent) {
            }
        }
    }

    /** Starts the application from the container's list, its settings' statics as in a new VM. */
    static SMSSend launch() {
        // Resets the settings statics through staticClinitSuperClone before choosing the MIDlet,
        // so values loaded on a previous start in this VM don't carry over. The started instance
        // is read from the static SmsSendForm.midlet.
        SettingsStore.staticClinitSuperClone();
        Suite.choose("unnamed.SMSSend");
        return SmsSendForm.midlet;
    }

    /** A first start with the settings filled in and kept: the message box is then shown. */
    static SMSSend configured(String signature, int phones) throws Exception {
        SMSSend app = launch();
        Form settings = (Form) Suite.current();
        ((TextField) settings.get(0)).setString(signature);
        ((TextField) settings.get(1)).setString("" + phones);
        ((TextField) settings.get(2)).setString("me@127.0.0.1");
        ((TextField) settings.get(3)).setString("127.0.0.1");
        press("OK");
        assertSame(app.messageBox, Suite.current());
        return app;
    }

    /** Chooses the command of that label on the shown screen, as the soft keys do. */
    static void press(String label) throws Exception {
        press(Suite.current(), label);
    }

    static void press(Displayable d, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                return;
            }
        }
        fail(label + " is not on " + d.getTitle());
    }

    static void select(int index) throws Exception {
        List list = (List) Suite.current();
        // Selects the row and sends List.SELECT_COMMAND to the list's listener, as pressing select
        // on an implicit list does.
        list.setSelectedIndex(index, true);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(list)).commandAction(List.SELECT_COMMAND, list);
    }

    /** Types the text, picks the recipient and sends; returns the send form once its worker ended. */
    static SmsSendForm send(SMSSend app, String text, String number, String name) throws Exception {
        // Leaves a send form still shown from an earlier send, so every send starts from the
        // message box.
        if (Suite.current() instanceof SmsSendForm) press("Назад");
        app.messageBox.setString(text);
        press("Послать");
        Form phones = (Form) Suite.current();
        ((TextField) phones.get(0)).setString(number);
        ((TextField) phones.get(1)).setString(name);
        press("Послать");
        SmsSendForm form = (SmsSendForm) Suite.current();
        // Waits at most 20 s; if the worker is still running after that, the returned form can
        // show an unfinished status.
        form.worker.join(20000);
        return form;
    }

    /**
     * Pairs items[i] with values[i] by position, so values must have at least as many entries as
     * items. After OK saves the profile, Назад leaves the profile list.
     */
    static void editProfile(int index, int[] items, String... values) throws Exception {
        if (Suite.current() instanceof SmsSendForm) press("Назад");
        press("Профили");
        select(index);
        Form profile = (Form) Suite.current();
        for (int i = 0; i < items.length; i++) {
            ((TextField) profile.get(items[i])).setString(values[i]);
        }
        press("OK");
        press("Назад");
    }

    @Test
    public void firstStartShowsTheSettingsAndLaterStartsKeepThem() throws Exception {
        SMSSend app = configured("Vasya", 5);
        press("Выход");
        app = launch();
        // The second launch skips the settings form because the saved options are found.
        assertSame(app.messageBox, Suite.current());
        press("Настройки");
        Form settings = (Form) Suite.current();
        assertEquals("5", ((TextField) settings.get(1)).getString());
        assertEquals("127.0.0.1", ((TextField) settings.get(3)).getString());
    }

    @Test
    public void theSignatureStandsBelowAnEmptyFirstLine() throws Exception {
        configured("Vasya", 5);
        press("Выход");
        // A new message box holds an empty first line and then the signature.
        assertEquals("\nVasya", launch().messageBox.getString());
    }

    @Test
    public void titleShowsLengthMaximumAndParts() throws Exception {
        TextBox box = configured("", 5).messageBox;
        // 161 characters is one more than 160, so the title must name 2 parts. The title changes
        // asynchronously, so it is polled up to 50 times at 50 ms intervals (2.5 s).
        box.setString(new String(new char[161]).replace('\0', 'a'));
        String title = "161/" + box.getMaxSize() + "-2 СМС";
        for (int i = 0; i < 50 && !title.equals(box.getTitle()); i++) Thread.sleep(50);
        assertEquals(title, box.getTitle());
    }

    @Test
    public void translitTurnsCyrillicIntoLatin() throws Exception {
        SMSSend app = configured("", 5);
        app.messageBox.setString("Привет, Жора! Ёж");
        press("Транслит");
        assertEquals("Privet, ZHora! Ezh", app.messageBox.getString());
    }

    @Test
    public void emailGoesInPartsToTheProfileOfTheLongestPrefix() throws Exception {
        SMSSend app = configured("", 5);
        // "Привет " plus 160 x's is 167 characters, so the text is mailed in two parts. The assert
        // checks that the two parts, each trimmed and joined, give the text back.
        String text = "Привет " + new String(new char[160]).replace('\0', 'x');
        // 7904 is the first profile's (web form); the longer 790425 is an e-mail profile's.
        SmsSendForm form = send(app, text, "79042512345", "Petya");
        assertEquals("Сообщение отправлено", form.statusItem.getText());
        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(2, mails.length);
        assertEquals("79042512345@smsline.bashcell.com", mails[0].getAllRecipients()[0].toString());
        assertEquals(text, ((String) mails[0].getContent()).trim() + ((String) mails[1].getContent()).trim());
        // The text went whole, so it is not kept as unsent.
        press("Выход");
        assertEquals("", launch().messageBox.getString());
    }

    @Test
    public void webFormSendsTheProfileFormAndShowsTheCutAnswer() throws Exception {
        SMSSend app = configured("", 5);
        String url = "http://127.0.0.1:" + web.getPort() + "/send";
        // Profile 0 (web form): URL, start tag, its number, end tag, its number.
        editProfile(0, new int[] {8, 11, 12, 13, 14}, url, "<p>", "2", "</p>", "1");
        SmsSendForm form = send(app, "Привет, hi", "79031234567", "");
        Map<String, String> got = web.messages.get(0);
        assertEquals("7903", got.get("prf"));
        assertEquals("1234567", got.get("phone"));
        assertEquals("Привет, hi", got.get("message"));
        assertEquals("prf: 7903", form.statusItem.getText().trim());

        // An empty POST field sends the form as GET, in UTF-8.
        editProfile(0, new int[] {8, 9}, url + "?to=:prefix::phone:&text=:text:", "");
        send(app, "Ёлка", "79031234567", "");
        assertEquals("79031234567", web.messages.get(1).get("to"));
        assertEquals("Ёлка", web.messages.get(1).get("text"));
    }

    @Test
    public void backAbortsASendThatGetsNoAnswer() throws Exception {
        SMSSend app = configured("", 5);
        // The socket takes connections into its backlog of 5 but never reads or answers, so the
        // send hangs until it is aborted. The test waits up to 5 s for httpConnection to be set
        // and 300 ms more, and then Назад must end the worker within 10 s. The status must then
        // read as aborted, and a second Назад returns to the message box.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            editProfile(0, new int[] {8}, "http://127.0.0.1:" + silent.getLocalPort() + "/send");
            app.messageBox.setString("hi");
            press("Послать");
            ((TextField) ((Form) Suite.current()).get(0)).setString("79031234567");
            press("Послать");
            SmsSendForm form = (SmsSendForm) Suite.current();
            for (int i = 0; i < 100 && form.httpConnection == null; i++) Thread.sleep(50);
            Thread.sleep(300);
            press("Назад");
            form.worker.join(10000);
            assertFalse(form.worker.isAlive());
            assertEquals("Отправка прервана", form.statusItem.getText());
            press("Назад");
            assertSame(app.messageBox, Suite.current());
        }
    }

    @Test
    public void profileEditorAddsEditsDeletesAndDuplicates() throws Exception {
        configured("", 5);
        press("Профили");
        List list = (List) Suite.current();
        // Expected counts: 8 profiles at the start; adding one, deleting one and duplicating one
        // leaves 9 after the restart.
        assertEquals(8, list.size());
        press("Добавить");
        Form profile = (Form) Suite.current();
        press("OK");
        // A blank profile is refused with an Alert, so the following OK is sent to the profile
        // form itself.
        assertTrue("a blank profile is refused", Suite.current() instanceof Alert);
        ((TextField) profile.get(0)).setString("Local");
        ((TextField) profile.get(1)).setString("7999");
        press(profile, "OK");
        // The new profile is last at index 8. After index 1 is deleted it moves to 7, and the copy
        // of profile 0 is appended at 8.
        select(8);
        ((TextField) ((Form) Suite.current()).get(0)).setString("Local 2");
        press("OK");
        list.setSelectedIndex(1, true);
        press("Удалить");
        list.setSelectedIndex(0, true);
        press("Дублировать");
        press("OK");
        press("Назад");
        launch();
        press("Профили");
        list = (List) Suite.current();
        assertEquals(9, list.size());
        assertEquals("МТС Башкортостан", list.getString(1));
        assertEquals("Local 2", list.getString(7));
        assertEquals("Билайн RU", list.getString(8));
    }

    @Test
    public void infoShowsTheAboutText() throws Exception {
        configured("", 5);
        press("Информация");
        Alert info = (Alert) Suite.current();
        assertEquals("Информация", info.getTitle());
        assertTrue(info.getString().contains("SMS Send"));
    }

    @Test
    public void phoneBookKeepsRecipientsLastFirstWithoutRepeatsUpToTheLimit() throws Exception {
        // With a limit of 2, the recipients are masha, then dasha and masha, then masha and dasha
        // (the repeat moves to the front), then pasha and masha. At that step dasha is dropped.
        // The text left unsent is kept across the exit.
        SMSSend app = configured("", 2);
        // The 7920 profile mails to the recipient's name (:nik:), taken from the phone book.
        send(app, "one", "79201111111", "masha");
        assertEquals("masha@mailsms.mobicomk.ru", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
        send(app, "two", "79202222222", "dasha");
        send(app, "three", "79201111111", "masha");
        send(app, "four", "79203333333", "pasha");
        press("Назад");
        app.messageBox.setString("not sent");
        press("Выход");

        app = launch();
        assertEquals("not sent", app.messageBox.getString());
        press("Послать");
        Form phones = (Form) Suite.current();
        ChoiceGroup book = (ChoiceGroup) phones.get(2);
        assertEquals(2, book.size());
        assertEquals("pasha 79203333333", book.getString(0));
        assertEquals("masha 79201111111", book.getString(1));
        assertEquals("79203333333", ((TextField) phones.get(0)).getString());
        book.setSelectedIndex(1, true);
        ((PhoneListForm) phones).itemStateChanged(book);
        assertEquals("79201111111", ((TextField) phones.get(0)).getString());
        assertEquals("masha", ((TextField) phones.get(1)).getString());
    }

    @Test
    public void aPrefixListStartingWithItsSeparatorStillFindsTheProfile() throws Exception {
        SMSSend app = configured("", 5);
        // Profile 2 (e-mail) with its first prefix deleted up to the separator.
        editProfile(2, new int[] {1}, "#7917");
        SmsSendForm form = send(app, "hi", "79171234567", "");
        assertEquals("Сообщение отправлено", form.statusItem.getText());
    }

    @Test
    public void anEmptyNumberShowsThatNoProfileFits() throws Exception {
        // With an empty number no profile matches, so the status item is labelled as an error and
        // its text starts with the no-profile message.
        SmsSendForm form = send(configured("", 5), "hi", "", "");
        assertEquals("Ошибка", form.statusItem.getLabel());
        assertTrue(form.statusItem.getText().startsWith("Не удалось найти подходящий профиль"));
    }
}
