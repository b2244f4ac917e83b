/*
 * Opens connections for the hosted applications by passing each call to MIDP's Connector. The one
 * exception is openInputStream, which serves a URL beginning with "resource:" from the suite's jar
 * instead of the network.
 */
package multime.io;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;

/** Connector for the hosted applications; it also serves "resource:" URLs from the suite's jar. */
public class FakeConnector {
    private static final String RESOURCE = "resource:";

    public static Connection open(String url) throws IOException {
        return Connector.open(url);
    }

    public static Connection open(String url, int mode) throws IOException {
        return Connector.open(url, mode);
    }

    public static Connection open(String url, int mode, boolean timeouts) throws IOException {
        return Connector.open(url, mode, timeouts);
    }

    public static InputStream openInputStream(String url) throws IOException {
        if (!url.startsWith(RESOURCE)) {
            return Connector.openInputStream(url);
        }
        String name = url.substring(RESOURCE.length());
        // A relative name is made absolute, so "resource:a.png" and "resource:/a.png" read the
        // same jar entry. A missing entry is thrown as ConnectionNotFoundException instead of
        // returning null.
        InputStream in = FakeConnector.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        if (in == null) {
            throw new ConnectionNotFoundException(url);
        }
        return in;
    }
}
