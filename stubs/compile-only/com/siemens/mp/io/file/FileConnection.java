/*
 * Compile-only shape of the device API com.siemens.mp.io.file.FileConnection, which no registry serves. It is never on
 * the run class path: the applications probe for it with Class.forName and use JSR-75 when it is absent.
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {
    long availableSize();

    boolean canWrite();

    void create() throws IOException;

    void delete() throws IOException;

    long directorySize(boolean includeSubDirs) throws IOException;

    boolean exists();

    long fileSize() throws IOException;

    boolean isHidden();

    long lastModified();

    Enumeration list(String filter, boolean includeHidden) throws IOException;

    void mkdir() throws IOException;

    OutputStream openOutputStream(long offset) throws IOException;

    void rename(String newName) throws IOException;

    void setHidden(boolean hidden) throws IOException;

    void setReadable(boolean readable) throws IOException;

    void setWritable(boolean writable) throws IOException;

    long totalSize();
}
