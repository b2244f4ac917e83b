/*
 * Stand-in for the Siemens device API com.siemens.mp.io.File, which no registry serves. This host has
 * no Siemens file system: opening and listing fail with IOException and the tests answer "absent" (-1).
 */
package com.siemens.mp.io;

import java.io.IOException;

public class File {
    public int open(String name) throws IOException {
        throw new IOException("no Siemens file system: " + name);
    }

    public int length(int handle) throws IOException {
        return -1;
    }

    public int close(int handle) throws IOException {
        return -1;
    }

    public int seek(int handle, int position) throws IOException {
        return -1;
    }

    public int read(int handle, byte[] buffer, int offset, int length) throws IOException {
        return -1;
    }

    public int write(int handle, byte[] buffer, int offset, int length) throws IOException {
        return -1;
    }

    public static int exists(String name) throws IOException {
        return -1;
    }

    public static int delete(String name) throws IOException {
        return -1;
    }

    public static int spaceAvailable() throws IOException {
        return -1;
    }

    public static String[] list(String path) throws IOException {
        throw new IOException("no Siemens file system: " + path);
    }

    public static boolean isDirectory(String name) throws IOException {
        return false;
    }

    public static String buildPath(String name) throws IOException {
        throw new IOException("no Siemens file system: " + name);
    }
}
