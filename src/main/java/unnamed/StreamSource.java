/*
 * Contract for opening, closing and releasing a source of input streams.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface StreamSource {
    InputStream openStream() throws IOException;
    void closeStream(InputStream stream);
    void release();
}
