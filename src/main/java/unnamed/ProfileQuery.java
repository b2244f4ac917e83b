/*
 * Queries a profile for one user id. sendRequest sends a single request and records the start
 * time. handleResponse then parses each reply of type 2010 into a 38-slot string table, choosing
 * the slots by the reply's code. Five parsed replies mark the query complete. The table is then
 * reported once, and if the queried id equals expectedId, slot 1 becomes that record's name in the
 * registry. isExpired works only after sendRequest has run, because startedAt is set nowhere else.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Date;

import multime.MultiME;

public final class ProfileQuery extends Task {
    private int recordCount;
    private boolean enabled;
    private boolean reported;
    private String[] values;
    private Date startedAt;
    private String expectedId;

    static {
        MultiME.classLoaded("bh");
    }

    public ProfileQuery(String userId, String expectedId) {
        super(false, true);
        this.enabled = true;
        // Slot 0 holds the queried id. The reply codes fill slots 1 to 23, 36 and 37, and any slot
        // no reply writes stays null.
        this.values = new String[38];
        this.expectedId = expectedId;
        this.reported = false;
        this.recordCount = 0;
        this.values[0] = userId;
    }

    public final void sendRequest() throws ProtocolException {
        // Request body: command 1202 followed by the queried id
        byte[] body = new byte[6];
        ByteUtil.writeShort(body, 0, 1202, false);
        // The id must parse as a number, or parseLong throws NumberFormatException before anything
        // is sent. Bytes 0 to 1 hold the command and bytes 2 to 5 hold the id.
        ByteUtil.writeInt(body, 2, Long.parseLong(this.values[0]), false);

        Packet request = new Packet(0L, Lookup.get(254), 2000, new byte[0], body);

        Dispatcher.sender.send(request);
        this.startedAt = new Date();
    }

    public final synchronized boolean handleResponse(Event event) throws ProtocolException {
        boolean handled;
        if(event instanceof DataEvent) {
            int code = 0;
            handled = false;
            DataEvent dataEvent = (DataEvent)event;
            if(dataEvent.type != 2010) {
                return handled;
            }

            byte[] data = ((Payload)dataEvent).getData();
            DataInputStream stream = ByteUtil.openStream(data, 0);
            try {
                // Reads the reply code, then skips one byte before the code-specific fields.
                code = ByteUtil.readNumber(stream, false);
                stream.readByte();
                switch(code) {
                    case 200: {
                        this.values[1] = ByteUtil.readString(stream);
                        String first = ByteUtil.readString(stream);
                        String second = ByteUtil.readString(stream);
                        this.values[36] = first;
                        this.values[37] = second;
                        // Slot 2 is set only when a part is non-empty, so "A" and "" give "A " and
                        // two empty parts leave it null.
                        if(first.length() != 0 || second.length() != 0) {
                            this.values[2] = first + " " + second;
                        }

                        this.values[3] = ByteUtil.readString(stream);
                        this.values[4] = ByteUtil.readString(stream);
                        this.values[5] = ByteUtil.readString(stream);
                        this.values[6] = ByteUtil.readString(stream);
                        this.values[7] = ByteUtil.readString(stream);
                        this.values[8] = ByteUtil.readString(stream);
                        this.values[9] = ByteUtil.readString(stream);
                        ++this.recordCount;
                        handled = true;
                        break;
                    }
                    case 210: {
                        int last = 18;
                        for(code = 14; code <= last; ++code) {
                            this.values[code] = ByteUtil.readString(stream);
                        }

                        // One string and one number here are read only to move past them.
                        ByteUtil.readString(stream);
                        ByteUtil.readNumber(stream, false);
                        this.values[19] = ByteUtil.readString(stream);
                        this.values[20] = ByteUtil.readString(stream);
                        this.values[21] = ByteUtil.readString(stream);
                        ++this.recordCount;
                        handled = true;
                        break;
                    }
                    case 220: {
                        code = ByteUtil.readNumber(stream, false);
                        // A zero number becomes an empty string rather than "0".
                        this.values[10] = code == 0 ? new String() : Integer.toString(code);
                        this.values[11] = ByteUtil.byteToText(stream.readByte());
                        this.values[12] = ByteUtil.readString(stream);
                        int year = ByteUtil.readNumber(stream, false);
                        byte month = stream.readByte();
                        byte day = stream.readByte();
                        StringBuffer date = new StringBuffer();
                        // Bytes are appended as numbers, so day 3, month 5, year 1990 gives
                        // "3.5.1990", and year 0 gives an empty string.
                        date.append(day).append(".").append(month).append(".");
                        this.values[13] = year == 0 ? new String() : date.append(year).toString();
                        ++this.recordCount;
                        handled = true;
                        break;
                    }
                    case 230: {
                        this.values[22] = ByteUtil.readString(stream);
                        ++this.recordCount;
                        handled = true;
                        break;
                    }
                    case 240: {
                        int index = 0;
                        StringBuffer list = new StringBuffer();
                        // The count is a signed byte, so values above 127 read as negative and the
                        // loop adds nothing.
                        int count = stream.readByte();
                        for(index = 0; index < count; ++index) {
                            ByteUtil.readNumber(stream, false);
                            String item = ByteUtil.readString(stream);
                            // Blank items are dropped, so "a", " ", "b" gives "a, b".
                            if(item.trim().length() == 0) {
                                continue;
                            }

                            if(list.length() != 0) {
                                list.append(", ");
                            }

                            list.append(item);
                        }

                        this.values[23] = list.toString();
                        ++this.recordCount;
                        handled = true;
                        break;
                    }
                }
            }
            catch(Exception e) {
                // On a read failure the counter is not raised and handled stays false, but slots
                // written before the failure keep their values.
                e.printStackTrace();
            }

            // The counter counts replies, not distinct codes, so a repeated code also moves it
            // toward five. The reported flag makes the report and register step run once.
            if(this.isComplete() && !this.reported && (this.enabled)) {
                Reporter.report(6, this.values);
                this.register();
                this.reported = true;
            }

            return handled;
        }

        handled = false;
        return handled;
    }

    private void register() {
        // A null expectedId never matches, so the registry is then left untouched.
        if(!this.values[0].equals(this.expectedId)) {
            return;
        }

        Registry.get(this.values[0]).setName(this.values[1]);
    }

    public final synchronized boolean isComplete() {
        if(this.recordCount >= 5) {
            return true;
        }

        return false;
    }

    public final synchronized boolean isExpired() {
        // Expired once more than 10000 ms have passed since sendRequest.
        if(this.startedAt.getTime() + 10000L < System.currentTimeMillis()) {
            return true;
        }

        return false;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bh");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
