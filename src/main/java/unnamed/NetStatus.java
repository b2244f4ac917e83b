package unnamed;

/** The code of the last network failure; the footer shows text 130 + errorCode for it. */
public final class NetStatus {
    public static int errorCode;
}
