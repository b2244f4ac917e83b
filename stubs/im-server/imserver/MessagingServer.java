/*
 * Stand-in for the messaging server of the instant-messaging client (agent.*), which can't be had
 * here. It speaks the client's protocol as the client sends and reads it: an address step on the
 * given port answers "host:port" of the session port (the next one), where the client says HELLO
 * and logs in; the server keeps its users' contact lists with groups, the authorizations they gave,
 * their statuses and offline messages, passes messages between logged-in users, searches its users,
 * answers SMS requests with a status (no SMS is sent) and sends mail notices when told to.
 *
 * Start: java -cp target/classes imserver.MessagingServer PORT USERS_FILE. Each line of the users
 * file is "email;password;nickname;first name;last name;sex (1 or 2);birthday (yyyy-mm-dd);phone;
 * location;contacts", trailing fields optional; contacts is a comma-separated list of "group:email"
 * or "email" (first group): those contacts are in the user's list and have authorized the user.
 * Lines on standard input: "mail USER FROM SUBJECT" (a new mail for USER), "unread USER N".
 */
package imserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Two daemon accept loops run the server: the address port writes one line naming the session port
 * and closes, and each session socket gets its own thread that reads 44-byte headers and their
 * payloads. Each packet's header is magic, version, sequence, command and payload length, followed
 * by padding. Packets and console commands are handled under the server's own lock, so users,
 * unconfirmed and the id counters change on one thread at a time. Messages to a logged-in user
 * wait in unconfirmed until MESSAGE_RECEIVED. Messages to an offline user wait until
 * DELETE_OFFLINE. The sender hears of delivery only while that session is still its current one.
 * Login compacts the lists, so contact ids again equal FIRST_ID plus list position.
 */
public class MessagingServer {
    static final int MAGIC = 0xDEADBEEF;
    static final int VERSION = 0x00010009;
    static final int PING_SECONDS = 30;
    static final int HELLO = 0x1001, HELLO_ACK = 0x1002, LOGIN_ACK = 0x1004, LOGIN_REJECTED = 0x1005, MESSAGE = 0x1008,
            MESSAGE_IN = 0x1009, USER_STATUS = 0x100F, MESSAGE_RECEIVED = 0x1011, MESSAGE_STATUS = 0x1012, LOGOUT = 0x1013,
            USER_INFO = 0x1015, ADD_CONTACT = 0x1019, ADD_CONTACT_ACK = 0x101A, MODIFY_CONTACT = 0x101B,
            MODIFY_CONTACT_ACK = 0x101C, OFFLINE_MESSAGE = 0x101D, DELETE_OFFLINE = 0x101E, AUTHORIZE = 0x1020,
            AUTHORIZED = 0x1021, CHANGE_STATUS = 0x1022, SEARCH_RESULT = 0x1028, SEARCH = 0x1029, MAILBOX_STATUS = 0x1033,
            CONTACT_LIST = 0x1037, LOGIN = 0x1038, SMS = 0x1039, SMS_STATUS = 0x1040, NEW_MAIL = 0x1048;
    /** Contact flags: removed, group, the user is invisible for, visible for, ignores the contact. */
    static final int REMOVED = 1, GROUP = 2, INVISIBLE_FOR = 4, VISIBLE_FOR = 8, IGNORED = 0x10;
    /** Status bit of an invisible user. */
    static final int INVISIBLE = 0x80000000;
    /** Contact ids count from here in list order, as the client numbers them. */
    static final int FIRST_ID = 20;
    static final int MAX_GROUPS = 20;
    static final String[] SEARCH_FIELDS = {"Username", "Domain", "Nickname", "FirstName", "LastName", "Sex", "Birthday",
            "Phone", "Location"};

    static class Group {
        String name;
        boolean removed;

        Group(String name) {
            this.name = name;
        }
    }

    static class Contact {
        String email;
        String name;
        String phones;
        int group;
        int flags;
        boolean removed;
    }

    static class Offline {
        long id;
        String from;
        int flags;
        String text;
        Session sender;
        int seq;
    }

    static class User {
        String email;
        String password;
        String[] info;
        final List<Group> groups = new ArrayList<>();
        final List<Contact> contacts = new ArrayList<>();
        /** Users this user has authorized to see its status. */
        final Set<String> authorized = new HashSet<>();
        final List<Offline> offline = new ArrayList<>();
        int status;
        int unread;
        Session session;

        String field(int i) {
            return i < info.length ? info[i] : "";
        }

        Contact contact(String email) {
            for (Contact c : contacts) {
                if (!c.removed && c.email.equalsIgnoreCase(email)) {
                    return c;
                }
            }
            return null;
        }

        /** Drops what was removed, so list positions give the ids again. */
        void compact() {
            for (int g = groups.size() - 1; g >= 0; g--) {
                if (groups.get(g).removed) {
                    groups.remove(g);
                    for (Contact c : contacts) {
                        if (c.group > g) {
                            c.group--;
                        }
                    }
                }
            }
            contacts.removeIf(c -> c.removed);
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    /** Messages sent to a logged-in user and not yet received: id, then sender and sequence. */
    private final Map<Integer, Object[]> unconfirmed = new HashMap<>();
    private final ServerSocket address;
    private final ServerSocket sessions;
    private int nextMessageId = 1;
    private long nextOfflineId = 1;

    /** Port 0 takes any free ports. */
    public MessagingServer(int port, File usersFile) throws IOException {
        for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                String[] f = line.split(";", -1);
                User u = new User();
                u.email = f[0].trim();
                u.password = f.length > 1 ? f[1] : "";
                u.info = f;
                users.put(u.email.toLowerCase(), u);
            }
        }
        for (User u : users.values()) {
            for (String item : u.field(9).split(",")) {
                int colon = item.indexOf(':');
                String email = item.substring(colon + 1).trim();
                User other = user(email);
                if (other != null && u.contact(email) == null) {
                    Contact c = new Contact();
                    c.email = other.email;
                    c.name = other.field(2).isEmpty() ? other.email : other.field(2);
                    c.phones = other.field(7);
                    c.group = group(u, colon > 0 ? item.substring(0, colon).trim() : null);
                    u.contacts.add(c);
                    other.authorized.add(u.email);
                }
            }
            group(u, null);
        }
        address = new ServerSocket(port);
        sessions = new ServerSocket(port == 0 ? 0 : port + 1);
    }

    /** The index of the group of that name, made if missing; null names the first group. */
    private static int group(User u, String name) {
        for (int i = 0; i < u.groups.size(); i++) {
            if (name == null || u.groups.get(i).name.equals(name)) {
                return i;
            }
        }
        u.groups.add(new Group(name == null ? "Общие" : name));
        return u.groups.size() - 1;
    }

    private User user(String email) {
        return users.get(email.trim().toLowerCase());
    }

    public int port() {
        return address.getLocalPort();
    }

    /** Accepts on both ports in daemon threads. */
    public MessagingServer start() {
        daemon(() -> {
            while (!address.isClosed()) {
                try (Socket s = address.accept()) {
                    String answer = s.getLocalAddress().getHostAddress() + ":" + sessions.getLocalPort() + "\n";
                    s.getOutputStream().write(answer.getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    // closed, or the client left
                }
            }
        });
        daemon(() -> {
            while (!sessions.isClosed()) {
                try {
                    Session session = new Session(sessions.accept());
                    daemon(session::run);
                } catch (IOException e) {
                    // closed
                }
            }
        });
        return this;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    public void close() throws IOException {
        address.close();
        sessions.close();
    }

    /** A console command; returns what it did. */
    public synchronized String command(String line) {
        String[] w = line.trim().split("\\s+", 4);
        User u = w.length > 2 ? user(w[1]) : null;
        if (u == null) {
            return "usage: mail USER FROM SUBJECT | unread USER N (USER a known user)";
        }
        if (w[0].equals("mail") && w.length == 4) {
            u.unread++;
            if (u.session != null) {
                u.session.send(NEW_MAIL, 0, new Out().i(u.unread).s(w[2]).s(w[3]));
            }
            return u.email + ": " + u.unread + " unread";
        }
        if (w[0].equals("unread")) {
            u.unread = Integer.parseInt(w[2]);
            if (u.session != null) {
                u.session.send(MAILBOX_STATUS, 0, new Out().i(u.unread));
            }
            return u.email + ": " + u.unread + " unread";
        }
        return "unknown command";
    }

    /** u's status as viewer sees it: offline without u's authorization or where u hides from viewer. */
    private static int statusSeenBy(User u, User viewer) {
        if (u.session == null || !u.authorized.contains(viewer.email)) {
            return 0;
        }
        Contact c = u.contact(viewer.email);
        int flags = c == null ? 0 : c.flags;
        if ((flags & INVISIBLE_FOR) != 0) {
            return 0;
        }
        if ((u.status & INVISIBLE) != 0) {
            return (flags & VISIBLE_FOR) != 0 ? u.status & ~INVISIBLE : 0;
        }
        return u.status;
    }

    /** Tells viewer, if logged in with u in its list, how it sees u now. */
    private static void showStatus(User u, User viewer) {
        if (viewer.session != null && viewer.contact(u.email) != null) {
            viewer.session.send(USER_STATUS, 0, new Out().i(statusSeenBy(u, viewer)).s(u.email));
        }
    }

    private void showStatusToAll(User u) {
        for (User viewer : users.values()) {
            if (viewer != u) {
                showStatus(u, viewer);
            }
        }
    }

    /** Passes a message on, or keeps it until the receiver logs in; the sender learns of delivery. */
    private void deliver(Session from, int seq, User to, int flags, String text) {
        Contact sender = to.contact(from.user.email);
        if (sender != null && (sender.flags & IGNORED) != 0) {
            return;
        }
        if (to.session != null) {
            int id = nextMessageId++;
            to.session.send(MESSAGE_IN, 0, new Out().i(id).i(flags).s(from.user.email).s(text));
            if ((flags & 4) == 0) {
                unconfirmed.put(id, new Object[] {from, seq});
                return;
            }
        } else {
            Offline m = new Offline();
            m.id = nextOfflineId++;
            m.from = from.user.email;
            m.flags = flags;
            m.text = text;
            m.sender = from;
            m.seq = seq;
            to.offline.add(m);
            return;
        }
        confirm(from, seq);
    }

    private void confirm(Session sender, int seq) {
        if (sender != null && sender.user != null && sender.user.session == sender && seq != 0) {
            sender.send(MESSAGE_STATUS, seq, new Out().i(0));
        }
    }

    private static boolean matches(String value, String wanted) {
        return value.toLowerCase().contains(wanted.toLowerCase());
    }

    private List<String[]> search(Map<Integer, String> wanted) {
        List<String[]> found = new ArrayList<>();
        for (User u : users.values()) {
            int at = u.email.indexOf('@');
            String[] row = {u.email.substring(0, at), u.email.substring(at + 1), u.field(2), u.field(3), u.field(4),
                    u.field(5), u.field(6), u.field(7), u.field(8)};
            boolean ok = true;
            for (Map.Entry<Integer, String> w : wanted.entrySet()) {
                String v = w.getValue();
                switch (w.getKey()) {
                case 0: ok &= row[0].equalsIgnoreCase(v); break;
                case 1: ok &= row[1].equalsIgnoreCase(v); break;
                case 2: ok &= matches(row[2], v); break;
                case 3: ok &= matches(row[3], v); break;
                case 4: ok &= matches(row[4], v); break;
                case 5: ok &= row[5].equals(v); break;
                case 7: ok &= age(row[6]) >= Integer.parseInt(v); break;
                case 8: ok &= age(row[6]) >= 0 && age(row[6]) <= Integer.parseInt(v); break;
                default: break;
                }
            }
            if (ok) {
                found.add(row);
            }
        }
        return found;
    }

    /** Whole years since the birthday, or -1 without one. */
    private static int age(String birthday) {
        try {
            return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** One client connection after the address step. */
    class Session {
        final Socket socket;
        User user;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[44];
                while (true) {
                    in.readFully(header);
                    In h = new In(header);
                    if (h.i() != MAGIC) {
                        break;
                    }
                    h.i();
                    int seq = h.i();
                    int command = h.i();
                    byte[] payload = new byte[h.i()];
                    in.readFully(payload);
                    synchronized (MessagingServer.this) {
                        handle(command, seq, new In(payload));
                    }
                }
            } catch (IOException | RuntimeException e) {
                // the client left, or sent what it can't mean
            }
            close();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            synchronized (MessagingServer.this) {
                if (user != null && user.session == this) {
                    user.session = null;
                    showStatusToAll(user);
                }
            }
        }

        /** Writes one packet in one write. */
        synchronized void send(int command, int seq, Out payload) {
            byte[] body = payload.bytes();
            Out packet = new Out().i(MAGIC).i(VERSION).i(seq).i(command).i(body.length);
            for (int i = 0; i < 6; i++) {
                packet.i(0);
            }
            packet.raw(body);
            try {
                OutputStream out = socket.getOutputStream();
                out.write(packet.bytes());
                out.flush();
            } catch (IOException e) {
                // the reader sees the connection end
            }
        }

        void handle(int command, int seq, In p) {
            if (command == HELLO) {
                send(HELLO_ACK, seq, new Out().i(PING_SECONDS));
            } else if (command == LOGIN) {
                login(seq, p.s(), p.s(), p.i());
            } else if (user == null) {
                return;
            } else if (command == MESSAGE) {
                int flags = p.i();
                User to = user(p.s());
                String text = p.s();
                if (to == null) {
                    send(MESSAGE_STATUS, seq, new Out().i(0x8001));
                } else {
                    deliver(this, seq, to, flags, text);
                }
            } else if (command == MESSAGE_RECEIVED) {
                p.s();
                Object[] sender = unconfirmed.remove(p.i());
                if (sender != null) {
                    confirm((Session) sender[0], (Integer) sender[1]);
                }
            } else if (command == DELETE_OFFLINE) {
                long id = p.l();
                for (Offline m : user.offline) {
                    if (m.id == id) {
                        user.offline.remove(m);
                        confirm(m.sender, m.seq);
                        break;
                    }
                }
            } else if (command == CHANGE_STATUS) {
                user.status = p.i();
                showStatusToAll(user);
            } else if (command == ADD_CONTACT) {
                addContact(seq, p.i(), p.i(), p.s(), p.s(), p.s(), p.s());
            } else if (command == MODIFY_CONTACT) {
                send(MODIFY_CONTACT_ACK, seq, new Out().i(modify(p.i(), p.i(), p.i(), p.s(), p.s())));
            } else if (command == AUTHORIZE) {
                User asker = user(p.s());
                if (asker != null) {
                    user.authorized.add(asker.email);
                    if (asker.session != null && asker.contact(user.email) != null) {
                        asker.session.send(AUTHORIZED, 0, new Out().s(user.email));
                        showStatus(user, asker);
                    }
                }
            } else if (command == SEARCH) {
                Map<Integer, String> wanted = new HashMap<>();
                while (p.more()) {
                    wanted.put(p.i(), p.s());
                }
                List<String[]> found = search(wanted);
                Out out = new Out().i(found.isEmpty() ? 0 : 1).i(SEARCH_FIELDS.length).i(found.size())
                        .i((int) (System.currentTimeMillis() / 1000));
                for (String name : SEARCH_FIELDS) {
                    out.s(name);
                }
                for (String[] row : found) {
                    for (String v : row) {
                        out.s(v);
                    }
                }
                send(SEARCH_RESULT, seq, out);
            } else if (command == SMS) {
                p.i();
                String number = p.s();
                String text = p.s();
                boolean ok = number.matches("\\+[0-9]{10,15}") && !text.isEmpty() && text.length() <= 160;
                send(SMS_STATUS, seq, new Out().i(ok ? 1 : 2));
            }
        }

        void login(int seq, String email, String password, int status) {
            User u = user(email);
            if (u == null || !u.password.equals(password)) {
                send(LOGIN_REJECTED, seq, new Out().s("Invalid login"));
                return;
            }
            if (u.session != null) {
                Session old = u.session;
                u.session = null;
                old.send(LOGOUT, 0, new Out().i(0x10));
                old.close();
            }
            user = u;
            u.session = this;
            u.status = status;
            u.compact();
            send(LOGIN_ACK, seq, new Out());
            send(USER_INFO, 0, new Out().s("MRIM.NICKNAME").s(u.field(2)).s("MESSAGES.UNREAD").s(String.valueOf(u.unread)));
            Out list = new Out().i(0).i(u.groups.size()).s("us").s("uussuus");
            for (Group g : u.groups) {
                list.i(0).s(g.name);
            }
            for (Contact c : u.contacts) {
                User other = user(c.email);
                list.i(c.flags).i(c.group).s(c.email).s(c.name).i(other.authorized.contains(u.email) ? 0 : 1)
                        .i(statusSeenBy(other, u)).s(c.phones);
            }
            send(CONTACT_LIST, 0, list);
            for (Offline m : u.offline) {
                // The body ends two characters before the boundary.
                String boundary = Long.toHexString(m.id * 0x9E3779B97F4A7C15L);
                String text = "From: " + m.from + "\nX-MRIM-Flags: " + String.format("%08x", m.flags) + "\nBoundary: "
                        + boundary + "\n\n" + m.text + "--" + boundary + "--\n";
                send(OFFLINE_MESSAGE, 0, new Out().l(m.id).s(text));
            }
            showStatusToAll(u);
        }

        void addContact(int seq, int flags, int group, String email, String name, String phones, String text) {
            int result;
            int id = 0;
            if ((flags & GROUP) != 0) {
                long live = user.groups.stream().filter(g -> !g.removed).count();
                result = live >= MAX_GROUPS ? 6 : 0;
                if (result == 0) {
                    user.groups.add(new Group(email));
                    id = user.groups.size() - 1;
                }
            } else {
                User other = user(email);
                result = email.indexOf('@') < 0 ? 4 : other == null ? 3 : user.contact(email) != null ? 5 : 0;
                if (result == 0) {
                    Contact c = new Contact();
                    c.email = other.email;
                    c.name = name.isEmpty() ? other.email : name;
                    c.phones = phones.isEmpty() ? other.field(7) : phones;
                    c.group = group >= 0 && group < user.groups.size() && !user.groups.get(group).removed ? group : 0;
                    user.contacts.add(c);
                    id = FIRST_ID + user.contacts.size() - 1;
                }
            }
            send(ADD_CONTACT_ACK, seq, result == 0 ? new Out().i(0).i(id) : new Out().i(result));
            if (result == 0 && (flags & GROUP) == 0) {
                User other = user(email);
                if (other.authorized.contains(user.email)) {
                    send(AUTHORIZED, 0, new Out().s(other.email));
                    showStatus(other, user);
                } else if (!text.isEmpty()) {
                    // The request's text asks the new contact for authorization.
                    deliver(this, 0, other, 8 | 4, text);
                }
            }
        }

        /** Changes a contact (by id) or a group (by index); returns the result code. */
        int modify(int id, int flags, int group, String email, String name) {
            if ((flags & GROUP) != 0) {
                if (id < 0 || id >= user.groups.size() || user.groups.get(id).removed) {
                    return 1;
                }
                if ((flags & REMOVED) != 0) {
                    for (Contact c : user.contacts) {
                        if (!c.removed && c.group == id) {
                            return 1;
                        }
                    }
                    user.groups.get(id).removed = true;
                } else {
                    user.groups.get(id).name = email;
                }
                return 0;
            }
            int index = id - FIRST_ID;
            if (index < 0 || index >= user.contacts.size() || user.contacts.get(index).removed) {
                return 1;
            }
            Contact c = user.contacts.get(index);
            if ((flags & REMOVED) != 0) {
                c.removed = true;
            } else {
                c.flags = flags;
                c.name = name;
                // The client's own groups (awaiting authorization, phones, temporary) leave the group as it is.
                if (group >= 0 && group < user.groups.size() && !user.groups.get(group).removed) {
                    c.group = group;
                }
            }
            // What the contact sees of the user may have changed.
            User other = user(c.email);
            if (other != null) {
                showStatus(user, other);
            }
            return 0;
        }
    }

    /** Reads a payload: little-endian ints and length-prefixed strings. */
    static class In {
        final byte[] b;
        int at;

        In(byte[] b) {
            this.b = b;
        }

        boolean more() {
            return at < b.length;
        }

        int i() {
            int v = (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
            at += 4;
            return v;
        }

        long l() {
            return (i() & 0xFFFFFFFFL) | (long) i() << 32;
        }

        /** Bytes 0xC0..0xFF are А..я, 0xA8 and 0xB8 Ё and ё, as the client writes them. */
        String s() {
            int n = i();
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < n; k++) {
                int c = b[at++] & 0xFF;
                sb.append(c == 0xA8 ? 'Ё' : c == 0xB8 ? 'ё' : c >= 0x80 ? (char) (c + 848) : (char) c);
            }
            return sb.toString();
        }
    }

    /** Builds a payload: little-endian ints and length-prefixed strings. */
    static class Out {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();

        Out i(int v) {
            b.write(v);
            b.write(v >> 8);
            b.write(v >> 16);
            b.write(v >> 24);
            return this;
        }

        Out l(long v) {
            return i((int) v).i((int) (v >> 32));
        }

        Out s(String s) {
            i(s.length());
            for (char c : s.toCharArray()) {
                b.write(c == 'Ё' ? 0xA8 : c == 'ё' ? 0xB8 : c >= 'А' && c <= 'я' ? c - 848 : c);
            }
            return this;
        }

        Out raw(byte[] bytes) {
            b.write(bytes, 0, bytes.length);
            return this;
        }

        byte[] bytes() {
            return b.toByteArray();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: MessagingServer PORT USERS_FILE");
            System.exit(2);
        }
        MessagingServer server = new MessagingServer(Integer.parseInt(args[0]), new File(args[1])).start();
        System.out.println("address step on port " + server.port() + ", sessions on port " + server.sessions.getLocalPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null;) {
            try {
                System.out.println(server.command(line));
            } catch (RuntimeException e) {
                System.out.println(e);
            }
        }
        // Without a console (started in the background) the server runs until it is stopped.
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
