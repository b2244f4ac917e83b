/* Compile-only shape of the device API com.motorola.io.file.FileSystemRegistry, never on the run class path (see FileConnection). */
package com.motorola.io.file;

import java.util.Enumeration;

public class FileSystemRegistry {
    public static Enumeration listRoots() {
        throw new UnsupportedOperationException();
    }
}
