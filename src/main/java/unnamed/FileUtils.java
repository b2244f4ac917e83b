/*
 * Wraps an in-memory byte buffer that must be opened before writing and is released by
 * closeBuffer, and supplies static helpers for slash-separated paths and URLs plus a file-name
 * sanitizer. getSize and getBytes report -1 and null while no buffer is open.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

public final class FileUtils 
{
    /**
     * Null until open(); writeBytes and writeByte dereference it without a check.
     */
    private ByteArrayOutputStream buffer;
    public String content = "";

    static {
        MultiME.classLoaded("ci");
    }

    public final void open() {
        buffer = new ByteArrayOutputStream();
    }

    /**
     * Also clears content, but only when a buffer was open; gc runs either way.
     */
    public final void closeBuffer() {
        if (buffer != null) {
            try {
                buffer.close();
            } catch (IOException ioe) { }
            buffer = null;
            content = "";
        }
        System.gc();
    }

    public final int getSize() {
        if (buffer != null) {
            return buffer.size();
        }
        return -1;
    }


    public final byte[] getBytes() {
        if (buffer != null) {
            return buffer.toByteArray();
        }
        return null;
    }


    /**
     * Replaces the contents, since the buffer is reset before writing, unlike writeByte, which
     * appends.
     */
    public final void writeBytes(byte buf[]) throws IOException {
        buffer.reset();
        buffer.write(buf);
    }

    public final void writeByte(byte b0) {
        buffer.write(b0);
    }


    public static InputStream asInputStream(byte b[]) {
      return new ByteArrayInputStream(b);
    }


    /**
     * Drops every character listed in forbiddenChars and turns spaces into underscores, but never
     * at the start and never right after an underscore; null gives "". Example: "  a  b " becomes
     * "a_b_".
     */
    public static String sanitizeName(String input) {
      if (input == null) {
        return "";
      }
      
      final char[] forbiddenChars = "!\"#$%&'*+,-./:;<=>?@[\\]^`{|}~\u007f\u0402\u201a\u201e\u2020\u2021\u20ac\u2030\u2039\u2018\u2019\u201c\u2022?\u2122\u0459\u203a\u045a\u045c\u045b\u045f\u00a0\u00a4\u00a6\u00a7\u00a9\u00ab\u00ac\u00ae\u00b0\u00b1\u2116\u00bb".toCharArray();
      
      StringBuffer newPath = new StringBuffer();
      
      int forbiddenCount = forbiddenChars.length;
      int len = input.length();
      for (int i = 0; i < len; i++) {
        char c = input.charAt(i);
        boolean allowChar = true;
        for (int j = 0; j < forbiddenCount; j++) {
          if (c == forbiddenChars[j]) {
            allowChar = false;
            break;
          }
        }
        if (allowChar) {
          if (c == ' ') {
            if (newPath.length() > 0 && newPath.charAt(newPath.length() - 1) != '_') {
            newPath.append('_');
            }
          } else {
            newPath.append(c);
          }
        }
      }

      return new String(newPath);
    }


  public static String getFileName(String url) {
    return url.substring(url.lastIndexOf('/') + 1);
  }



  /**
   * Keeps everything up to and including the first slash, e.g. "dir/x/y" gives "dir/"; without a
   * slash, the whole string is returned.
   */
  public static String getRootPath(String url) {
    int i = url.indexOf('/');
    if (i == -1) {
      return url;
    }
    return url.substring(0, i + 1);
  }



  /**
   * Searching from length-2 ignores a trailing slash: "a/b/c/" gives "a/b/", and "a/" gives "".
   */
  public static String getParentPath(String path) {
    if (path == null || path.length() < 1) {
      return "";
    }
    int lastIndex = path.length() - 2;
    int index = path.lastIndexOf('/', lastIndex);
    return path.substring(0, index + 1);     
  }


  /**
   * Cuts at the last dot anywhere in the string, so "v1.2/file" gives "v1".
   */
  public static String stripExtension(String filename) {
    int index = filename.lastIndexOf('.');
    if (index != -1) {
      return filename.substring(0, index);
    } else {
      return filename;
    }
  }



  /**
   * Keeps the last slash; a path with no slash gives "".
   */
  public static String getDirectory(String path) {
    int end = path.lastIndexOf('/');
    return path.substring(0, end + 1);
  }



  /**
   * Empty text gives false.
   */
  public static boolean endsWith(String text, char suffix) {
    if (text.length() > 0) {
      if (text.charAt(text.length()-1) == suffix) {
        return true;
      }
    }
    return false;
  }

  public static boolean startsWith(String text, char prefix) {
    if (text.length() > 0) {
      if (text.charAt(0) == prefix) {
        return true;
      }
    }
    return false;
  }



  public static String stripQuery(String url) {
    int index = url.indexOf('?');
    if (index != -1) {
      return url.substring(0, index);
    }
    return url; /* unchanged */
  }


  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ci");
  }

  public static void staticSuperCleaningRoutine() {}

}
