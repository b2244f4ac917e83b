/*
 * Stand-in for the Siemens device API com.siemens.mp.io.File, which no registry serves. This host has
 * no Siemens file system: delete answers -1 (nothing deleted).
 */
package com.siemens.mp.io;

import java.io.IOException;

public class File {
    public static int delete(String name) throws IOException {
        return -1;
    }
}
