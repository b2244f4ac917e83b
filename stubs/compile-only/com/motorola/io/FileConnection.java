/*
 * Compile-only shape of the older device API com.motorola.io.FileConnection, which no registry serves.
 * It is never on the run class path: the applications probe for it with Class.forName.
 */
package com.motorola.io;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {
    long availableSize();

    boolean canWrite() throws IOException;

    boolean create();

    boolean delete();

    long directorySize(boolean includeSubDirs) throws IOException;

    boolean exists();

    long fileSize() throws IOException;

    boolean isHidden() throws IOException;

    long lastModified();

    String[] list();

    void mkdir() throws IOException;

    boolean rename(String newName);

    void setHidden(boolean hidden) throws IOException;

    void setReadable(boolean readable) throws IOException;

    void setWriteable(boolean writable) throws IOException;

    long totalSize();
}
