/*
 * Stand-in for the Motorola phone book API, which no registry serves. The book is the file
 * phonebook.txt in the user's home folder (the run's home): one entry a line, "name;number" or
 * "name;number;type" (type 0..6, 0 when left out). It holds just those entries and has no free
 * records. Without the file the book is empty.
 */
package com.motorola.phonebook;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class PhoneBookRecord {
    public int type;
    public String name;
    public String telNo;

    private static Vector entries() {
        Vector lines = new Vector();
        File file = new File(System.getProperty("user.home"), "phonebook.txt");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null;) {
                if (line.indexOf(';') > 0) {
                    lines.addElement(line);
                }
            }
        } catch (IOException e) {
            // No book: no entries.
        }
        return lines;
    }

    /** The records in the book. */
    public static int getNumberRecords(int category) {
        return entries().size();
    }

    /** The free records: none. */
    public static int getAvailableRecords(int category) {
        return 0;
    }

    /** Reads the record at index (from 1) into the fields. */
    public void getRecord(int index, int category) {
        String[] fields = ((String) entries().elementAt(index - 1)).split(";");
        name = fields[0];
        telNo = fields[1];
        type = fields.length > 2 ? Integer.parseInt(fields[2].trim()) : 0;
    }
}
