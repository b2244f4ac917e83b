/* Stand-in for the device's native call nativeio.NativeCall: this host has no native storage calls, so nothing is written (0 bytes). */
package nativeio;

public class NativeCall {
    public static int invoke(byte[] in, int inLength, byte[] out, int outLength) {
        return 0;
    }
}
