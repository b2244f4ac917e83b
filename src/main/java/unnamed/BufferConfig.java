package unnamed;

/**
 * Finds the largest text buffer the device allows: a text box of the requested size is tried and
 * maxBufferSize holds the size it accepted. The arguments are those of a PagedTextBox.
 */
public final class BufferConfig {
    public static int maxBufferSize;

    public BufferConfig(String title, String text, int maxSize, int pageSize, int constraints) {
        try {
            maxBufferSize = new javax.microedition.lcdui.TextBox(title, text, maxSize, constraints).getMaxSize();
        } catch (RuntimeException e) {
            maxBufferSize = pageSize;
        }
    }
}
