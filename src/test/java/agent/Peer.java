/*
 * Logs a second user into the server over a socket and keeps every packet it receives until a test
 * takes it by command. The constructor asks the server's first port for a host:port address,
 * connects there, starts a daemon reader thread, then sends the login packets and blocks until a
 * 0x1004 reply arrives. After that, read fills the received vector while send and await run on the
 * test's thread, and close ends both the reader and the login.
 */
package agent;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * A second user of the server beside the client under test. It frames its packets with the
 * client's own Packet and ByteCodec and receipts the messages it gets, as a client does.
 */
class Peer {
    final Socket socket;
    /**
     * Packets read and not yet taken by await; guarded by its own monitor, which read notifies
     * after each addition.
     */
    final Vector received = new Vector();
    /**
     * Numbers outgoing packets; changed only under the Peer's lock in send, so sends from the
     * reader and the test thread get distinct numbers.
     */
    private int sequence;

    Peer(int port, String login, String password, int status) throws IOException {
        String address;
        // This first connection only yields an address: bytes are read until one of 32 or less, or
        // the -1 of a closed stream, ends the text.
        try (Socket step = new Socket("127.0.0.1", port)) {
            InputStream in = step.getInputStream();
            StringBuffer sb = new StringBuffer();
            for (int b; (b = in.read()) > 32;) {
                sb.append((char) b);
            }
            address = sb.toString();
        }
        int colon = address.indexOf(':');
        // Splits at the first colon: host before it, port number after.
        socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        Thread reader = new Thread(this::read);
        // As a daemon the reader does not keep the JVM running after the tests end.
        reader.setDaemon(true);
        reader.start();
        // 0x1001 goes first with no payload, then the login with address, password, status and
        // "peer"; await fails the constructor if 0x1004 is not back within ten seconds.
        send(0x1001);
        send(0x1038, login, password, status, "peer");
        await(0x1004);
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Every packet starts with a 44-byte header giving the sequence at offset 8, the
            // command at 12 and the payload length at 16.
            byte[] header = new byte[44];
            while (true) {
                in.readFully(header);
                Packet p = new Packet(ByteCodec.readInt(header, 12));
                p.senderId = ByteCodec.readInt(header, 8);
                p.payload = new byte[ByteCodec.readInt(header, 16)];
                in.readFully(p.payload);
                // A 0x1009 without bit 4 in its second int is answered with 0x1011 carrying the
                // sender string at 8 and the first int, the receipt the client waits for.
                if (p.command == 0x1009 && (ByteCodec.readInt(p.payload, 4) & 4) == 0) {
                    send(0x1011, string(p, 8), ByteCodec.readInt(p.payload, 0));
                }
                // Adding and notifying under the vector's lock wakes any await waiting for a
                // packet.
                synchronized (received) {
                    received.addElement(p);
                    received.notifyAll();
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Sends a packet whose payload is the given ints and strings in order. */
    void send(int command, Object... fields) {
        int size = 0;
        for (Object f : fields) {
            size += f instanceof String ? 4 + ((String) f).length() : 4;
        }
        Packet p = new Packet(command);
        p.payload = new byte[size];
        int at = 0;
        for (Object f : fields) {
            if (f instanceof String) {
                // writeString writes the length prefix and returns the text's length, so the
                // offset moves by that plus 4.
                at += 4 + ByteCodec.writeString(p.payload, at, (String) f);
            } else {
                // A field that is neither a String nor an Integer fails this cast.
                ByteCodec.writeInt(p.payload, at, (Integer) f);
                at += 4;
            }
        }
        try {
            synchronized (this) {
                // Numbering and writing share one lock, so each packet goes out whole and
                // sequences rise in sending order.
                p.senderId = ++sequence;
                socket.getOutputStream().write(p.toBytes());
            }
        } catch (IOException e) {
            // Write failures become an AssertionError so callers need not declare IOException.
            throw new AssertionError(e);
        }
    }

    /** Takes the first packet of this command received and not taken yet, waiting up to ten seconds. */
    Packet await(int command) {
        // One deadline for the whole wait, however often the thread wakes.
        long end = System.currentTimeMillis() + 10000;
        synchronized (received) {
            while (true) {
                // Takes the earliest matching packet and leaves all others queued for later
                // awaits.
                for (int i = 0; i < received.size(); i++) {
                    Packet p = (Packet) received.elementAt(i);
                    if (p.command == command) {
                        received.removeElementAt(i);
                        return p;
                    }
                }
                long left = end - System.currentTimeMillis();
                // Fails, naming the command in hex, once the ten seconds are used up.
                assertTrue("no packet " + Integer.toHexString(command), left > 0);
                try {
                    // wait releases the vector's lock so read can add packets; each wake-up
                    // rescans the whole vector.
                    received.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** The length-prefixed string at off in the packet's payload. */
    static String string(Packet p, int off) {
        // The int at off is the length, and the text starts 4 bytes later.
        return ByteCodec.readString(p.payload, off + 4, ByteCodec.readInt(p.payload, off));
    }

    void close() throws IOException {
        // The tests close a peer to take its user offline, as the contact-status checks expect.
        socket.close();
    }
}
