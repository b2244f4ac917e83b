/*
 * Downloads an HTTP resource into a file on a worker thread and also shows a header summary of the
 * same URL. run either downloads or probes headers, depending on initialPhase. openConnection
 * follows redirects and picks a save name. download then asks about overwriting or space, copies
 * the bytes, and always ends in closeStreams. The worker waits in a yield loop on the static
 * dialogPending flag until commandAction, running on the UI thread, clears it, with keepGoing
 * carrying the answer. A static history Vector of URL and path pairs feeds the history List and is
 * shared by all instances.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import multime.MultiME;
import multime.io.FakeConnector;

/**
 * Handles file downloads.
 */
public final class db implements CommandListener, Runnable {

	/** Size of the download buffer in KB. */
	public static int bufferKb;
	/** Set while a confirmation dialog waits for the user. */
	public static boolean dialogPending;
	/** Derive the save name from the URL or the server. */
	public static boolean useFileName;
	/**
	 * When set, download computes and repaints progress even while Browser2.backgroundDownload is
	 * on; notifyDone clears it.
	 */
	public static boolean progressOverride;
	/** Download history: URL and save path pairs. */
	public static Vector history;

	/** URL being downloaded. */
	public String url;

	/**
	 * URL of the current hop while redirects are followed; once openConnection or showFileInfo
	 * returns, it holds the last URL requested.
	 */
	public String currentUrl;

	/**
	 * First Referer sent by openConnection and showFileInfo, and getCurrentFileName's fallback
	 * when the page task's path is blank.
	 */
	public String originalUrl;

	/** Does the URL supports ranges? */
	public boolean rangeSupported;

	/** HTTP response code. */
	public int responseCode;

	/** HTTP response accept ranges header. */
	public String acceptRanges;

 	/**
 	 * Offered by showSizePrompt; commandAction sets keepGoing to true for it, so the waiting
 	 * worker goes on with the download.
 	 */
 	private Command stopCommand;
 	/**
 	 * Recreated by each showSizePrompt call; commandAction sets keepGoing to false for it, so the
 	 * worker calls finishDownload and returns.
 	 */
 	private Command continueCommand;
 	/**
 	 * Handled like closeCommand: commandAction returns to the main canvas.
 	 */
 	private Command backCommand;
 	/**
 	 * Select command of the history List; commandAction loads the chosen URL and path pair into
 	 * url and savePath.
 	 */
 	private Command selectCommand;
 	private Command closeCommand;
 	/**
 	 * Removes the selected URL and path pair from history and redisplays the list while entries
 	 * remain.
 	 */
 	private Command deleteCommand;
 	/**
 	 * Shows the selected entry's URL and path in an alert; the history itself is not changed.
 	 */
 	private Command renameCommand;

	/**
	 * Supplies fileSystem, through which the target file is opened, sized, written and closed.
	 */
	private Browser2 owner;

	/**
	 * run downloads when this is true and probes headers when false; the probe branch sets it back
	 * to true.
	 */
	public boolean initialPhase;
	/**
	 * Thread running run; stopWorker lowers its priority and drops the reference but does not stop
	 * it.
	 */
	private Thread worker;
	/**
	 * Answer from the last dialog; resetFlags presets it to true, so a download that needs no
	 * prompt proceeds.
	 */
	private boolean keepGoing;
		
	/** Path where the file is saved. */
	public String savePath;

	/**
	 * Checked by the copy loops before each read and after a failed connect; download's finally
	 * always sets it.
	 */
	private boolean aborted;

	/**
	 * Connection and streams of the running download; closeStreams closes each one and sets it to
	 * null.
	 */
	private HttpConnection connection;
	private InputStream input;
	private OutputStream output;

	/**
	 * When it is false while aborted is set, reportCancel switches the text size after a download.
	 */
	private boolean finished;

	/**
	 * Prefix returned by getStoragePath; stays "---" when Browser2.fsType matches none of the
	 * cases in initDeviceDefaults.
	 */
	private String deviceTag;

	/**
	 * Bar maximum in KB; setProgressInfo clamps it to at least 1, so an unknown length never gives
	 * a zero maximum.
	 */
	private long progressMax;

	/**
	 * Set by computeLayout; stopProgressTimer also uses them to size the area it repaints.
	 */
	public static int rowHeight;
	public static int fontHeight;
	/**
	 * barWidth spans the view minus barMargin pixels on each side.
	 */
	private int barWidth;
	private int barMargin;

	/**
	 * When true, paintProgress leaves out the final label and modeLabel lines.
	 */
	private boolean indeterminate;
	/**
	 * Text lines that setProgressInfo stores and paintProgress draws.
	 */
	private String title,statusLine,modeLabel,detailLine,sizeLine,fileLabel;
	/**
	 * Zero until the byte copy starts; paintProgress draws the elapsed-time line only when it is
	 * nonzero.
	 */
	private long startTime;
	private long progressValue;
	public static boolean active;

	/**
	 * Timer task scheduled every 250 ms while bytes are copied; stopProgressTimer cancels both the
	 * task and the timer.
	 */
	private SoundPlayer progressTask;
	private Timer progressTimer;

	static {
		// Same defaults that staticClinitSuperClone reapplies.
		MultiME.classLoaded("db");
		bufferKb = 5;
		dialogPending = false;
		useFileName = true;
		progressOverride = false;
		history = null;
	}

	/**
	 * Chooses deviceTag from Browser2.fsType and fills Browser2.currentPath with a default root
	 * only when it is empty, so a path already chosen is kept. Types 1 and 5 share a case, type 3
	 * branches on Browser2.platformType, and any other type leaves both values untouched.
	 */
	private void initDeviceDefaults() {
		if (Browser2.fsType == 1 || Browser2.fsType == 5) {
 			deviceTag = "Mot";
 			Browser2.currentPath = Browser2.currentPath.equals("") ? "a/" : Browser2.currentPath;
 		} else if (Browser2.fsType == 2) {
 			deviceTag = "Sie";
 			Browser2.currentPath = Browser2.currentPath.equals("") ? "0:/" : Browser2.currentPath;
 		} else if (Browser2.fsType == 3) {
 			deviceTag = "SUN";
 			if (Browser2.platformType == 1) {
 				Browser2.currentPath = Browser2.currentPath.equals("") ? "c/" : Browser2.currentPath;
 			} else if (Browser2.platformType == 2) {
 				Browser2.currentPath = Browser2.currentPath.equals("") ? "0:/" : Browser2.currentPath;
 			} else {
 				Browser2.currentPath = Browser2.currentPath.equals("") ? "c:/" : Browser2.currentPath;
 			}
 		} else if (Browser2.fsType == 4) {
 			deviceTag = "RMS";
 			Browser2.currentPath = Browser2.currentPath.equals("") ? "RMS:/" : Browser2.currentPath;
 		}
	}

	/**
	 * Resets per-download state, clears Browser2.offline, builds the history commands and applies
	 * device defaults. The static history and AppUtil.init are set up only by the first instance;
	 * later instances share that history.
	 */
	public db(Browser2 owner) {
		super();

		url = "";
 		currentUrl = "";
 		acceptRanges = null;
 		worker = null;
 		keepGoing = false;
 		savePath = "";
 		finished = false;
 		deviceTag = "---";
 		startTime = 0;

		this.owner = owner;
 		initialPhase = true;
 		Browser2.offline = false;
 		currentUrl = "";
 		createCommands();
 		initDeviceDefaults();
 		// history is static, so it survives across instances and is created only once.
 		if (history == null) {
			history = new Vector();
			AppUtil.init();
		}
 	}

	/**
	 * Builds the history and close commands; the stop and continue commands are built later, by
	 * showSizePrompt, for each prompt.
	 */
	private void createCommands() {
		backCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 26), Command.OK, 1);
        selectCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 26), Command.SCREEN, 1);
		closeCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 32), Command.BACK, 1);
		deleteCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 59), Command.SCREEN, 2);
		renameCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 60), Command.SCREEN, 3);
	}

	/**
	 * Appends the URL filename to a path.
	 * @param path The path to concatenate to.
	 */
	public final void appendNameToPath(String path) {
		if (path != null) {
			savePath = path + (useFileName ? FileUtils.stripQuery(FileUtils.getFileName(url)) : FileUtils.getFileName(savePath));
		}
        Browser2.mainCanvas.showMessage(StringTable.getString(60) + "2");
	}

	/**
	 * Shows a confirmation Form, or returns at once when no question is needed. The caller sets
	 * dialogPending before calling; the case with enough space clears it at once, so the caller's
	 * wait loop ends. The pair (-10, -10) asks about an existing file, and it must be tested first
	 * because -10 >= -10 would otherwise take the enough-space branch. When space is short on a
	 * type other than 4 without range support, only the OK-typed continueCommand is offered, so
	 * the only answer ends the download. Example: avail 50000, required 120000, fsType 2 and
	 * checkRange false give that single-choice form.
	 */
	private void showSizePrompt(long avail, long required, boolean checkRange) {
		Form form = new Form(AppUtil.getString(ColorPickerListener.textBase + 92));
		String text;
        stopCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 29), Command.OK, 0);
		form.setCommandListener(this);

		if (avail == -10 && required == -10) {
			form.setTitle(AppUtil.getString(ColorPickerListener.textBase + 150));
			text = AppUtil.getString(ColorPickerListener.textBase + 149);
			form.addCommand(stopCommand);
			continueCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 30), Command.CANCEL, 1);
		} else if (avail >= required) {
			// enough space, no prompt needed
			dialogPending = false;
			return;
		} else if (Browser2.fsType != 4 && !checkRange) {
			text = AppUtil.getString(ColorPickerListener.textBase + 87) + "\n" +
			 		AppUtil.getString(ColorPickerListener.textBase + 88) + avail + "\n" +
					AppUtil.getString(ColorPickerListener.textBase + 89) + required;
			continueCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 26), Command.OK, 0);
		} else if (Browser2.fsType == 4) {
			text = AppUtil.getString(ColorPickerListener.textBase + 304) + "\n" +
  		   			AppUtil.getString(ColorPickerListener.textBase + 88) + avail + "\n" +
  	       			AppUtil.getString(ColorPickerListener.textBase + 89) + required;
			form.addCommand(stopCommand);
			continueCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 30), Command.CANCEL, 1);
		} else {
			text = AppUtil.getString(ColorPickerListener.textBase + 90) + "\n" +
							AppUtil.getString(ColorPickerListener.textBase + 88) + avail + "\n" +
							AppUtil.getString(ColorPickerListener.textBase + 89) + required + "\n" +
							AppUtil.getString(ColorPickerListener.textBase + 91);
			form.addCommand(stopCommand);
			continueCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 30), Command.CANCEL, 1);
		}
		form.addCommand(continueCommand);
		form.append(text);
		Browser2.show(form);
		// Paired with Notifier.stopTrace in download's finally block.
		if (BaseCanvas.busy) {
			Notifier.startTrace();
		}
	}

	/**
	 * savePath is assigned before the thread starts, so run and download see the chosen path.
	 */
	private void startWorker(String path) {
		savePath = path;
		worker = new Thread(this);
		worker.setPriority(Thread.NORM_PRIORITY);
		worker.start();
	}

	/**
	 * On a thread, either downloads (initialPhase true) or shows header information. A
	 * SecurityException gets its own alert; any other exception is shown with its message, which
	 * for download failures includes the errcode marker.
	 */
	public final void run() {
		try {
			if(initialPhase) {
				if (Browser2.backgroundDownload) {
					Browser2.mainCanvas.currentPage2.pause();
				}
				System.gc();

				Browser2.offline = true;
		 		BaseCanvas.frameCount = 2;
		 		// Flags must be reset before download because the previous run's finally left
		 		// aborted set.
		 		resetFlags();
				download();
			} else {
		 		initialPhase = true;
		 		showFileInfo();
			}
		} catch (SecurityException e) {
			Browser2.showAlert(AppUtil.getString(ColorPickerListener.textBase + 64), AppUtil.getString(ColorPickerListener.textBase + 103), Browser2.mainCanvas);
		} catch (Exception e) {
         	Browser2.showAlert(AppUtil.getString(ColorPickerListener.textBase + 64), AppUtil.getString(ColorPickerListener.textBase + 104) + " " + e.getMessage(), Browser2.mainCanvas);
		}
	}

	/**
	 * Runs the whole download on the worker thread: connect, open or recreate the target, ask
	 * about space, copy the bytes, report. Every exit path goes through the finally block, which
	 * marks the download aborted, closes everything and stops the timer.
	 */
	private void download() throws Exception {
		startTime = 0;

		// Progress is drawn only when Browser2.backgroundDownload is off (moveToBackground turns it
		// on) or progressOverride forces it.
		if (!Browser2.backgroundDownload || progressOverride) {
			updateProgress(true, false, 0, 0, 0, 0, true);
		}

		// progress marker reported in error messages
		int ctr = 1;
		try {
			// A null connection after an abort ends quietly; otherwise it is an error. The finally
			// block runs in both cases.
			if ((connection = openConnection()) == null) {
				if (!aborted) {
					throw new IOException(AppUtil.getString(ColorPickerListener.textBase + 96));
				} else {
					return;
				}
			}
			ctr = 2;
			String prefix = (Browser2.fsType != 4)? "file:///" : "/";
			if (!owner.fileSystem.openTarget(prefix + savePath)) throw new Exception(AppUtil.getString(ColorPickerListener.textBase + 97));
			ctr = 3;

			//resume download
			boolean isResume = owner.fileSystem.targetExists();
			ctr = 4;
			// A fresh download onto an existing file first asks via the (-10, -10) prompt. The
			// worker spins with Thread.yield until commandAction clears dialogPending; keepGoing
			// then chooses between deleting the file and starting over, or ending through
			// finishDownload.
			if (!Browser2.loading && isResume) {
				dialogPending = true;
				showSizePrompt(-10, -10, false);
				do {
					Thread.yield();
				} while (dialogPending);
				if (!keepGoing) {
					finishDownload();
					return;
				} else {
					try {
						owner.fileSystem.deleteTarget();
						isResume = false;
					} catch (Exception e) {
						throw new Exception(AppUtil.getString(ColorPickerListener.textBase + 98) + e.toString());
					}
				}
			}
			ctr = 5;
			if (!isResume) {
				try {
					owner.fileSystem.createTarget();
				} catch (Exception e) {
					throw new Exception(AppUtil.getString(ColorPickerListener.textBase + 99) + e.toString());
				}
			}
			ctr = 6;
			System.gc();
			// Bytes of heap held back when the whole body is buffered in memory for type 4.
			int HWbuff = 15000;

			long availFS;
			// Type 4 space is the smaller of free heap less 15000 and target space less 1024.
			// Example: 200000 free heap and 100000 target space give min(185000, 98976) = 98976.
			if (Browser2.fsType == 4) {
				availFS = Math.min(Runtime.getRuntime().freeMemory() - HWbuff, owner.fileSystem.targetAvailableSize() - 1024);
			} else {
				availFS = owner.fileSystem.targetAvailableSize() - 1024; //obligatory 1024 spare
			}
			ctr = 7;
			long skip = 0; //start offset
			// Range requests are made only for types 2 and 3. When resuming, skip is the existing
			// file size, so the request asks for "bytes=N-". A resume is refused when
			// Accept-Ranges is missing or "none".
			boolean isInternal = (Browser2.fsType == 2 || Browser2.fsType == 3);
			if (isInternal) {
				if (Browser2.loading) {
					skip = owner.fileSystem.targetSize();
				}
				ctr = 8;
				connection.setRequestProperty("Range", "bytes=" + skip + "-");
				acceptRanges = connection.getHeaderField("Accept-Ranges");
				if (acceptRanges != null && !acceptRanges.toUpperCase().equals("NONE")) {
					rangeSupported = true;
				} else {
					rangeSupported = false;
					if (Browser2.loading && !rangeSupported) {
						throw new IOException(AppUtil.getString(ColorPickerListener.textBase + 63));
					}
				}
			}
			ctr = 9;
			// Output starts at offset skip, so resumed bytes are appended after the existing data.
			output = owner.fileSystem.openTargetOutput(skip);
			ctr = 10;
			// HttpConnection.getLength gives -1 when the server sends no length; with -1 the space
			// check passes unless avail is below -1.
			long length = connection.getLength();
			ctr = 11;
			dialogPending = true;
			showSizePrompt(availFS, length, (Browser2.fsType != 4 && rangeSupported));
			do {
				Thread.yield();
			} while (dialogPending);

			if (!keepGoing) {
				finishDownload();
				return;
			}
			// Makes length cover the whole file. Example: 30000 bytes on disk and 70000 reported
			// by the server give 100000.
			if (Browser2.loading) {
				length += skip; //add resumed bytes
			}

			// Copies on a fresh start, or when a known total exceeds what is already stored; a
			// resume of a file that is already complete skips the copy.
			if ((skip == 0) || ((length >= 0) && (skip < length))) {
				startTime = System.currentTimeMillis();
				long moved = skip;

				if (!Browser2.backgroundDownload || progressOverride) {
					updateProgress(false, true, 0, length, moved, 0, true);
				}

				int read;
				input = connection.openInputStream();
				ctr = 12;
				responseCode = connection.getResponseCode();
				// Only 200 and 206 are accepted; any other code aborts with the server's message.
				if (responseCode != 200 && responseCode != 206) {
					throw new Exception("HTTP " + responseCode + ": " + connection.getResponseMessage());
				}
				ctr = 13;

				byte[] buff;  //pump stream to stream
				try {
					// With an unknown length on type 4, the buffer is sized from the space
					// estimate less a further 15000.
					if (Browser2.fsType == 4 && length == -1) {
						length = availFS - HWbuff;
					}
					// Type 4 needs one buffer for the whole body; the other types use bufferKb KB,
					// 5120 bytes by default.
					buff = new byte[(Browser2.fsType == 4) ? (int)length :
					 	   bufferKb * 1024];

				} catch (Exception hwe) {
					throw new Exception(hwe.toString());
				} catch (OutOfMemoryError oome) {
					System.gc();

					if (Browser2.fsType == 4) {
						throw new Exception(oome.toString());
					} else {
						buff = new byte[1024];
					}
				}
				ctr = 14;

				startProgressTimer();

				//RMS: collect everything in memory, then write it at once
				if (Browser2.fsType == 4) {

					// Fills buff at offset moved, never asking for more than the space left. The
					// loop ends on end of stream, a full buffer or an abort, and then writes all
					// bytes received in one call.
					while((read = input.read(buff, (int)moved, (int)(length - moved))) != -1 && moved < length) {
 						moved += read;
 						// Adds each chunk plus 40 to Browser2.state, as the header helpers add
 						// their lengths.
 						Browser2.state += read + 40;
						if (!Browser2.backgroundDownload || progressOverride) {
							updateProgress(false, false, startTime, length, moved, skip, false);
						}
						if (aborted) {
							break;
						}
					}
					owner.fileSystem.writeRange(buff, 0, (int)moved);
				} else {
					// aborted is tested before each read, and each chunk is written straight to
					// the output.
					while(!aborted && (read = input.read(buff)) != -1) {
						moved += read;
						Browser2.state += read + 40;
						output.write(buff, 0, read);
						if (!Browser2.backgroundDownload || progressOverride) {
 							updateProgress(false, false, startTime, length, moved, skip, false);
						}
					}
					output.flush();
				}
				ctr = 15;

				Browser2.mode += 160;
				Browser2.state += 400;
			}

			// Without cache enabled the file is reported and treated as aborted; finished then
			// stays false unless Browser2.backgroundDownload is set and progressOverride is not.
			if (!aborted && !Browser2.cacheEnabled) {
				Browser2.showAlert(AppUtil.getString(ColorPickerListener.textBase + 84), AppUtil.getString(ColorPickerListener.textBase + 101), Browser2.mainCanvas);
				aborted = true;
				finished = Browser2.backgroundDownload && !progressOverride;
			} else if (!aborted && !Browser2.backgroundDownload && Browser2.cacheEnabled) {
				finished = true;
				notifyDone();
				Browser2.mainCanvas.repaint();
			}
		} catch (Exception e) {
			// Errors that occur after an abort are dropped; any other error ends download mode and
			// is rethrown with its step marker.
			if (!aborted) {
				notifyDone();
				throw new Exception(" " + e.toString() + " errcode=" + ctr);
			}
		} finally {
			if (BaseCanvas.busy) {
 				Notifier.stopTrace();
 			}
			// aborted is set before reportCancel, so only finished decides whether the text size
			// changes.
			savePath = null;
			aborted = true;
			reportCancel();
			closeStreams();
			stopProgressTimer();
		}
   	 }

	 /**
	  * Closes output, target, input and connection, each in its own try, so one failure (shown as
	  * an alert) does not skip the rest. Fields are set to null, so a second call skips the
	  * streams already closed. It then ends offline mode and pauses the current page.
	  */
	 private void closeStreams() {
	 	try{ //close local output
 			if (output != null) {
 				output.flush();

 				output.close();
 				output = null;
 			}
 		} catch(Exception ioe) {
  			Browser2.showAlert(AppUtil.getString(ColorPickerListener.textBase + 64), AppUtil.getString(ColorPickerListener.textBase + 102) + ioe.toString(), Browser2.mainCanvas);
 		}
 		try { //close FS stream
			owner.fileSystem.closeTarget();
 		} catch(Exception ioe) {
 			Browser2.showAlert(AppUtil.getString(ColorPickerListener.textBase + 64), new StringBuffer().append(AppUtil.getString(ColorPickerListener.textBase + 105)).append(ioe.toString()).append(AppUtil.getString(ColorPickerListener.textBase + 106)).toString(), Browser2.mainCanvas);
 		}
 		try { //close remote input stream
 			if (input != null) {
 				input.close();
 				input = null;
 			}
 		} catch(Exception ioe) {
 			Browser2.showAlert(AppUtil.getString(ColorPickerListener.textBase + 64), AppUtil.getString(ColorPickerListener.textBase + 107) + ioe.toString(), Browser2.mainCanvas);
 		}
		try { //close GCF connection
 			if (connection != null) {
 				connection.close();
 				connection = null;
 			}
 		 } catch(Exception ioe) {
 			Browser2.showAlert(AppUtil.getString(ColorPickerListener.textBase + 64), AppUtil.getString(ColorPickerListener.textBase + 108) + ioe.toString(), Browser2.mainCanvas);
 		}
 		Browser2.offline = false;
 		Browser2.mainCanvas.currentPage2.pause();
 		System.gc();
	}

	/**
	 * Follows redirects for at most 5 requests, passing Set-Cookie and the previous URL on each
	 * hop. On a non-redirect response it closes the probe connection and opens a fresh one with
	 * only a User-Agent set, so download can still add its Range header before connecting. It
	 * returns null on abort, on a null open or on any exception, and also when the last hop is a
	 * redirect, since that connection is closed and set to null.
	 */
	private HttpConnection openConnection() {
		acceptRanges = null;
		String cookie = null;
 		String referer = originalUrl;
 		String contentDisp = null;
 		HttpConnection conn = null;
 		int i=0;
 		currentUrl = url;
			
 		try {
 			do {
				referer = resolveUrl(referer, i);

				//get final downloadable url
				conn = (HttpConnection) FakeConnector.open(currentUrl, Connector.READ_WRITE, true);
				if (conn == null || AppUtil.stopped) {
					break;
				}
 				setRequestHeaders(conn, cookie, referer, -1);
 				i++;

 				if (aborted) {
 					conn.close();
 					conn = null;
		        	break;
 				} else {

 					cookie = readResponseHeaders(conn);
		        	// 307, 302 and 301 count as redirects; any other code ends the walk with a
		        	// final response.
		        	if (responseCode != HttpConnection.HTTP_TEMP_REDIRECT && responseCode != HttpConnection.HTTP_MOVED_TEMP && responseCode != HttpConnection.HTTP_MOVED_PERM) {
		        		contentDisp = conn.getHeaderField("Content-Disposition");
		        		conn.close();

		        		conn = (HttpConnection) FakeConnector.open(currentUrl, Connector.READ_WRITE, true);
		        		Browser2.mode += currentUrl.length() + 220;
		        		conn.setRequestProperty("User-Agent", AppUtil.userAgent);
		        		Browser2.mode += 14 + AppUtil.userAgent.length();
		        		break;
		        	} else {
		        		url = conn.getHeaderField("Location");
		        		if (url != null) {
							Browser2.state += url.length();
		        		}
		        		conn.close();
		        		conn = null;
		        	}
 				}
 			} while (url != null && i < 5);
 		} catch (Exception e) {
 			try {
 				if (conn != null) {
 					conn.close();
 				}
 			} catch (IOException ioe) {}
			conn = null;
 		}
        // A Content-Disposition file name wins over the last URL segment, and both apply only when
        // useFileName is set. The resolved pair is then recorded in history.
        if (conn != null) {
	   		//check if target server wants a special name
	   		String fn = parseFileName(contentDisp);
	  		if (!fn.equals("") && useFileName ) {
				savePath = Browser2.currentPath + fn;
	  		} else if (useFileName) {
 				savePath = Browser2.currentPath + FileUtils.stripQuery(FileUtils.getFileName(currentUrl));
	  		}
 			addToHistory();
 		}
        return conn;
	}

	/**
	 * Takes the text after "filename=", drops enclosing quotes when both ends have one, keeps only
	 * what follows the last '/' or '\\', and rejects "." and "..". Example: attachment;
	 * filename="dir/a.txt" gives "dir/a.txt" after unquoting, then "a.txt". A null header gives
	 * "".
	 */
	private static String parseFileName(String contentDisp) {
		String fn = "";
        if (contentDisp != null) {
			int idx = contentDisp.indexOf("filename=");
  			if (idx != -1) {
   				fn = contentDisp.substring(idx + 9);
  			}
  			if (FileUtils.startsWith(fn, '"') && FileUtils.endsWith(fn, '"')){
   				fn = fn.substring(1, fn.length() - 1);
  			}
  			int sep = Math.max(fn.lastIndexOf('/'), fn.lastIndexOf('\\'));
  			if (sep != -1) {
  				fn = fn.substring(sep + 1);
  			}
  			if (fn.equals(".") || fn.equals("..")) {
  				fn = "";
  			}
  		}
  		return fn;
	}

	/**
	 * Sets Cookie and Referer only when they are non-null, and always sets User-Agent, storing a
	 * fixed default in AppUtil.userAgent when it is empty. Any verb other than -1 adds "Range:
	 * bytes=0-": showFileInfo passes 0, openConnection passes -1.
	 */
	private void setRequestHeaders(HttpConnection conn, String cookie, String referer, int verb) throws IOException {
		// estimated request size
		Browser2.mode += currentUrl.length() + 220;
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
			Browser2.mode += 10 + cookie.length();
		}
		if (referer != null) {
			conn.setRequestProperty("Referer", referer);
			Browser2.mode += 11 + referer.length();
		}
		if (AppUtil.userAgent == null || AppUtil.userAgent.equals("")) {
			AppUtil.userAgent = "Opera/8.50 (Win32; U)";
		}
		conn.setRequestProperty("User-Agent", AppUtil.userAgent);
		Browser2.mode += 14 + AppUtil.userAgent.length();
		if (verb != -1) {
			conn.setRequestProperty("Range", "bytes=0-");
		}
	}

	private String resolveUrl(String referer, int i) {
		if (referer == null || referer.equals("")) {
			referer = currentUrl;
		}
		if (i > 0) {
			referer = currentUrl;
			// A Location without "://" is taken relative to the directory of the URL that
			// redirected, one that starts with '/' relative to its host.
			if (url.indexOf("://") == -1) {
				url = (url.startsWith("/") ? currentUrl.substring(0, (currentUrl + "/").indexOf('/', currentUrl.indexOf("://") + 3))
						: FileUtils.getDirectory(currentUrl)) + url;
			}
        	currentUrl = url;
		}
		return referer;
	}

	/**
	 * Reading headers sends the request. The call updates acceptRanges, rangeSupported and
	 * responseCode as side effects and returns Set-Cookie for the next hop.
	 */
	private String readResponseHeaders(HttpConnection conn) throws IOException {
		acceptRanges = conn.getHeaderField("Accept-Ranges");
		rangeSupported = (acceptRanges != null && !acceptRanges.toUpperCase().equals("NONE"));
		String cookie = conn.getHeaderField("Set-Cookie");
		if (cookie != null) {
			Browser2.state += 14 + cookie.length();
		}
		responseCode = conn.getResponseCode();
		Browser2.state += 150;
		return cookie;
	}

	/**
	 * Walks redirects like openConnection, but with a Range header and up to 11 requests. It keeps
	 * the final connection open to read date, modification time, message, code and length into one
	 * alert. The local connection hides the field, so a running download's connection is not
	 * touched. Any failure gives one generic alert, and finally always closes the connection.
	 */
	private void showFileInfo() {
		HttpConnection connection = null;
		acceptRanges = null;
 		String cookie = null;
 		String referer = originalUrl;
 		String contentDisp = null;
 		StringBuffer buff = new StringBuffer();
 		currentUrl = url;
 		int loopPreventer = 0;
 		try {
 			do {
				referer = resolveUrl(referer, loopPreventer);
				//get final downloadable url
				if ((connection = (HttpConnection)FakeConnector.open(currentUrl, Connector.READ_WRITE, true)) == null) {
					throw new Exception();
				}

				setRequestHeaders(connection, cookie, referer, 0);
				loopPreventer++;
				
				cookie = readResponseHeaders(connection);
				if (responseCode != HttpConnection.HTTP_TEMP_REDIRECT && responseCode != HttpConnection.HTTP_MOVED_TEMP && responseCode != HttpConnection.HTTP_MOVED_PERM) {
	        		contentDisp = connection.getHeaderField("Content-Disposition");
					break;
				} else {
		    		url = connection.getHeaderField("Location");
		    		if (url != null) {
						Browser2.state += url.length();
	        		}
		    		connection.close();
				}
	        } while (url != null && loopPreventer <= 10);

	        String fileName = parseFileName(contentDisp);
			buff.append(AppUtil.getString(ColorPickerListener.textBase + 141)).append(currentUrl).append(" \n\n").
				append(fileName).append(" \n\n").
				append(AppUtil.getString(ColorPickerListener.textBase + 142)).append(BaseCanvas.formatDateTime(connection.getDate(), true)).append(" \n\n").
				append(AppUtil.getString(ColorPickerListener.textBase + 143)).append(BaseCanvas.formatDateTime(connection.getLastModified(), true)).append(" \n\n").
				append(AppUtil.getString(ColorPickerListener.textBase + 144)).append(connection.getResponseMessage()).append(" \n\n").
				append(AppUtil.getString(ColorPickerListener.textBase + 145)).append(connection.getResponseCode()).append(" \n\n").
				append(AppUtil.getString(ColorPickerListener.textBase + 146)).append((int) connection.getLength()).append(" \n\n").
				append(rangeSupported ? AppUtil.getString(ColorPickerListener.textBase + 62) : AppUtil.getString(ColorPickerListener.textBase + 63));

			url = currentUrl;
			// The save name is updated here only when fsType is not 4 and useFileName is set.
			if (Browser2.fsType != 4 && useFileName) {
	        	savePath = Browser2.currentPath + (!fileName.equals("") ? fileName : FileUtils.stripQuery(FileUtils.getFileName(url)));
				Browser2.mainCanvas.showMessage(StringTable.getString(60) + "2");
			}

			Browser2.showAlert(AppUtil.getString(ColorPickerListener.textBase + 93), buff.toString(), Browser2.mainCanvas);
        } catch (Exception e) {
			Browser2.showAlert(AppUtil.getString(ColorPickerListener.textBase + 64), AppUtil.getString(ColorPickerListener.textBase + 65), Browser2.mainCanvas);
        } finally {
        	try { // clean
        		if(connection != null) {
     	  			connection.close();
        		}
	        } catch (IOException ioe) {}
  		}
	}

	/**
	 * history holds pairs: a URL at each even index and its save path at the following index. Only
	 * URLs are compared, so a duplicate leaves the stored path as it was. A new pair goes to the
	 * front, and when the size is exactly 60 (30 pairs) the oldest pair is removed first.
	 */
	private void addToHistory() {
 		if (history == null) return;
 		int i = 0;
 		boolean exists = false;
 		String temp;
 		int size = history.size();
 	 	while (i < size) {
 	 		if ((temp = (String)history.elementAt(i)) != null) {
 	 			if (temp.equals(url)) {
 					exists = true;
					break;
 	 			}
 	 		}
 	 		i += 2;
 	 	}
 	 	if (!exists) {
 	 		if (size == 60) { //history is full
 	 			history.removeElementAt(history.size() - 1);
 	 			history.removeElementAt(history.size() - 1);
 	 		}
			history.insertElementAt(url, 0);
			history.insertElementAt(savePath, 1);
 			Browser2.verbose = true; //save hist
 	 	}
	}

	/**
	 * Async. Downloads the current URL in a worker thread.
	 * @param path The path to store the downloaded file.
	 */
	public final void startDownload(String path) {
		owner.initFileSystem();
		if (owner.fileSystem == null) {
			return;
		}
		startWorker(path);
	}

	/**
	 * Returns the current path with the device tag.
	 * @return Current path.
	 */
	public final String getStoragePath() {
		return deviceTag + Browser2.currentPath;
	}

 	/**
 	 * Lists only the URLs, so list row k matches history elements 2k and 2k+1, which commandAction
 	 * relies on. With no history, nothing is shown.
 	 */
 	public final void showHistory() {
 		List list;
 		if (history == null || history.isEmpty()) return;
 		(list = new List(AppUtil.getString(ColorPickerListener.textBase + 94), List.IMPLICIT)).setSelectCommand(selectCommand);
		list.addCommand(deleteCommand);
		list.addCommand(renameCommand);
		list.addCommand(closeCommand);
		list.setCommandListener(this);
		int i = 0;
		int size = history.size();
		while (i < size) {
 			list.append((String)history.elementAt(i), null);
			i += 2;
 		}
 		Browser2.show(list);
 	}

	/**
	 * Runs on the UI thread. The stop and continue commands both clear dialogPending, which
	 * releases the worker's wait loop, and keepGoing carries which one was chosen.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (MultiME.previewCommandAction(this, c, d)) {
			return;
		}

		int selIndex;
		if (c == selectCommand) {
			List list;
			if (d instanceof List) {
  				list = (List)d;
   				selIndex = list.getSelectedIndex();
            	// Row k maps to the pair at 2k, 2k+1.
            	url = (String) history.elementAt(selIndex * 2);
            	savePath = (String) history.elementAt((selIndex * 2) + 1);
            	Browser2.mainCanvas.showMessage(StringTable.getString(60) + "2");
			}
        } else if (c == renameCommand) {
			List list;
			if (d instanceof List) {
   				list = (List)d;
   				selIndex = list.getSelectedIndex();
            	String url = (String) history.elementAt(selIndex * 2);
            	String path = (String) history.elementAt((selIndex * 2) + 1);
            	Browser2.mainCanvas.showAlert(AppUtil.getString(ColorPickerListener.textBase + 66) + url + AppUtil.getString(ColorPickerListener.textBase + 95) + path);
			}
         } else if (c == deleteCommand) {
			List list;
			if (!(d instanceof List)) return;
			list = (List)d;
			if(list.size() == 0)return;
			if ((selIndex = list.getSelectedIndex()) == -1) {
				return;
			} else {
		 		try {
		 			// each list entry is a URL and path pair in the history
		 			history.removeElementAt(selIndex * 2);
		 			history.removeElementAt(selIndex * 2);
		 			Browser2.verbose = true;
		 		} catch (ArrayIndexOutOfBoundsException exc) {
		           	Browser2.mainCanvas.showMessage(StringTable.getString(60) + "2");
		 		}
			 	if(!history.isEmpty()) {
			 		showHistory();
			 		return;
			 	}
			 	Browser2.mainCanvas.showMessage(StringTable.getString(60) + "2");
 			}
 		} else if (c == closeCommand || c == backCommand) {
			Browser2.show(Browser2.mainCanvas);
  		} else if (c == stopCommand) {
			keepGoing = true;
 			dialogPending = false;
 			Browser2.show(Browser2.mainCanvas);
 			if (initialPhase && Browser2.backgroundDownload) {
				Browser2.mainCanvas.currentPage2.pause();
 			}
			Browser2.mainCanvas.repaint();
 		} else if (c == continueCommand) {
			keepGoing = false;
			dialogPending = false;
			Browser2.show(Browser2.mainCanvas);
			Browser2.mainCanvas.showMessage(StringTable.getString(60) + "2");
		}
	}

	/**
	 * Aborts download, flushes data to disk and returns to browser mode.
	 */
	public final void finishDownload() {
		BaseCanvas.frameCount = 0;
		markAborted();
		closeStreams();
		stopWorker();
		Browser2.backgroundDownload = false;
		notifyDone();
	}

	/**
	 * Breaks download.
	 */
	public final void abortQuietly() {
		markAborted();
		Browser2.backgroundDownload = false;
	}

	/** Shuts down download mode. */
	public static void notifyDone() {
		progressOverride = false;
		BaseCanvas.frameCount = 0;
		if (Browser2.cacheEnabled) {
			Browser2.mainCanvas.currentPage2.pause();
		} else {
			Browser2.mainCanvas.showMessage(StringTable.getString(60) + "2");
		}
	}

	/**
	 * Turning on background mode stops download from drawing progress, and notifyDone also clears
	 * progressOverride.
	 */
	public final void moveToBackground() {
		Browser2.backgroundDownload = true;
		notifyDone();
	}

	/**
	 * Text size 0 is applied when indeterminate progress starts; size 1 is applied here after a
	 * download that was aborted without being finished.
	 */
	private void reportCancel() {
		if (aborted && !finished) {
			applyTextSize(1);
		}
	}

	private void resetFlags() {
		finished = false;
		aborted = false;
		keepGoing = true;
		rangeSupported = false;
	}

	/**
	 * Setting finished here keeps the worker's later reportCancel call from changing the text
	 * size.
	 */
	private void stopWorker() {
		finished = true;
		worker.setPriority(Thread.MIN_PRIORITY);
		worker = null;		
	}

	private void markAborted() {
		aborted = true;
	}

	/**
	 * Uses the current page's progress task path when it is not blank, falls back to originalUrl
	 * otherwise, and returns "" when there is no task.
	 */
	public final String getCurrentFileName() {
		String path;
		if (Browser2.mainCanvas.currentPage2.progressTask != null) {
			if (CacheManager.isBlank(path = CacheManager.normalize(Browser2.mainCanvas.currentPage2.progressTask.getPath()))) {
				path = originalUrl;
			}
			return path;
		} else {
			return "";
		}
	}

	/**
	 * Runs every 250 ms from the start of the copy until download's finally block stops it.
	 */
	private void startProgressTimer() {
		progressTask = new SoundPlayer(Browser2.mainCanvas, 13);
		progressTimer = new Timer();
		progressTimer.scheduleAtFixedRate(progressTask, 0, 250);
	}

	/**
	 * Repaints the progress band, fontHeight * 5 + 11 + rowHeight pixels high. Example: fontHeight
	 * 12 and rowHeight 16 give 87.
	 */
	private void stopProgressTimer() {
		if (progressTask != null) {
			progressTask.cancel();
			progressTask = null;
		}
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
		Browser2.mainCanvas.repaint(Browser2.mainCanvas.currentPage2.originX, Browser2.mainCanvas.currentPage2.originY, Browser2.mainCanvas.getRotatedWidth(), (fontHeight * 5) + 11 + rowHeight);
	}

	/**
	 * Builds the progress text in one of three modes: a waiting message, the total size when the
	 * copy starts, or running figures. The running figures count speed only from bytes copied in
	 * this session (moved - skip). Example: length 1048576, moved 524288, skip 0 and a 4000 ms
	 * delay give 512/1024 KB, 50%, 131072 B/s, and 1000 * 1024 * 512 / 131072 = 4000 ms left. The
	 * startTime parameter hides the field.
	 */
	private void updateProgress(boolean indeterminateProgress, boolean started, long startTime, long length, long moved, long skip, boolean force) {
		if (indeterminateProgress) {
			setProgressInfo(true,
  							"",
  							AppUtil.getString(ColorPickerListener.textBase + 77),
  							"",
  							"",
  							0, 0,
  							force);
		} else {
			long ox;
			String title="", statusLine, detailLine = "", sizeLine = "";
			int max = 0;
			int value = 0;
			if (started) {
				// A length of zero or less, such as -1 when unknown, shows "?" and leaves the bar
				// maximum at 0, which setProgressInfo raises to 1.
				if (length <= 0) {
					statusLine = AppUtil.getString(ColorPickerListener.textBase + 78) + "?";
				} else {
					ox = length / (long)1024;
					statusLine = AppUtil.getString(ColorPickerListener.textBase + 78) + ox + AppUtil.getString(ColorPickerListener.textBase + 36);
					max = (int)ox;
				}
			} else {
				ox = length / (long) 1024;               //avoid overruns on large numbers
				long ml = moved / (long) 1024;

				//running time
				long lMS = System.currentTimeMillis();
				long delay = lMS - startTime; //ms
				long speed = 0; //B/s

				if (delay != 0) {
					speed = (int) ((1000 * (moved - skip)) / delay);
				}

				if (ox > 0) {
					// estimated remaining time
					long l = Math.abs(1000 * (speed != 0 ? 1024 * (ox - ml) / speed : 1024 * (ox - ml)));
					title = ((ml * 100) / ox) + "%";
					statusLine = ml + AppUtil.getString(ColorPickerListener.textBase + 36) + "/" + ox + AppUtil.getString(ColorPickerListener.textBase + 36);
					detailLine = AppUtil.getString(ColorPickerListener.textBase + 79) + BaseCanvas.formatDuration(Math.abs(l));
					sizeLine = AppUtil.getString(ColorPickerListener.textBase + 80) + speed + AppUtil.getString(ColorPickerListener.textBase + 81);
					max = (int)ox;
					value = (int)ml;
				} else {
					statusLine = ml + AppUtil.getString(ColorPickerListener.textBase + 36);
					detailLine = AppUtil.getString(ColorPickerListener.textBase + 80) + speed + AppUtil.getString(ColorPickerListener.textBase + 81);
					max = (int)ox;
				}
			}

			setProgressInfo(false, title, statusLine, detailLine, sizeLine, max, value, force);
		}

	}

	/**
	 * Stores the lines for paintProgress. Entering indeterminate mode first applies text size 0,
	 * which also recomputes the layout. modeLabel follows rangeSupported.
	 */
	private void setProgressInfo(boolean indeterminate, String title, String statusLine, String detailLine, String sizeLine, int max, int value, boolean force) {
        if (indeterminate) {
        	applyTextSize(0);
        }
  		fileLabel = FileUtils.getFileName(savePath);
        modeLabel = rangeSupported ? AppUtil.getString(ColorPickerListener.textBase + 29) : AppUtil.getString(ColorPickerListener.textBase + 30);
 		this.indeterminate = indeterminate;
		this.statusLine = statusLine;
		this.title = title;
        this.detailLine = detailLine;
        this.sizeLine = sizeLine;
        progressMax = (max > 0) ? max : 1;
        setProgressValue(value, force);
	}

	/**
	 * With force set the canvas repaints at once; otherwise the new value shows on the next
	 * repaint.
	 */
	private void setProgressValue(long value, boolean force) {
        progressValue = value;
        if (force) {
        	Browser2.mainCanvas.repaint();
        }
	}

	//text size
	public final void applyTextSize(int sz) {
		CacheManager.textSize = sz;
		Browser2.mainCanvas.showMessage(StringTable.getString(79));
		computeLayout();
		Browser2.mainCanvas.repaint();
	}

	/**
	 * Example: a rotated width of 176 gives a bar 170 pixels wide with a 3-pixel margin on each
	 * side.
	 */
	private void computeLayout() {
		BaseCanvas.frameCount = 2;
		final int vw = Browser2.mainCanvas.getRotatedWidth();
		rowHeight = BaseCanvas.titleFont.getHeight() + 2;

		barMargin = 3;
		barWidth = (vw - barMargin * 2);
		fontHeight = BaseCanvas.smallFont.getHeight();
	}

	/**
	 * Clears a white band and stacks, top to bottom: the file name, the status line, the bar with
	 * the percentage over it, elapsed time once the copy has started, the detail line when it is
	 * non-empty, and the size line. Determinate mode adds a fixed label and modeLabel. It relies
	 * on setProgressInfo for the text and on computeLayout for the sizes.
	 */
	public final void paintProgress(Graphics g, int progressHeight) throws Throwable {
		AppUtil cont = Browser2.mainCanvas.currentPage2;
		if (cont == null) return;
		Font margFont = BaseCanvas.smallFont;
		Font titleFont = BaseCanvas.titleFont;
		int originX = cont.originX, originY = cont.originY, rightOrigin = (cont.contentWidth + cont.originX);
		// bg
		g.setColor(0xFFFFFF);
		g.fillRect(originX, originY, Browser2.mainCanvas.getRotatedWidth(), progressHeight);
		g.setColor(0x000000);
		int cX = (originX + rightOrigin) / 2;

		g.setFont(margFont);
        g.drawString(fileLabel, cX, originY, Graphics.HCENTER | Graphics.TOP);
		int y = originY + (fontHeight + 1);
		g.drawString(statusLine, originX + 3, y, Graphics.TOP | Graphics.LEFT);
		y += fontHeight + 1;
		paintBar(g, originX + barMargin, y, barWidth, rowHeight);
		// The percentage starts one pixel below the top of the bar.
		y++;
		g.setFont(titleFont);
		g.drawString(title, cX, y, Graphics.HCENTER | Graphics.TOP);
        g.setFont(margFont);
        if (startTime != 0) {
  			y += rowHeight + 2;
 			g.drawString(AppUtil.getString(ColorPickerListener.textBase + 262) + BaseCanvas.formatDuration(System.currentTimeMillis() - startTime), originX + 3,
        	  y, Graphics.TOP | Graphics.LEFT);
        }
        if (!detailLine.equals("")) {
			y += fontHeight + 2;
			g.drawString(detailLine, originX + 3, y, Graphics.TOP | Graphics.LEFT);
        }
		y += fontHeight + 2;
		g.drawString(sizeLine, originX  + 3, y, Graphics.TOP | Graphics.LEFT);
		if (!indeterminate) {
			y += fontHeight + 2;
   			g.drawString(AppUtil.getString(ColorPickerListener.textBase + 86), originX + 3, y, Graphics.TOP | Graphics.LEFT);
   			y += fontHeight + 2;
			g.drawString(modeLabel, originX  + 3, y, Graphics.TOP | Graphics.LEFT);
 		}
	}

	/**
	 * The values are narrowed to int for drawing; the color set afterwards is used by the text
	 * that paintProgress draws next.
	 */
	private void paintBar(Graphics g, int x, int y, int barWidth, int barHeight) throws Throwable {
		BaseCanvas.paintProgressBar(g, x, y, barWidth, barHeight, (int) progressMax, (int) progressValue);
		g.setColor(BaseCanvas.colorTable2[28]);
	}

	/**
	 * Reapplies the static initializer's values, including the class registration.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("db");
		db.bufferKb = 5;
		db.dialogPending = false;
		db.useFileName = true;
		db.progressOverride = false;
		db.history = null;
	}

	/**
	 * Resets every static field to zero, false or null.
	 */
	public static void staticSuperCleaningRoutine() {
		db.bufferKb = 0;
		db.dialogPending = false;
		db.useFileName = false;
		db.progressOverride = false;
		db.history = null;
		db.rowHeight = 0;
		db.fontHeight = 0;
		db.active = false;
	}

}
