/*
 * StreamSource that opens its URL through FakeConnector.openInputStream; closing swallows any
 * exception, and release has nothing to free.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;
import multime.io.FakeConnector;

final class ConnectorSource implements StreamSource {

    private String url;

    static {
        MultiME.classLoaded("cx");
    }

    ConnectorSource(String url) {
        this.url = url;
    }

    public final InputStream openStream() throws IOException {
        return FakeConnector.openInputStream(this.url);
    }

    /**
     * Close errors are discarded, so a caller never sees them.
     */
    public final void closeStream(InputStream stream) {
        try { stream.close(); } catch(Exception ex) {}
    }

    public final void release() {}

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cx");
    }

    public static void staticSuperCleaningRoutine() {}
}
