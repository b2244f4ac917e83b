/*
 * Downloads a URL into a DataFile over HTTP. Raw mode stores the body unchanged. Text mode writes
 * header lines, strips markup and "&nbsp;" entities, and appends a resume line when the transfer
 * stops early. Static state is shared with the rest of the program: cancelled is polled before
 * each read, errorState reports raw-mode failure, and DownloadStatus is updated after each read
 * for progress display. A URL ending in "!offset" resumes from that byte.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

import multime.MultiME;
import multime.io.FakeConnector;

public class HttpFetcher {
	public static boolean cancelled;
	public static int errorState;
	private static int chunkSize;

	// Removes "&nbsp;" entities in place and returns the new length
	private static int stripNbsp(byte[] arg0, int arg1) {
		int arg2 = 0;
		int arg3 = arg1;
		// Six bytes must remain to match; e.g. "a&nbsp;b" of length 8 shrinks to "ab" of length 2,
		// and the index does not advance after a removal, so back-to-back entities are all caught.
		while (arg2 < arg3 - 5) {
			if ((arg0[arg2] == '&') && (arg0[arg2 + 1] == 'n')
					&& (arg0[arg2 + 2] == 'b') && (arg0[arg2 + 3] == 's')
					&& (arg0[arg2 + 4] == 'p') && (arg0[arg2 + 5] == ';')) {
				arg3 -= 6;
				System.arraycopy(arg0, arg2 + 6, arg0, arg2, arg3 - arg2);
				continue;
			}
			arg2++;
		}
		return arg3;
	}

	public static final void download(final String arg0, final DataFile arg1,
			final boolean arg2) {
		// Larger chunks are used only when the runtime reports more than 300000 bytes of total
		// memory.
		chunkSize = Runtime.getRuntime().totalMemory() > 300000L ? 4096 : 512;
		errorState = 0;
		cancelled = false;
		HttpConnection arg4 = null;
		DataInputStream arg5 = null;
		int arg6 = 0;
		boolean arg7 = false;
		int arg8 = 0;
		Util.pause(500);
		String arg10 = null;
		if (!arg0.toUpperCase().startsWith("HTTP://"))
			arg10 = "http://" + arg0;
		else
			arg10 = arg0;
		// Text after the last '!' is parsed as a resume offset and cut from the URL; an
		// unparseable number leaves offset 0, and raw mode always restarts from zero.
		final int arg12 = arg10.lastIndexOf('!');
		if ((arg12 >= 1) && (arg12 <= arg10.length() - 1)) {
			try {
				arg6 = Integer.valueOf(
						arg10.substring(arg12 + 1, arg10.length())).intValue();
			} catch (Exception e) {
			}
			arg10 = arg10.substring(0, arg12);
		}
		if (arg2)
			arg6 = 0;
		int arg14 = 0;
		try {
			int arg18;
			if (!arg2) {
				arg1.writeLine(Util.strings[71] + arg10 + "!" + arg6
						+ "\r\n\r\n");
			}
			// Follow HTTP redirects, at most five times
			int arg11 = 5;
			// Each pass opens one connection. On 301, 302 or 307 the Location header becomes the
			// next URL. After the fifth connection the last response is used whatever its code.
			do {
				Util.collectGarbage();
				arg4 = (HttpConnection) FakeConnector.open(arg10);
				if (arg6 > 0)
					arg4.setRequestProperty("Range", "bytes=" + arg6 + "-");
				arg4.setRequestProperty("Connection", "Close");
				arg5 = ((InputConnection) arg4).openDataInputStream();
				arg11--;
				arg18 = arg4.getResponseCode();
				if (((arg18 != 301) && (arg18 != 302) && (arg18 != 307))
						|| (arg11 <= 0))
					arg11 = 0;
				else {
					arg10 = arg4.getHeaderField("Location");
					arg5.close();
					arg4.close();
					arg5 = null;
					arg4 = null;
				}
			} while (arg11 != 0);
			if (arg18 >= 400)
				throw new Exception("");
			// When resuming, the start byte is taken from a header such as "bytes
			// 2048-9999/10000", giving 2048; if the header is missing, counting starts at zero and
			// earlier bytes are skipped below.
			if (arg6 > 0) {
				final String arg20 = arg4.getHeaderField("Content-Range");
				if (arg20 != null) {
					try {
						arg14 = Integer.parseInt(arg20.substring(6,
								arg20.indexOf("-")));
					} catch (Exception e) {
					}
				}
			}
			// An unknown length becomes a 100000-byte cycle used only for the progress bar; a
			// known length is offset by the start byte so it equals the full file size.
			int arg22 = (int) arg4.getLength();
			boolean arg15 = true;
			if (arg22 <= 0) {
				arg15 = false;
				arg22 = 100000;
			} else {
				arg22 += arg14;
				DownloadStatus.totalKb = (arg22 + 1023) / 1024;
				if (arg2) {
					// Raw mode gives up at once unless free space exceeds the total by 5000 bytes.
					arg7 = SiemensFile.freeSpace() < 5000 + arg22;
					if (arg7)
						throw new Exception("");
				}
			}
			if (!arg2) {
				if (arg15)
					arg1.writeLine(Util.strings[72] + arg22
							+ Util.strings[73] + "\r\n\r\n");
				if (arg6 > 0)
					arg1.writeLine(Util.strings[100] + arg6 + "\r\n\r\n");
				// The position of the first separator line is kept so a failure can overwrite it
				// with a notice.
				arg8 = arg1.position();
				arg1.writeLine("-------------------------\r\n\r\n");
			}
			final byte[] arg19 = new byte[chunkSize];
			final byte[] arg17 = new byte[chunkSize * 2];
			boolean arg16 = false;
			int arg21 = 0;
			int arg23 = 0;
			do {
				// With a known length, at most the remaining bytes are requested; otherwise
				// available() is clamped between 1 and chunkSize, so the read can block for data.
				if (arg15) {
					arg23 = arg22 - arg14;
					if (arg23 > chunkSize)
						arg23 = chunkSize;
				} else {
					arg23 = arg5.available();
					if (arg23 < 1)
						arg23 = 1;
					if (arg23 > chunkSize)
						arg23 = chunkSize;
				}
				// Free space and the cancel flag are checked before each read; pending output is
				// flushed before leaving through the exception path.
				arg7 = SiemensFile.freeSpace() < 5000;
				if (arg7 || cancelled) {
					if (!arg2)
						arg21 = stripNbsp(arg17, arg21);
					if (arg21 > 0)
						arg1.write(arg17, 0, arg21);
					throw new Exception("");
				}
				arg18 = arg5.read(arg19, 0, arg23);
				if (arg18 > 0) {
					for (int arg24 = 0; arg24 < arg18; ++arg24) {
						// Bytes before the requested offset are dropped, which covers a server
						// that ignores Range and sends from zero.
						if (arg14 + arg24 >= arg6) {
							if (arg2) {
								arg17[arg21++] = arg19[arg24];
							} else {
								// Drop markup, each tag becomes a space
								if (arg19[arg24] == '<')
									arg16 = true;
								// The '<' byte itself is not copied because the in-tag flag is set
								// first; e.g. "<b>hi</b>" becomes " hi ".
								if ((arg19[arg24] != '>') && (!arg16)) {
									arg17[arg21++] = arg19[arg24];
								}
								if (arg19[arg24] == '>') {
									arg16 = false;
									arg17[arg21++] = ' ';
								}
							}
							if (arg21 >= chunkSize * 2 - 10) {
								if (!arg2)
									arg21 = stripNbsp(arg17, arg21);
								// Ten bytes are held back so an "&nbsp;" split across flushes can
								// still be matched on the next pass.
								if (arg21 > 10) {
									arg1.write(arg17, 0, arg21 - 10);
									System.arraycopy(arg17, arg21 - 10,
											arg17, 0, 10);
									arg21 = 10;
								}
							}
						}
					}
					arg14 += arg18;
				}
				DownloadStatus.skipping = arg14 < arg6;
				DownloadStatus.receivedKb = arg14 / 1024;
				// Progress runs from 0 to 70; with an unknown length it is negative and wraps
				// every 100000 bytes.
				if (arg15)
					DownloadStatus.progress = arg14 * 70 / arg22;
				else
					DownloadStatus.progress = -(arg14 % arg22) * 70 / arg22;
				Thread.currentThread();
				Thread.yield();
			} while (arg18 > 0);
			if (arg21 > 0) {
				if (!arg2)
					arg21 = stripNbsp(arg17, arg21);
				if (arg21 > 0)
					arg1.write(arg17, 0, arg21);
			}
		} catch (Exception arg30) {
			if (!arg2)
				try {
					arg1.writeLine("-------------------------\r\n\r\n");
					if (arg7 || cancelled) {
						if (arg7)
							arg1.writeLine(Util.strings[74]);
						else
							arg1.writeLine(Util.strings[78]);
						arg1.writeLine("\r\n");
						arg1.writeLine(Util.strings[75]);
						arg1.writeLine("\r\n");
						arg1.writeLine("-------------------------\r\n\r\n");
						// The resume offset backs up 128 bytes from the count received but never
						// goes below the original offset or zero; e.g. 10000 bytes received from
						// offset 0 give "!9872".
						int arg31 = arg14 - 128;
						if (arg31 < arg6)
							arg31 = arg6;
						if (arg31 < 0)
							arg31 = 0;
						arg1.writeLine(arg10 + "!" + arg31);
						arg1.writeLine("\r\n");
					} else {
						arg1.writeLine(Util.strings[76]);
					}
					if (arg8 != 0) {
						arg1.seek(arg8);
						arg1.writeLine(Util.strings[77] + "\r\n\r\n");
					}
				} catch (Exception arg25) {
				}
			// Only raw mode sets errorState, 1 for low space and 2 for anything else, and the
			// finally block then deletes the partial file; text-mode output is kept.
			if (arg2) {
				if (arg7)
					errorState = 1;
				else
					errorState = 2;
			}
		} finally {
			try {
				if (arg5 != null) {
					arg5.close();
				}
				if (arg4 != null) {
					arg4.close();
				}
			} catch (Exception arg26) {
			}
			try {
				if (arg1 != null) {
					arg1.close();
				}
				if (errorState != 0) {
					SiemensFile.delete(arg1.name, false);
				}
			} catch (Exception arg29) {
			}
		}

	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("co");
	}

	public static void staticSuperCleaningRoutine() {
		chunkSize = 0;
		cancelled = false;
		errorState = 0;
	}

	static {
		MultiME.classLoaded("co");
	}
}
