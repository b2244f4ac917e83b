/*
 * Stand-in for the device's "sms://" connection (MicroEmulator's JSR-120 one sends nothing): it
 * keeps each message sent, one line "address<TAB>text" in sms.txt in the user's home (the run's
 * home). Found by MicroEmulator's connector by this class name, ahead of the library's class.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    /**
     * Any type gives a text message, unlike JSR 120, which throws IllegalArgumentException for an
     * unknown type.
     */
    public Message newMessage(String type, String address) {
        Text message = new Text();
        message.address = address;
        return message;
    }

    /**
     * Always one, whatever the length; JSR 120 counts the segments the payload needs.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    /**
     * Throws at once, where JSR 120 blocks until a message arrives.
     */
    public Message receive() throws IOException, InterruptedIOException {
        throw new IOException("no messages arrive here");
    }

    public synchronized void send(Message message) throws IOException, InterruptedIOException {
        String text = message instanceof TextMessage ? ((TextMessage) message).getPayloadText() : "";
        File file = new File(System.getProperty("user.home"), "sms.txt");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8")) {
            out.write(message.getAddress() + "\t" + text + "\n");
        }
    }

    public void setMessageListener(MessageListener listener) throws IOException {
    }

    public void close() throws IOException {
    }

    static class Text implements TextMessage {
        String address;
        String text;
        Date time = new Date();

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return time;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
