/*
 * Holds one outgoing protocol message: a command id and a payload that toBytes wraps in a fixed
 * 44-byte header. seq and flags are static, so every packet carries the same shared values until
 * staticSuperCleaningRoutine resets them to zero.
 */
package agent;

import multime.MultiME;

public class Packet implements ProtocolConstants
{
    static int seq;
    static int flags;
    int senderId;
    public int command;
    public byte[] payload;
    
    public Packet() {
        this.payload = new byte[0];
    }
    
    public Packet(final int command) {
        this.payload = new byte[0];
        this.command = command;
    }
    
    /**
     * Writes seven ints (a fixed marker, a constant, sender, command, payload length, seq, flags),
     * then skips 16 zero bytes so the payload starts at 44.
     */
    public byte[] toBytes() {
        final byte[] data = new byte[44 + this.payload.length];
        int offset = 0;
        ByteCodec.writeInt(data, offset, -559038737);
        offset += 4;
        ByteCodec.writeInt(data, offset, 65545);
        offset += 4;
        ByteCodec.writeInt(data, offset, this.senderId);
        offset += 4;
        ByteCodec.writeInt(data, offset, this.command);
        offset += 4;
        ByteCodec.writeInt(data, offset, this.payload.length);
        offset += 4;
        ByteCodec.writeInt(data, offset, Packet.seq);
        offset += 4;
        ByteCodec.writeInt(data, offset, Packet.flags);
        offset += 20;
        System.arraycopy(this.payload, 0, data, offset, this.payload.length);
        return data;
    }
    
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("agent.o");
    }
    
    public static void staticSuperCleaningRoutine() {
        Packet.seq = 0;
        Packet.flags = 0;
    }
    
    static {
        MultiME.classLoaded("agent.o");
    }
}
