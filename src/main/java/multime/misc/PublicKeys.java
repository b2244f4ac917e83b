package multime.misc;

/** The key entry points of an application's canvas, called by the container's key forwarding. */
public interface PublicKeys {
    void __keyPressed(int keyCode);

    void __keyReleased(int keyCode);

    void __keyRepeated(int keyCode);
}
