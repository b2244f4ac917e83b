/*
 * Runs the client against a MessagingServer in the same JVM, driving it through the Ui helper
 * while Peer objects log in as other users to send packets and check what the client sent them.
 * setUp writes the user list, starts the server and points the client's settings at it with
 * alice's account, once for the whole class. All tests share one client whose session may still
 * run, or may have ended with an alert, when the next test starts, so connect, password and the
 * leftover-Alert checks bring it to a known screen first. Waits go through Ui.await and Peer.await
 * because replies arrive on other threads.
 */
package agent;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import imserver.MessagingServer;
import multime.Suite;

/** The client's network jobs against the messaging server stand-in, both in this JVM. */
public class OnlineTest {
    /**
     * Shared by all tests; its port() is what the client's settings and every Peer connect to.
     */
    static MessagingServer server;
    /**
     * Set by the first connect, so every later fresh connect first waits for the previous
     * session's thread to close its connection.
     */
    static boolean connectedBefore;

    @BeforeClass
    public static void setUp() throws IOException {
        File users = File.createTempFile("users", ".txt");
        // Each line is one user, fields split by semicolons; alice's last field lists her contacts
        // as group:address pairs, which gives the Друзья and Работа groups that later tests look
        // for.
        Files.write(users.toPath(), String.join("\n",
                "alice@example.test;a;Алиса;Алиса;Иванова;2;1990-04-12;+79990000001;Москва;"
                        + "Друзья:bob@example.test,Друзья:eve@example.test,Работа:carol@example.test",
                "bob@example.test;b;Боб;Борис;Петров;1;1985-11-03;+79990000002;Тверь;alice@example.test",
                "carol@example.test;c;Карина;Карина;Смирнова;2;2000-01-20;+79990000003;Казань;",
                "dave@example.test;d;Дэйв;Давид;Кузнецов;1;1978-07-07;;Омск;",
                "eve@example.test;e;Ева;Ева;Орлова;2;1995-02-02;;Псков;alice@example.test",
                "gus@example.test;g;Гусь;Гусейн;Гусев;1;1970-01-01;;Тула;",
                "hal@example.test;h;Хэл;Халил;Ханов;1;1980-01-01;;Уфа;").getBytes(StandardCharsets.UTF_8));
        server = new MessagingServer(0, users).start();
        Ui.start();
        Ui.pick("Настройки");
        Ui.pick("Подключение");
        // The client is given the server's actual port and the loopback host through the
        // connection form.
        Ui.fill(null, String.valueOf(server.port()), "127.0.0.1");
        Ui.press("Сохранить");
        Ui.pick("Учетная запись");
        // Alice's password is a, the second field of her line; tests that change it set it back.
        Ui.fill("alice@example.test", "a");
        Ui.press("OK");
        Ui.press("OK");
    }

    /** Connects from the main menu unless connected, and waits for the contact list. */
    static void connect() throws InterruptedException {
        // An alert left by an earlier test would cover the screens, so it is dismissed first.
        if (Suite.current() instanceof Alert) {
            Ui.press("OK");
        }
        // With a session already running only the contact list needs showing, and Подключиться is
        // not picked again.
        if (PacketSession.isRunning()) {
            AgentUi.showContactList(false);
        } else {
            if (connectedBefore) {
                Thread.sleep(700); // the ended session's thread closes its connection
            }
            connectedBefore = true;
            AgentUi.showMainMenu();
            Ui.pick("Подключиться");
        }
        // Returns only when the session runs and the contact list is current, or Ui.await fails
        // the test.
        Ui.await("the contact list", () -> PacketSession.isRunning() && Suite.current() == AgentUi.contactList);
    }

    static Peer peer(String login, int status) throws IOException {
        // The peer's password is the login's first letter, matching the users file: bob gets b.
        return new Peer(server.port(), login + "@example.test", login.substring(0, 1), status);
    }

    static Contact contact(String login) {
        // Null when the client's list has no contact at that address, as the ignore and delete
        // tests expect.
        return ContactManager.findContact(login + "@example.test");
    }

    /** Writes to the named contact in its message box, opened from the contact list. */
    static void write(String name, String text) {
        Ui.pick(name);
        // Picking a contact may show its chat instead of the message box; Ответ there opens the
        // box.
        if (Suite.current() != AgentUi.messageBox) {
            Ui.press("Ответ");
        }
        Ui.shown(TextBox.class).setString(text);
        Ui.press("Ответ");
    }

    /** Waits for the contact list to be shown again, as after a change the server confirmed. */
    static void listAgain() {
        Ui.await("the contact list", () -> Suite.current() == AgentUi.contactList);
    }

    /** Opens the contact menu of the named contact from the contact list. */
    static void contactMenu(String name) {
        Ui.select(name);
        Ui.press("Контакт...");
    }

    /** Gives the account the password in Настройки → Учетная запись, and returns to the main menu. */
    static void password(String password) {
        if (Suite.current() instanceof Alert) {
            Ui.press("OK");
        }
        AgentUi.showMainMenu();
        Ui.pick("Настройки");
        Ui.pick("Учетная запись");
        Ui.press("Изменить");
        Ui.fill(null, password);
        Ui.press("OK");
        Ui.press("OK");
        Ui.press("Назад");
    }

    /** The status in a 0x100F packet the peer gets next about alice. */
    static int aliceSeenBy(Peer peer) {
        // Blocks up to ten seconds in Peer.await; the assertion makes sure the packet is about
        // alice and not another contact.
        Packet p = peer.await(0x100F);
        assertEquals("alice@example.test", Peer.string(p, 4));
        // The status is the payload's first int: changeStatus expects 2 for Отошел, 0 for Невидим
        // and 1 for Подключен.
        return ByteCodec.readInt(p.payload, 0);
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        connect();
        Ui.press("Меню");
        // The contact list's menu begins with lock, disconnect, status and search, in that order.
        assertTrue(Ui.text(Ui.list()).startsWith("Заблокировать\nОтключиться\nСменить статус\nНайти контакт\n"));
        Ui.pick("Отключиться");
        assertFalse(PacketSession.isRunning());
        assertTrue(Ui.text(Ui.list()).startsWith("Подключиться\n"));
        Ui.pick("Трафик");
        // A session has run by now, so the traffic screen must not show zero bytes.
        assertFalse(Ui.text(Ui.list()).contains("\n0 байт"));
    }

    @Test
    public void aRefusedLoginLeavesNoPings() throws Exception {
        password("x");
        Thread.sleep(700); // a session the account change ended closes its connection
        try {
            Timer pings = JAgent.getTimer();
            Ui.pick("Подключиться");
            Ui.await("refused", () -> Suite.current() instanceof Alert);
            assertEquals("Неверный логин или пароль", ((Alert) Suite.current()).getString());
            // The timer taken before the attempt must be replaced once the login is refused, so no
            // pings keep running for the failed session.
            assertNotSame("the pings' timer is cancelled", pings, JAgent.getTimer());
        } finally {
            // Restores alice's real password even when an assertion fails, or every later connect
            // would be refused.
            password("a");
        }
    }

    @Test
    public void contactListShowsGroupsAndStatuses() throws Exception {
        // Bob logs in away, status 2, before alice connects, so his status arrives with her
        // contact list.
        Peer bob = peer("bob", 2);
        connect();
        String list = Ui.text(Ui.list());
        // (?s) lets .* cross lines: the Друзья header with its counts, Боб under it after at most
        // one other row, then Работа(0/1) with Карина below.
        assertTrue(list, list.matches("(?s)Друзья\\(\\d/\\d\\)\n(.*\n)?Боб\n.*Работа\\(0/1\\)\nКарина\n.*"));
        Ui.await("bob away", () -> contact("bob").status == 2);
        // Bob's 0x1022 with 1 moves his shown status to 1; closing his socket then drops it to 0.
        bob.send(0x1022, 1);
        Ui.await("bob online", () -> contact("bob").status == 1);
        bob.close();
        Ui.await("bob offline", () -> contact("bob").status == 0);
    }

    @Test
    public void messagesBothWaysWithDeliveryMarksCopyAndPaste() throws Exception {
        Peer bob = peer("bob", 1);
        connect();
        Ui.pick("Боб");
        if (Suite.current() != AgentUi.messageBox) {
            Ui.press("Ответ");
        }
        Ui.press("Вставить"); // nothing copied yet
        assertEquals("", Ui.shown(TextBox.class).getString());
        Ui.shown(TextBox.class).setString("Привет, Боб! Ёлка и ёж");
        Ui.press("Ответ");
        Packet got = bob.await(0x1009);
        // The text follows two ints and alice's length-prefixed address, so it is read at 12 + 18
        // = 30, where its own length int starts.
        assertEquals("Привет, Боб! Ёлка и ёж", Peer.string(got, 12 + "alice@example.test".length()));
        // The client marks an undelivered line with Я(!); the mark going away shows it saw the
        // receipt bob's Peer sends.
        Ui.await("delivered", () -> Ui.text(AgentUi.messageList).endsWith("Привет, Боб! Ёлка и ёж\n")
                && !Ui.text(AgentUi.messageList).contains("Я(!)"));

        // The fields are an int 0, alice's address, the text and a one-space string.
        bob.send(0x1008, 0, "alice@example.test", "Как дела?", " ");
        Ui.await("received", () -> Ui.text(AgentUi.messageList).endsWith("Как дела?\n"));
        // The client receipts bob's message with 0x1012 whose first int is 0.
        assertEquals(0, ByteCodec.readInt(bob.await(0x1012).payload, 0));
        Ui.await("the list shown", () -> Suite.current() == AgentUi.messageList);
        // Копировать takes the received line, and Вставить in a new box must give exactly that
        // text.
        Ui.press("Копировать");
        Ui.press("Ответ");
        Ui.press("Вставить");
        assertEquals("Как дела?", Ui.shown(TextBox.class).getString());
        bob.close();
    }

    @Test
    public void aSmileInAChatLineIsDrawnAsItsImage() throws Exception {
        if (Suite.current() instanceof Alert) {
            Ui.press("OK");
        }
        AgentUi.showMainMenu();
        Ui.pick("Настройки");
        Ui.pick("Интерфейс");
        ((ChoiceGroup) Ui.shown(Form.class).get(5)).setSelectedIndex(1, true);
        Ui.press("Сохранить");
        connect();
        write("Боб", "Смотри :) вот");
        // The line's parts alternate text and Image: the text before the code, the smile's image,
        // then the text after it.
        Vector parts = ((ListItem) AgentUi.messageList.items.lastElement()).parts;
        assertEquals("Смотри ", parts.elementAt(0));
        assertTrue(parts.elementAt(1) instanceof Image);
        assertEquals(" вот", parts.elementAt(2));
        // a code cut by the wrap stays text; every other code of both lines is its image
        Ui.press("Назад");
        write("Боб", "a :) b :) c :) d :) e :) f :) g :) h :) i :) j :) k :) l :) m");
        assertEquals("a @ b @ c @ d @ e @ f @ g @ h :|) i @ j @ k @ l @ m", lastMessageRows());
        Ui.press("Назад");
        write("Боб", "x ;) one two three four five six seven eight nine ten eleven twelve :) y");
        assertEquals("x @ one two three four five six|seven eight nine ten eleven t|welve @ y", lastMessageRows());
    }

    /** The shown chat's last message without its header, an image as "@" and rows apart by "|". */
    static String lastMessageRows() {
        assertSame(AgentUi.messageList, Suite.current());
        Vector items = AgentUi.messageList.items;
        // Every row of one message shares the last item's id, and the message's rows come after
        // each other in items.
        int id = ((ListItem) items.lastElement()).id;
        String rows = null;
        for (int i = 0; i < items.size(); i++) {
            ListItem item = (ListItem) items.elementAt(i);
            if (item.id == id) {
                // The first item with the id is the header and only sets rows to ""; each later
                // one adds its parts after a "|", so rows ab and cd give ab|cd.
                if (rows != null) {
                    rows += rows.isEmpty() ? "" : "|";
                    for (Object part : item.parts) {
                        // Images become "@" and any other part is appended as its string form.
                        rows += part instanceof Image ? "@" : part;
                    }
                } else {
                    rows = "";
                }
            }
        }
        return rows;
    }

    @Test
    public void offlineMessagesWaitForTheLogin() throws Exception {
        connect();
        write("Карина", "Ты где?");
        // Carol is offline, so the sent line keeps its Я(!) mark.
        assertTrue(Ui.text(Ui.list()).contains("Я(!)"));
        Thread.sleep(300); // the server takes the message before carol logs in
        Peer carol = peer("carol", 1);
        // Carol's login delivers the kept message as 0x101D: two ints, then at offset 8 a
        // length-prefixed text with a From: line, a blank line and the message followed by "--".
        Packet kept = carol.await(0x101D);
        assertTrue(Peer.string(kept, 8).startsWith("From: alice@example.test\n"));
        assertTrue(Peer.string(kept, 8).contains("\n\nТы где?--"));
        // Carol sends the two ints back in 0x101E, and only then does alice's line lose its mark.
        carol.send(0x101E, ByteCodec.readInt(kept.payload, 0), ByteCodec.readInt(kept.payload, 4));
        Ui.await("delivered", () -> !Ui.text(AgentUi.messageList).contains("Я(!)"));

        Ui.press("Назад");
        Ui.press("Меню");
        Ui.pick("Отключиться");
        Thread.sleep(1000); // the server sees the connection end
        // Sent while alice is disconnected, so the server must keep it for her next login.
        carol.send(0x1008, 0, "alice@example.test", "Дома", " ");
        connect();
        // Waits until the kept message is carol's last before opening her chat.
        Ui.await("kept message", () -> ((MrimMessage) contact("carol").messages.lastElement()).text.equals("Дома"));
        Ui.pick("Карина");
        assertTrue(Ui.text(Ui.list()).endsWith("Дома\n"));
        // The kept message is receipted with 0x1012 too, as a live one is.
        assertEquals(0, ByteCodec.readInt(carol.await(0x1012).payload, 0));
        carol.close();
    }

    @Test
    public void changeStatus() throws Exception {
        connect();
        Peer bob = peer("bob", 1);
        Ui.press("Меню");
        Ui.pick("Сменить статус");
        Ui.pick("Отошел");
        // Each status pick is matched in order by the next 0x100F bob receives.
        assertEquals(2, aliceSeenBy(bob));
        Ui.pick("Сменить статус");
        Ui.pick("Невидим");
        assertEquals(0, aliceSeenBy(bob));
        Ui.pick("Сменить статус");
        Ui.pick("Подключен");
        assertEquals(1, aliceSeenBy(bob));
        bob.close();
    }

    @Test
    public void theContactMenuIsTheChosenContacts() throws Exception {
        connect();
        contactMenu("Боб");
        Ui.pick("История");
        Ui.press("Назад");
        contactMenu("Ева");
        // Opening История for bob and going back must not leave him as the menu's contact: eve's
        // menu header must read Ева.
        assertEquals("Ева", Ui.header(Ui.list()));
    }

    @Test
    public void theThreeLists() throws Exception {
        connect();
        Peer eve = peer("eve", 1);
        contactMenu("Ева");
        Ui.pick("Я всегда невидим для...");
        // With eve on the always-invisible list, she sees alice as 0 although alice is online.
        assertEquals(0, aliceSeenBy(eve));
        listAgain();
        Ui.press("Списки...");
        Ui.pick("Я всегда невидим...");
        Ui.select("Ева");
        Ui.press("Удалить");
        // Removing eve from that list shows alice to her as 1 again.
        assertEquals(1, aliceSeenBy(eve));
        Ui.await("the list again", () -> Suite.current() == AgentUi.listsMenu);
        Ui.press("Назад");
        Ui.press("Назад");

        contactMenu("Ева");
        Ui.pick("Я всегда видим для...");
        assertEquals(1, aliceSeenBy(eve));
        listAgain();
        Ui.press("Меню");
        Ui.pick("Сменить статус");
        Ui.pick("Невидим");
        // On the always-visible list eve still gets 1 while alice is invisible, and again when
        // alice is back online.
        assertEquals(1, aliceSeenBy(eve));
        Ui.pick("Сменить статус");
        Ui.pick("Подключен");
        assertEquals(1, aliceSeenBy(eve));

        Ui.press("Назад");
        contactMenu("Ева");
        Ui.pick("Игнорировать");
        // Ignoring eve takes her out of alice's contact list, and removing her from the ignore
        // list brings her back.
        Ui.await("ignored", () -> contact("eve") == null);
        listAgain();
        Ui.press("Списки...");
        Ui.pick("Игнорировать...");
        Ui.select("Ева");
        Ui.press("Удалить");
        Ui.await("not ignored", () -> contact("eve") != null);
        Ui.await("the list again", () -> Suite.current() == AgentUi.listsMenu);
        Ui.press("Назад");
        Ui.press("Назад");
        eve.close();
    }

    @Test
    public void addRenameMoveAndDeleteAContact() throws Exception {
        Peer gus = peer("gus", 1);
        connect();
        Ui.select("Друзья(");
        Ui.press("Группа...");
        Ui.pick("Добавить контакт");
        Ui.fill("gus@example.test", "Гусь");
        Ui.press("Выбрать");
        Ui.await("added", () -> contact("gus") != null);
        // Adding gus sends him a 0x1009 whose second int is 8 | 4 = 12; with bit 4 set his Peer
        // does not receipt it.
        assertEquals(8 | 4, ByteCodec.readInt(gus.await(0x1009).payload, 4));
        listAgain();
        Ui.select("Гусь"); // the last row, under "Жду авторизации"
        gus.send(0x1020, "alice@example.test");
        // Gus's 0x1020 authorizes alice; he then moves to group 0, and his row rises above the
        // Работа header.
        Ui.await("authorized", () -> contact("gus").groupId == 0
                && Ui.row(AgentUi.contactList, "Гусь") < Ui.row(AgentUi.contactList, "Работа("));
        assertTrue("his group's header is on screen", Ui.list().scrollTop <= Ui.row(Ui.list(), "Друзья("));

        contactMenu("Гусь");
        Ui.pick("Переименовать");
        Ui.fill("Гусейн");
        Ui.press("Ok");
        Ui.await("renamed", () -> Suite.current() == AgentUi.contactList && Ui.row(Ui.list(), "Гусейн") > 0);
        contactMenu("Гусейн");
        Ui.pick("Переместить");
        Ui.pick("Работа");
        Ui.await("moved", () -> Suite.current() == AgentUi.contactList && contact("gus").groupId == 1);
        // After the move to group id 1 the Работа header counts 2 contacts, with Гусейн below it.
        assertTrue(Ui.text(Ui.list()), Ui.text(Ui.list()).matches("(?s).*Работа\\(\\d/2\\)\n(.*\n)?Гусейн\n.*"));

        contactMenu("Гусейн");
        Ui.pick("Удалить");
        Ui.press("Ok");
        Ui.await("deleted", () -> contact("gus") == null);
        gus.close();
    }

    @Test
    public void addRenameAndDeleteAGroup() throws Exception {
        connect();
        // The group count before the test; after reconnecting it must be unchanged, so the
        // deletion reached the server.
        int groups = ContactManager.groups.size();
        Ui.select("Работа(");
        Ui.press("Группа...");
        Ui.pick("Добавить");
        Ui.fill("Семья");
        Ui.press("Ok");
        Ui.await("added", () -> Suite.current() == AgentUi.contactList && Ui.row(Ui.list(), "Семья(") >= 0);
        Ui.select("Семья(");
        Ui.press("Группа...");
        Ui.pick("Переименовать");
        Ui.fill("Родные");
        Ui.press("Ok");
        Ui.await("renamed", () -> Suite.current() == AgentUi.contactList && Ui.row(Ui.list(), "Родные(") >= 0);
        Ui.select("Родные(");
        Ui.press("Группа...");
        Ui.pick("Удалить");
        Ui.press("Ok");
        Ui.await("deleted", () -> Suite.current() == AgentUi.contactList && Ui.row(Ui.list(), "Родные(") < 0);

        Ui.press("Меню");
        Ui.pick("Отключиться");
        // Reconnecting loads the list from the server again, so the checks below read what the
        // server kept.
        connect();
        assertEquals(-1, Ui.row(Ui.list(), "Родные("));
        assertEquals(groups, ContactManager.groups.size());
    }

    @Test
    public void authorizeAndAskForAuthorization() throws Exception {
        connect();
        Peer hal = peer("hal", 1);
        // The request text is an int count 2 followed by two length-prefixed strings, 4 + (4 + 3)
        // + (4 + 11) = 26 bytes; writeString returns the text's length, so the second string
        // starts at 8 + 3 = 11.
        byte[] request = new byte[12 + "Хэл".length() + "Добавь меня".length()];
        ByteCodec.writeInt(request, 0, 2);
        ByteCodec.writeString(request, 8 + ByteCodec.writeString(request, 4, "Хэл"), "Добавь меня");
        // The request travels Codec.encodeBytes-encoded as the last string of 0x1019.
        hal.send(0x1019, 0, 0, "alice@example.test", "Алиса", "", Codec.encodeBytes(request));
        // The client adds hal with bit 0x1000000 of authFlags set, naming him by the request's
        // first string.
        Ui.await("asked", () -> contact("hal") != null && (contact("hal").authFlags & 0x1000000) != 0);
        assertEquals("Хэл", contact("hal").name);

        contactMenu("Хэл");
        Ui.pick("Авторизовать");
        // Авторизовать sends hal 0x1021 carrying alice's address.
        assertEquals("alice@example.test", Peer.string(hal.await(0x1021), 0));
        Ui.press("Назад");

        contactMenu("Хэл");
        Ui.pick("Добавить");
        Ui.press("Выбрать");
        // Adding hal sends him a 0x1009 as well; taking it here keeps the next await from matching
        // it in place of the request.
        hal.await(0x1009);
        Ui.await("added", () -> Suite.current() == AgentUi.contactList);
        contactMenu("Хэл");
        Ui.pick("Запрос авторизации");
        Packet asked = hal.await(0x1009);
        assertEquals(8 | 4, ByteCodec.readInt(asked.payload, 4));
        // The request comes back decoded with the same shape hal used: count 2, then alice's
        // nickname Алиса first.
        byte[] text = Codec.decode(Peer.string(asked, 12 + "alice@example.test".length()));
        assertEquals(2, ByteCodec.readInt(text, 0));
        assertEquals("Алиса", ByteCodec.readString(text, 8, ByteCodec.readInt(text, 4)));

        Ui.press("Назад");
        // Selects the waiting group's header so the check below can see what the selection holds
        // once hal leaves that group.
        Ui.select("Жду авторизации(");
        hal.send(0x1020, "alice@example.test");
        Ui.await("authorized", () -> Ui.row(AgentUi.contactList, "Хэл") < Ui.row(AgentUi.contactList, "Работа("));
        // the selected row is a contact's now: it has the contact's command and not the header's
        assertThrows(AssertionError.class, () -> Ui.press("Группа..."));
        Ui.press("Контакт...");
        assertSame(AgentUi.contactMenu, Suite.current());
        hal.close();
    }

    @Test
    public void findAContactAndAddIt() throws Exception {
        connect();
        Ui.press("Меню");
        Ui.pick("Найти контакт");
        // ники matches no user, so the search ends in an alert.
        Ui.fill(null, "ники");
        Ui.press("OK");
        Ui.await("nothing found", () -> Suite.current() instanceof Alert);
        assertEquals("Ничего не найдено.", ((Alert) Suite.current()).getString());
        Ui.press("OK");
        Ui.fill(null, "дэй");
        Ui.press("OK");
        Ui.await("found", () -> Suite.current() == ContactSearch.resultForm);
        // дэй matches Дэйв's nickname; the result lists nickname, address and first name, in that
        // order.
        assertTrue(Ui.text(Ui.list()).startsWith("Ник: Дэйв\nАдрес: dave@example.test\nИмя: Давид\n"));
        Ui.press("Добавить");
        // Добавить carries the found address into the add form's first field.
        assertEquals("dave@example.test", ((TextField) Ui.shown(Form.class).get(0)).getString());
        Ui.press("Выбрать");
        // After adding, the client returns to the result form, and Назад from it leads to the
        // contact list.
        Ui.await("added", () -> contact("dave") != null && Suite.current() == ContactSearch.resultForm);
        Ui.press("Назад");
        assertSame(AgentUi.contactList, Suite.current());
    }

    @Test
    public void smsWithTranslitAndItsStatus() throws Exception {
        connect();
        Ui.press("СМС");
        Ui.fill("+79990000009", "Привет");
        // Транслит rewrites the text field in Latin letters: Привет becomes Privet.
        Ui.press("Транслит");
        assertEquals("Privet", ((TextField) Ui.shown(Form.class).get(1)).getString());
        Ui.press("Ответ");
        Ui.await("status", () -> Suite.current() instanceof Alert);
        // The status alert repeats the sent text, a blank line and the status number.
        assertEquals("Privet\n\nСтатус: 1", ((Alert) Suite.current()).getString());
    }

    @Test
    public void mailNotices() throws Exception {
        connect();
        server.command("mail alice@example.test boss@example.test Отчёт");
        // The server command sends alice a mail notice, after which the contact list header
        // contains "-1 ".
        Ui.await("notice", () -> Suite.current() == AgentUi.contactList && Ui.header(AgentUi.contactList).contains("-1 "));
        Ui.press("Письма");
        // Письма lists the notice's sender and subject.
        assertTrue(Ui.text(Ui.list()).startsWith("От: boss@example.test\nТема: Отчёт"));
    }

    @Test
    public void unlockAfterTheClockWasTurnedOnWhileLocked() throws Exception {
        connect();
        Ui.press("Меню");
        Ui.pick("Заблокировать");
        Peer again = peer("alice", 1); // ends the session: its alert leaves the lock for the main menu
        Ui.await("the alert", () -> Suite.current() instanceof Alert);
        Ui.press("OK");
        Ui.pick("Настройки");
        Ui.pick("Интерфейс");
        ((ChoiceGroup) Ui.shown(Form.class).get(0)).setSelectedIndex(0, true);
        Ui.press("Сохранить");
        Ui.press("Назад");
        Thread.sleep(700); // the ended session's thread closes its connection
        synchronized (server) { // the server holds the login back while the key is held
            Ui.pick("Подключиться");
            Ui.hold(Ui.shown(StatusCanvas.class), Canvas.KEY_POUND);
            // Holding # reaches the contact list before the held-back login has finished.
            assertSame(AgentUi.contactList, Suite.current());
        }
        // Once the server's lock is released the login goes on, and the session must end up
        // running.
        Ui.await("the login", () -> PacketSession.isRunning() && Suite.current() == AgentUi.contactList);
        again.close();
    }

    @Test
    public void loggedInTwice() throws Exception {
        connect();
        Peer again = peer("alice", 1);
        Ui.await("the alert", () -> Suite.current() instanceof Alert);
        // A second login as alice ends the client's session with this alert, and no session keeps
        // running.
        assertEquals("Вы отключены т.к. Агент запущен дважды", ((Alert) Suite.current()).getString());
        assertFalse(PacketSession.isRunning());
        again.close();
    }
}
