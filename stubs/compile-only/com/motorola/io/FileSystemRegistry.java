/* Compile-only shape of the older device API com.motorola.io.FileSystemRegistry, never on the run class path. */
package com.motorola.io;

public class FileSystemRegistry {
    public static String[] listRoots() {
        throw new UnsupportedOperationException();
    }
}
