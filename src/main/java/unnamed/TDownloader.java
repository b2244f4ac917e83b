/*
 * Fetches a URL over HTTP into an open file, either as raw bytes or as text with markup removed.
 * download follows redirects, resumes from a byte offset carried in the URL, streams the body
 * through a small output buffer and publishes progress through TPageLoader fields. The static
 * cancelled flag stops a transfer between reads; in text mode a stopped transfer leaves a resume
 * line in the file, while in raw mode errorState reports the failure and the partial file is
 * deleted.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

import multime.MultiME;
import multime.io.FakeConnector;

public class TDownloader {

    /**
     * Read size in bytes, chosen per download from the runtime's total memory.
     */
    private static int blockSize;
    public static boolean cancelled = false;
    /**
     * 0 after success or in text mode, 1 when raw mode ran short of space, 2 for any other
     * raw-mode failure.
     */
    public static int errorState = 0;

    // Removes "&nbsp;" entities from the buffer and returns the new length
    private static int stripNbsp(byte[] buf, int len) {
        int i = 0;
        // The loop runs while a whole entity fits before the end; on removal i stays put so
        // back-to-back entities are all stripped.
        while (i < len - 5) {
            if (buf[i] == 38 && buf[i + 1] == 110 && buf[i + 2] == 98 && buf[i + 3] == 115 && buf[i + 4] == 112 && buf[i + 5] == 59) {
                System.arraycopy(buf, i + 6, buf, i, (len -= 6) - i);
                continue;
            }
            ++i;
        }
        return len;
    }

    /**
     * urlOnly selects raw mode: no header text, no tag stripping, no resume offset, and a
     * free-space check against the full length.
     */
    public static void download(String fileUrl, TMyFile file, boolean urlOnly) {
        long totalMem = Runtime.getRuntime().totalMemory();
        blockSize = totalMem > 300000 ? 4096 : 512;
        errorState = 0;
        cancelled = false;
        Common.showMessage(Common.resourceStrings[102]);
        hxshared.sleep(500);
        HttpConnection httpConn = null;
        DataInputStream in = null;
        int statusPos = 0;
        boolean lowSpace = false;
        int offset = 0;
        if (!fileUrl.toUpperCase().startsWith("HTTP://")) {
            fileUrl = new StringBuffer().append("http://").append(fileUrl).toString();
        }
        // A trailing "!<offset>" in the URL resumes the download from that byte
        int bangIndex = fileUrl.lastIndexOf(33);
        // A suffix that fails to parse leaves offset at 0 but is still cut from the URL.
        if (bangIndex >= 1 && bangIndex <= fileUrl.length() - 1) {
            try {
                offset = Integer.parseInt(fileUrl.substring(bangIndex + 1, fileUrl.length()));
            }
            catch (Exception e) {
            }
            fileUrl = fileUrl.substring(0, bangIndex);
        }
        if (urlOnly) {
            offset = 0;
        }
        long available = TMyMMCFile.getFreeSpace();
        int delta = 0;
        String mcbName = null;
        try {
            if (!urlOnly) {
                file.writeString(new StringBuffer().append(Common.resourceStrings[71]).append(fileUrl).append("!").append(offset).append("\r\n\r\n").toString());
            }
            // rc allows five requests: a redirect (301, 302, 307) is followed only while rc stays
            // positive after the decrement, so at most four are followed and the fifth response is
            // used as is.
            int rc = 5;
            do {
                hxshared.collectGarbage();
                httpConn = (HttpConnection)FakeConnector.open(fileUrl);
                if (offset > 0) {
                    httpConn.setRequestProperty("Range", new StringBuffer().append("bytes=").append(offset).append("-").toString());
                }
                httpConn.setRequestProperty("Connection", "Close");
                in = ((InputConnection)httpConn).openDataInputStream();
                --rc;
                int code = httpConn.getResponseCode();
                if ((code == 301 || code == 302 || code == 307) && rc > 0) {
                    fileUrl = httpConn.getHeaderField("Location");
                    in.close();
                    httpConn.close();
                    httpConn = null;
                    in = null;
                    continue;
                }
                rc = 0;
            } while (rc != 0);
            if (httpConn.getResponseCode() >= 400) {
                throw new Exception("");
            }
            // A header such as "bytes 100-199/200" yields delta 100, the file position of the
            // first byte received; without one delta stays 0 and the loop skips bytes before
            // offset.
            if (offset > 0) {
                String cr = httpConn.getHeaderField("Content-Range");
                if (cr != null) {
                    try {
                        delta = Integer.parseInt(cr.substring(6, cr.indexOf("-")));
                    }
                    catch (Exception e) {
                    }
                }
            }
            // From here len is the whole file size, content length plus delta; when unknown it is
            // 100000, used only to cycle the progress value.
            int len = (int)httpConn.getLength();
            boolean lengthKnown = true;
            if (len <= 0) {
                lengthKnown = false;
                len = 100000;
            } else {
                len += delta;
                // Kilobytes rounded up: 1500 bytes give 2.
                TPageLoader.fileProgress = (len + 1023) / 1024;
                if (urlOnly && (lowSpace = available < 5000 + len)) {
                    throw new Exception("");
                }
            }
            if (!urlOnly) {
                if (lengthKnown) {
                    file.writeString(new StringBuffer().append(Common.resourceStrings[72]).append(len).append(Common.resourceStrings[73]).append("\r\n\r\n").toString());
                }
                if (offset > 0) {
                    file.writeString(new StringBuffer().append(Common.resourceStrings[100]).append(offset).append("\r\n\r\n").toString());
                }
                // Remembered so the dash line written next can be replaced by a status line if the
                // download fails.
                statusPos = file.getPosition();
                file.writeString("-------------------------\r\n\r\n");
            }
            byte[] inputBuf = new byte[blockSize];
            byte[] outputBuf = new byte[blockSize * 2];
            boolean inTag = false;
            int outLen = 0;
            long lastRead = System.currentTimeMillis();
            int nRead;
            // Ends when a read returns nothing with a known length, or, with unknown length, after
            // 5 seconds without data.
            do {
                int readLen;
                // With a known length the read is capped by the bytes still expected (len -
                // delta), so it reaches 0 at the end; otherwise it asks for what the stream
                // reports available, at least 1.
                if (lengthKnown) {
                    readLen = len - delta;
                    if (readLen > blockSize) {
                        readLen = blockSize;
                    }
                } else {
                    readLen = in.available();
                    if (readLen < 1) {
                        readLen = 1;
                    }
                    if (readLen > blockSize) {
                        readLen = blockSize;
                    }
                }
                // Free space is only reduced at flushes, so this check lags the buffered bytes by
                // up to one buffer.
                lowSpace = available < 5000;
                if (lowSpace || cancelled) {
                    if (!urlOnly) {
                        outLen = TDownloader.stripNbsp(outputBuf, outLen);
                    }
                    if (outLen > 0) {
                        file.write(outputBuf, 0, outLen);
                    }
                    throw new Exception("");
                }
                nRead = in.read(inputBuf, 0, readLen);
                if (nRead > 0) {
                    for (int j = 0; j < nRead; ++j) {
                        // delta + j is the file position of this byte; positions before offset are
                        // dropped, which covers a server that ignored the Range header.
                        if (delta + j < offset) continue;
                        if (!urlOnly) {
                            // Text mode drops everything from '<' to '>' and puts one space where
                            // each tag ended.
                            if (inputBuf[j] == 60) {
                                inTag = true;
                            }
                            if (inputBuf[j] != 62 && !inTag) {
                                outputBuf[outLen++] = inputBuf[j];
                            }
                            if (inputBuf[j] == 62) {
                                inTag = false;
                                outputBuf[outLen++] = 32;
                            }
                        } else {
                            outputBuf[outLen++] = inputBuf[j];
                        }
                        // Near the end of the buffer, all but the last 10 bytes are written and
                        // those 10 move to the front, so an &nbsp; split across a flush can still
                        // be matched by the next strip.
                        if (outLen < blockSize * 2 - 10) continue;
                        if (!urlOnly) {
                            outLen = TDownloader.stripNbsp(outputBuf, outLen);
                        }
                        if (outLen <= 10) continue;
                        file.write(outputBuf, 0, outLen - 10);
                        available -= outLen - 10;
                        System.arraycopy(outputBuf, outLen - 10, outputBuf, 0, 10);
                        outLen = 10;
                    }
                    delta += nRead;
                    lastRead = System.currentTimeMillis();
                }
                // downloadActive is true while skipped bytes before offset still arrive,
                // pendingCount is kilobytes read, and loadProgress scales to 0..70, so delta
                // 100000 of len 200000 gives 35; with unknown length it goes negative and wraps
                // every 100000 bytes.
                TPageLoader.downloadActive = delta < offset;
                TPageLoader.pendingCount = delta / 1024;
                if (lengthKnown) {
                    TPageLoader.loadProgress = delta * 70 / len;
                } else {
                    TPageLoader.loadProgress = -(delta % len) * 70 / len;
                }
                Thread.currentThread();
                Thread.yield();
            } while (nRead > 0 || !lengthKnown && System.currentTimeMillis() - lastRead < 5000);
            if (outLen > 0) {
                if (!urlOnly) {
                    outLen = TDownloader.stripNbsp(outputBuf, outLen);
                }
                if (outLen > 0) {
                    file.write(outputBuf, 0, outLen);
                }
            }
        }
        catch (Exception e) {
            try {
                if (!urlOnly) {
                    file.writeString("-------------------------\r\n\r\n");
                    // Stopped transfers get a resume line "url!pos" that the offset parsing above
                    // accepts.
                    if (lowSpace || cancelled) {
                        if (lowSpace) {
                            file.writeString(Common.resourceStrings[74]);
                        } else {
                            file.writeString(Common.resourceStrings[78]);
                        }
                        file.writeString("\r\n");
                        file.writeString(Common.resourceStrings[75]);
                        file.writeString("\r\n");
                        file.writeString("-------------------------\r\n\r\n");
                        // Backs up 128 bytes from the last position but never below offset or 0,
                        // so delta 5000 with offset 0 gives 4872.
                        int pos = delta - 128;
                        if (pos < offset) {
                            pos = offset;
                        }
                        if (pos < 0) {
                            pos = 0;
                        }
                        file.writeString(new StringBuffer().append(fileUrl).append("!").append(pos).toString());
                        file.writeString("\r\n");
                    } else {
                        file.writeString(Common.resourceStrings[76]);
                    }
                    // Seeks back to statusPos so the status text replaces the dash line written
                    // there.
                    if (statusPos != 0) {
                        file.seek(statusPos);
                        file.writeString(new StringBuffer().append(Common.resourceStrings[77]).append("\r\n\r\n").toString());
                    }
                } else {
                    if (lowSpace) {
                        errorState = 1;
                    } else {
                        errorState = 2;
                    }
                }
            }
            catch (Exception e1) {
            }
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (httpConn != null) {
                    httpConn.close();
                }
            }
            catch (Exception e) {
            }
            try {
                if (file != null) {
                    mcbName = file.path;
                    file.close();
                    // Only raw mode sets errorState, so only a failed raw download loses its
                    // partial file.
                    if (errorState != 0) {
                        TMyMMCFile.delete(mcbName, false);
                    }
                }
                file = null;
            }
            catch (Exception e) {
            }
        }
    }

    static {
        MultiME.classLoaded("TDownloader");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TDownloader");
    }

    public static void staticSuperCleaningRoutine() {
        blockSize = 0;
        cancelled = false;
        errorState = 0;
    }
}
