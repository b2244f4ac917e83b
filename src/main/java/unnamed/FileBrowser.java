package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import multime.MultiME;

public final class FileBrowser implements CommandListener, Runnable {

    private byte[] defaultIcon, textIcon, archiveIcon, imageIcon, upIcon, omsIcon,
           keyIcon, driveIcon, folderIcon, colorIcon, soundIcon;

    // === UI Components ===
    public Browser2 app;
    private TextBox textBox;
    public int browseMode = 2;

    // === Commands ===
    private Command okCommand;
    private Command cancelCommand;
    private Command yesCommand;
    private Command noCommand;

    // === State ===
    public String[] entries;
    private String sourcePath;
    private String newName;
    private boolean isFolderName;
    private boolean pendingRefresh;
    public String selectedName = "";
    public int pendingAction;

    // === Background task ===
    public Thread worker;
    private int pendingTask = 0;

    // === File content ===
    public InputStream fileStream;
    public byte[] fileData;
    public int fileSize;
    private String fileText;

    // === Temp for path operations ===
    private String tempPath;
    private String targetPath;
    private String newEntryName;

    public FileBrowser(Browser2 app) {
        this.fileSize = -1;
        this.isFolderName = false;
        this.pendingRefresh = false;
        this.tempPath = "";
        this.targetPath = "";
        this.app = app;
        this.upIcon = AppUtil.loadResource("/up.png");
        this.defaultIcon = AppUtil.loadResource("/df.png");
        this.textIcon = AppUtil.loadResource("/txt.png");
        this.archiveIcon = AppUtil.loadResource("/gz.png");
        this.imageIcon = AppUtil.loadResource("/pic.png");
        this.omsIcon = AppUtil.loadResource("/oms.png");
        this.keyIcon = AppUtil.loadResource("/key.png");
        this.driveIcon = AppUtil.loadResource("/drive.png");
        this.folderIcon = AppUtil.loadResource("/fld.png");
        this.colorIcon = AppUtil.loadResource("/col.png");
        this.soundIcon = AppUtil.loadResource("/snd.png");
        app.initFileSystem();
        this.pendingAction = 0;
        createCommands();
    }

    private void createCommands() {
        this.okCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 26), 4, 1);
        this.cancelCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 32), 2, 0);
        this.yesCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 29), 4, 1);
        this.noCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 30), 3, 0);
    }

    public static boolean isValidFileName(final String name) {
        return name != null && !name.equals("") && !name.equals("..") && !FileUtils.endsWith(name, '/') && !FileUtils.endsWith(name, '\\');
    }

    public static boolean isRealName(final String s) {
        return !s.equals("") && !s.equals("..");
    }

    // Runs the given task on a background thread unless one is already running.
    public final void startTask(final int task) {
        if (this.worker == null) {
            Browser2.mainCanvas.showWait(true);
            this.worker = new Thread(this);
            this.worker.setPriority(5);
            this.pendingTask = task;
            this.worker.start();
        }
    }

    public void run() {
        try {
            switch (pendingTask) {
                case 4: {
                    final String target = "/" + Browser2.currentPath + FileUtils.getFileName(sourcePath);
                    final boolean moved = sourcePath.equals(target) || this.app.fileSystem.move(sourcePath, target);
                    if (!moved) {
                        Browser2.mainCanvas.showMessage(AppUtil.getString(ColorPickerListener.textBase + 128));
                    }
                    break;
                }
                case 5: {
                    final String target = "/" + Browser2.currentPath + FileUtils.getFileName(sourcePath);
                    final boolean copied = sourcePath.equals(target) || this.app.fileSystem.copy(sourcePath, target);
                    if (!copied) {
                        Browser2.mainCanvas.showMessage(AppUtil.getString(ColorPickerListener.textBase + 127));
                    }
                    break;
                }
                case 6: {
                    this.app.fileSystem.delete2();
                    if (pendingRefresh) {
                        pendingRefresh = false;
                        listEntries();
                        break;
                    }
                    break;
                }
                case 7: {
                    pendingAction = 0;
                    if (this.app.fileSystem.createDirectory()) {
                        Browser2.currentPath += newEntryName;
                        Browser2.items.addElement(Browser2.currentPath);
                        listEntries();
                    }
                    break;
                }
                case 8: {
                    this.app.fileSystem.renameTo(newName);
                    listEntries();
                    break;
                }
                case 9: {
                    fileData = null;
                    fileStream = null;
                    this.app.fileSystem.setPath("/" + Browser2.currentPath + selectedName);
                    try {
                        if (selectedName.toLowerCase().endsWith(".gz")) {
                            CacheManager.fileLength = this.fileSize = (int)this.app.fileSystem.gzipSize();
                            fileStream = this.app.fileSystem.openRawInput();
                        }
                        else {
                            CacheManager.fileLength = this.fileSize = (int)this.app.fileSystem.fileSize();
                            fileStream = new RecordingInputStream(null, this.app.fileSystem.openInput(), false);
                        }
                        if (fileStream != null) {
                            if (CacheManager.utf8) {
                                CacheManager.text = readUtf8(fileStream, CacheManager.offset, Browser2.tempCount).toCharArray();
                            }
                            else if (CacheManager.cp1251) {
                                CacheManager.text = readCp1251(fileStream, CacheManager.offset, Browser2.tempCount).toCharArray();
                            }
                            else {
                                CacheManager.text = readAscii(fileStream, CacheManager.offset, Browser2.tempCount).toCharArray();
                            }
                        }
                        else {
                            Browser2.mainCanvas.showMessage(AppUtil.getString(ColorPickerListener.textBase + 237));
                        }
                    }
                    catch (final Exception ex) {
                        Browser2.mainCanvas.showMessage(AppUtil.getString(ColorPickerListener.textBase + 237));
                    }
                    catch (final OutOfMemoryError outOfMemoryError) {
                        CacheManager.text = null;
                        Browser2.tempCount /= 2;
                        System.gc();
                        Browser2.mainCanvas.showMessage(AppUtil.getString(69));
                    }
                    finally {
                        if (fileStream != null) {
                            try {
                                fileStream.close();
                            }
                            catch (final IOException ex2) {}
                        }
                    }
                    break;
                }
                case 10: {
                    pendingAction = 0;
                    if (this.app.fileSystem.createFile()) {
                        listEntries();
                    }
                    break;
                }
                case 20: {
                    listEntries();
                    break;
                }
                case 21: {
                    loadDrives();
                    break;
                }
                case 22: {
                    this.app.fileSystem.write2(Browser2.mainCanvas.currentPage.rawData.getBytes());
                    if (Browser2.mainCanvas.currentPage != null && Browser2.mainCanvas.currentPage.source != null && Browser2.mainCanvas.currentPage.source.cacheIndex() != -1) {
                        this.app.fileSystem.setPath(Browser2.mainCanvas.currentPage.source.cachePath());
                    }
                    listEntries();
                    break;
                }
                case 23: {
                    Browser2.exitRequested = false;
                    this.app.fileSystem.setPath("/" + Browser2.currentPath + selectedName);
                    Browser2.mainCanvas.currentPage2.load("0pera", false, true, null, null);
                    Browser2.show(Browser2.mainCanvas);
                    break;
                }
                case 24: {
                    this.app.fileSystem.write2(fileText.getBytes());
                    listEntries();
                    break;
                }
                case 25: {
                    this.app.fileSystem.setPath("/" + Browser2.currentPath + selectedName);
                    final byte[] all = this.app.fileSystem.readAll();
                    fileText = new String(all);
                    if (this.app.loader != null && this.app.loader.keyBox != null) {
                        this.app.loader.keyBox.setString(fileText);
                        Browser2.show(this.app.loader.keyBox);
                    }
                    if (Browser2.mainCanvas.currentPage2 != null) {
                        Browser2.mainCanvas.currentPage2.refresh();
                        break;
                    }
                    break;
                }
                case 26: {
                    if (fileData != null && fileData.length > 0) {
                        this.app.fileSystem.writeRange(fileData, 0, fileSize);
                    }
                    listEntries();
                    break;
                }
                case 29: {
                    this.app.fileSystem.setPath("/" + Browser2.currentPath + selectedName);
                    fileSize = (int)this.app.fileSystem.fileSize();
                    fileData = this.app.fileSystem.readAll();
                    final MediaDisplay mediaDisplay = new MediaDisplay(this.app, fileData, null, null, AppUtil.mediaFlags);
                    Browser2.show(mediaDisplay);
                    mediaDisplay.repaint();
                    break;
                }
                case 30: {
                    final int length = BaseCanvas.colorTable2.length;
                    this.app.fileSystem.setPath("/" + Browser2.currentPath + selectedName);
                    final byte[] all2 = this.app.fileSystem.readAll();
                    if (all2.length == 0) {
                        break;
                    }
                    try {
                        for (int i = 0; i < length; ++i) {
                            BaseCanvas.colorTable2[i] = ((all2[i * 3] & 0xFF) << 16 | (all2[i * 3 + 1] & 0xFF) << 8 | (all2[i * 3 + 2] & 0xFF));
                        }
                    }
                    catch (final Exception ex3) {}
                    BaseCanvas.buildScratchImage(BaseCanvas.barColors.length);
                    if (this.app.loader != null) {
                        this.app.loader.applyColors();
                    }
                    if (Browser2.mainCanvas.currentPage2 != null) {
                        Browser2.mainCanvas.currentPage2.refresh();
                        break;
                    }
                    break;
                }
                case 31: {
                    final int length = BaseCanvas.colorTable2.length;
                    final byte[] array = new byte[length * 3];
                    for (int j = 0; j < length; ++j) {
                        array[j * 3] = (byte)(BaseCanvas.colorTable2[j] >> 16);
                        array[j * 3 + 1] = (byte)(BaseCanvas.colorTable2[j] >> 8);
                        array[j * 3 + 2] = (byte)BaseCanvas.colorTable2[j];
                    }
                    this.app.fileSystem.write2(array);
                    listEntries();
                    break;
                }
                case 32: {
                    if (fileData != null && fileData.length > 0) {
                        this.app.fileSystem.writeRange(fileData, 0, fileData.length);
                    }
                    fileData = null;
                    listEntries();
                    break;
                }
                case 33: {
                    final int size = Browser2.pending.size();
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    for (int k = 0; k < size; ++k) {
                        final char[] charArray = ((String) Browser2.pending.elementAt(k)).toCharArray();
                        final byte[] b = new byte[charArray.length * 3];
                        byteArrayOutputStream.write(b, 0, AppUtil.encodeUtf8(charArray, 0, charArray.length, b, 0, false));
                        byteArrayOutputStream.write(10);
                    }
                    this.app.fileSystem.writeRange(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
                    try {
                        byteArrayOutputStream.close();
                    }
                    catch (final IOException ex4) {}
                    listEntries();
                    break;
                }
                case 34: {
                    this.app.fileSystem.setPath("/" + Browser2.currentPath + selectedName);
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.app.fileSystem.readAll());
                    String utf8 = "";
                    try {
                        utf8 = readUtf8(byteArrayInputStream, 0, byteArrayInputStream.available());
                    }
                    catch (final Exception ex5) {
                        Browser2.mainCanvas.showMessage(AppUtil.getString(ColorPickerListener.textBase + 237));
                        break;
                    }
                    catch (final OutOfMemoryError outOfMemoryError2) {
                        System.gc();
                        Browser2.mainCanvas.showMessage(AppUtil.getString(69));
                        break;
                    }
                    final StringBuffer sb = new StringBuffer();
                    Browser2.pending = new Vector();
                    for (int l = 0; l < utf8.length(); ++l) {
                        if (utf8.charAt(l) != '\n') {
                            sb.append(utf8.charAt(l));
                        }
                        else {
                            Browser2.pending.addElement(sb.toString());
                            sb.delete(0, sb.length());
                        }
                    }
                    if (sb.length() > 0) {
                        Browser2.pending.addElement(sb.toString());
                    }
                    Browser2.dirty = true;
                    try {
                        byteArrayInputStream.close();
                    }
                    catch (final IOException ex6) {}
                    Browser2.show(Browser2.mainCanvas.currentDisplay);
                    if (Browser2.mainCanvas.currentPage2 != null) {
                        Browser2.mainCanvas.currentPage2.refresh();
                        break;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (final Exception ex7) {
        }
        catch (final Error error) {
        }
        finally {
            Browser2.mainCanvas.hideWait(true);
            pendingTask = 0;
            this.worker = null;
        }
    }

    // Detects the image format from the data's signature bytes.
    private static String imageExtension(byte[] data) {
        if (data[1] != 80 || data[2] != 78 || data[3] != 71) {
            return (data[0] == -1 && data[1] == -40) ? ".jpg" : "";
        }
        return ".png";
    }

    public final void reload() {
        while (this.worker != null) {
            Thread.yield();
        }
        if (!this.isAtRoot()) {
            this.startTask(20);
        }
        else {
            Browser2.currentPath = "";
            this.startTask(21);
        }
    }

    // ===== Drive/directory loading =====

    private void loadDrives() {
        synchronized (this) {
            this.entries = this.app.fileSystem.listRoots();
            if (this.entries == null) {
                return;
            }
            pendingTask = 0;
            Browser2.mainCanvas.showMessage(StringTable.getString(83));
            this.worker = null;
        }
    }

    // ===== Navigation =====

    private void openDrive(final String drive) {
        if (this.worker != null) {
            return;
        }
        Browser2.currentPath = drive;
        Browser2.items.removeAllElements();
        Browser2.items.addElement(Browser2.currentPath);
        this.startTask(20);
    }

    private void goUp() {
        if (this.worker != null) {
            return;
        }
        Browser2.items.removeElementAt(Browser2.items.size() - 1);
        if (!this.isAtRoot()) {
            Browser2.currentPath = Browser2.items.lastElement().toString();
            this.startTask(20);
        }
        else {
            Browser2.currentPath = "";
            this.startTask(21);
        }
    }

    private void enterFolder() {
        if (this.worker != null) {
            return;
        }
        Browser2.items.addElement(Browser2.currentPath);
        this.startTask(20);
    }

    // ===== Entry opening logic =====

    public final void openEntry(final String entryName) {
        if (this.isAtRoot()) {
            this.openDrive(entryName);
            return;
        }
        if (entryName.equals("..")) {
            this.goUp();
            return;
        }
        if (!isValidFileName(entryName)) {
            Browser2.currentPath += entryName;
            this.enterFolder();
            return;
        }

        this.selectedName = entryName;
        final String lower = entryName.toLowerCase();

        // Files handled by the current mode go to editSelected; everything else is opened
        if ((this.browseMode != 4 || !lower.endsWith(".htm"))
            && (this.browseMode != 6 || !lower.endsWith(".oms"))
            && (this.browseMode != 5 || !lower.endsWith(".oms"))
            && (this.browseMode != 7 || !lower.endsWith(".key"))
            && (this.browseMode != 8 || !lower.endsWith(".key"))
            && (this.browseMode != 10 || !lower.endsWith(".col"))
            && (this.browseMode != 13 || !lower.endsWith(".spt"))
            && (this.browseMode != '\u000e' || !lower.endsWith(".spt"))
            && this.browseMode != 9) {
            this.openFile();
            return;
        }

        this.editSelected();
        if (this.textBox != null) {
            int dot = this.selectedName.lastIndexOf(46);
            if (dot == -1) {
                dot = this.selectedName.length();
            }
            this.textBox.setString(this.selectedName.substring(0, dot));
        }
    }

    public final void listEntries() {
        synchronized (this) {
            this.app.fileSystem.setPath("/" + Browser2.currentPath);
            final String[] rawList = this.app.fileSystem.list();
            this.entries = new String[1];
            this.entries[0] = "..";
            if (rawList != null && rawList.length > 0) {
                int j = 0;
                String[] tempFiles = new String[rawList.length];
                this.entries = new String[rawList.length + 1];
                this.entries[0] = "..";
                int k = 1;
                // Directories go straight into the listing; files are collected separately
                for (int i = 0; i < rawList.length; ++i) {
                    if (!isValidFileName(rawList[i])) {
                        this.entries[k++] = rawList[i];
                    } else {
                        tempFiles[j++] = rawList[i];
                    }
                }
                // Files are filtered by the current browse mode
                for (int i = 0; i < j; ++i) {
                    final String lower = tempFiles[i].toLowerCase();
                    final String entry = tempFiles[i];
                    switch (this.browseMode) {
                        case 1:
                        case 2:
                        case 9:
                        case 12: {
                            break;
                        }
                        case 3:
                        case 4: {
                            if (!lower.endsWith(".png") && !lower.endsWith(".htm")) {
                                continue;
                            }
                            break;
                        }
                        case 5:
                        case 6: {
                            if (!lower.endsWith(".oms")) {
                                continue;
                            }
                            break;
                        }
                        case 7:
                        case 8: {
                            if (!lower.endsWith(".key")) {
                                continue;
                            }
                            break;
                        }
                        case 10:
                        case 11: {
                            if (!lower.endsWith(".col")) {
                                continue;
                            }
                            break;
                        }
                        case 13:
                        case 14: {
                            if (!lower.endsWith(".spt")) {
                                continue;
                            }
                            break;
                        }
                        default: {
                            continue;
                        }
                    }
                    this.entries[k++] = entry;
                }
                // Trim to the actual number of entries
                final String[] tempArr = new String[k];
                System.arraycopy(this.entries, 0, tempArr, 0, k);
                this.entries = tempArr;
            }
            Browser2.mainCanvas.showMessage(StringTable.getString(83));
        }
    }

    public final byte[] iconFor(final String name) {
        final String lowered = name.toLowerCase();
        if (lowered.endsWith(".oms")) {
            return this.omsIcon;
        }
        if (lowered.endsWith(".key")) {
            return this.keyIcon;
        }
        if (lowered.endsWith(".txt")) {
            return this.textIcon;
        }
        if (lowered.endsWith(".gz")) {
            return this.archiveIcon;
        }
        if (isImageName(lowered)) {
            return this.imageIcon;
        }
        if (lowered.endsWith(".col")) {
            return this.colorIcon;
        }
        if (lowered.endsWith("..")) {
            return this.upIcon;
        }
        if (this.isAtRoot()) {
            return this.driveIcon;
        }
        if (lowered.endsWith("/")) {
            return this.folderIcon;
        }
        if (isAudioName(lowered)) {
            return this.soundIcon;
        }
        return this.defaultIcon;
    }

    // ===== Dialogs =====

    private void showConfirm(final String message, final String title, final String type) {
        final Alert alert = new Alert(title, type + " " + message, null, AlertType.CONFIRMATION);
        alert.setTimeout(-2);
        alert.addCommand(this.yesCommand);
        alert.addCommand(this.noCommand);
        alert.setCommandListener(this);
        Browser2.show(alert);
    }

    private void showNameBox() {
        this.textBox = new TextBox(AppUtil.getString(ColorPickerListener.textBase + ((this.pendingAction == 7) ? 112 : 294)), "", 512, 0);
        this.textBox.addCommand(this.okCommand);
        this.textBox.addCommand(this.cancelCommand);
        this.textBox.setCommandListener(this);
        Browser2.show(this.textBox);
    }

    private void showTextBox(final String title) {
        String initial = "";
        if (this.browseMode == 5) {
            initial = title;
        }
        if (initial.equals("") && Browser2.mainCanvas.currentPage != null) {
            initial = ((Browser2.mainCanvas.currentPage.getTitle() != null) ? Browser2.mainCanvas.currentPage.getTitle() : ("" + ((title != null) ? title : "")));
        }
        if (!Browser2.rawFileNames) {
            initial = FileUtils.sanitizeName(initial);
        }
        if (this.browseMode == 11) {
            initial = FileUtils.stripExtension(initial);
        }
        this.textBox = new TextBox(AppUtil.getString(ColorPickerListener.textBase + 67), initial, 512, 0);
        this.textBox.addCommand(this.okCommand);
        this.textBox.addCommand(this.cancelCommand);
        this.textBox.setCommandListener(this);
        Browser2.show(this.textBox);
    }

    private void showRenameBox(final String currentName) {
        this.textBox = new TextBox(AppUtil.getString(ColorPickerListener.textBase + 113), currentName, 512, 0);
        this.textBox.addCommand(this.okCommand);
        this.textBox.addCommand(this.cancelCommand);
        this.textBox.setCommandListener(this);
        Browser2.show(this.textBox);
    }

    // ===== File reading =====

    private static String readAscii(final InputStream in, final int offset, final int maxBytes) throws Exception, OutOfMemoryError {
        final StringBuffer sb = new StringBuffer();
        if (offset > 0 && in.skip(offset) != offset) {
            return "";
        }
        final byte[] buf = new byte[maxBytes];
        final int read = in.read(buf, 0, maxBytes);
        for (int i = 0; i < read; ++i) {
            sb.append((char)buf[i]);
        }
        return sb.toString();
    }

    private static String readUtf8(final InputStream in, final int offset, final int maxBytes) throws Exception, OutOfMemoryError {
        final StringBuffer sb = new StringBuffer();
        if (offset > 0 && in.skip(offset) != offset) {
            return "";
        }
        int count = 0;
        int b;
        while ((b = in.read()) > 0 && count++ < maxBytes) {
            if (b == 10 || b == 13) {
                sb.append('\n');
                continue;
            }
            // The high nibble of the lead byte gives the sequence length
            switch ((b & 0xFF) >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: {
                    sb.append((char)(b & 0xFF));
                    continue;
                }
                case 12:
                case 13: {
                    final int b2 = in.read();
                    if ((b2 & 0xC0) != 0x80) {
                        return sb.toString();
                    }
                    sb.append((char)((b & 0x1F) << 6 | (b2 & 0x3F)));
                    continue;
                }
                case 14: {
                    final int b2 = in.read();
                    final int b3 = in.read();
                    if ((b2 & 0xC0) != 0x80 || (b3 & 0xC0) != 0x80) {
                        return sb.toString();
                    }
                    sb.append((char)((b & 0xF) << 12 | (b2 & 0x3F) << 6 | (b3 & 0x3F)));
                    continue;
                }
                default: {
                    return sb.toString();
                }
            }
        }
        return sb.toString();
    }

    private static String readCp1251(final InputStream in, final int offset, final int maxBytes) throws Exception, OutOfMemoryError {
        final StringBuffer sb = new StringBuffer();
        if (offset > 0 && in.skip(offset) != offset) {
            return "";
        }
        int count = 0;
        int b;
        while ((b = in.read()) > 0 && count++ < maxBytes) {
            final byte cp = (byte)b;
            char c = '\0';
            final int ascii = cp & 0xFF;
            if (ascii >= 0 && ascii < 192) {
                c = (char)ascii;
            }
            switch (cp) {
                case -95: {
                    c = '\u040e';
                    break;
                }
                case -94: {
                    c = '\u045e';
                    break;
                }
                case -91: {
                    c = '\u0490';
                    break;
                }
                case -88: {
                    c = '\u0401';
                    break;
                }
                case -86: {
                    c = '\u0404';
                    break;
                }
                case -81: {
                    c = '\u0407';
                    break;
                }
                case -78: {
                    c = '\u0406';
                    break;
                }
                case -77: {
                    c = '\u0456';
                    break;
                }
                case -76: {
                    c = '\u0491';
                    break;
                }
                case -72: {
                    c = '\u0451';
                    break;
                }
                case -70: {
                    c = '\u0454';
                    break;
                }
                case -65: {
                    c = '\u0457';
                    break;
                }
                default: {
                    if (ascii < 0 || ascii >= 192) {
                        c = (char)(0x400 | (ascii & 0x7F) - '0');
                        break;
                    }
                    break;
                }
            }
            if (c > '\u0019') {
                sb.append(c);
            }
            else if (c == '\n' || c == '\r') {
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    private static byte[] encodeCp1251(final char[] chars) throws Exception {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buf);
        for (int len = chars.length, i = 0; i < len; ++i) {
            byte b;
            final char c = chars[i];
            if (c > '\0' && c < '\u00c0') {
                b = (byte)c;
            }
            else {
                switch (c) {
                    case '\u0401': {
                        b = -88;
                        break;
                    }
                    case '\u0404': {
                        b = -86;
                        break;
                    }
                    case '\u0406': {
                        b = -78;
                        break;
                    }
                    case '\u0407': {
                        b = -81;
                        break;
                    }
                    case '\u0451': {
                        b = -72;
                        break;
                    }
                    case '\u0454': {
                        b = -70;
                        break;
                    }
                    case '\u0456': {
                        b = -77;
                        break;
                    }
                    case '\u0457': {
                        b = -65;
                        break;
                    }
                    case '\u0490': {
                        b = -91;
                        break;
                    }
                    case '\u0491': {
                        b = -76;
                        break;
                    }
                    case '\u040e': {
                        b = -95;
                        break;
                    }
                    case '\u045e': {
                        b = -94;
                        break;
                    }
                    default: {
                        b = (byte)((byte)c + 176);
                        break;
                    }
                }
            }
            out.write(b);
        }
        return buf.toByteArray();
    }

    // ===== Command handling =====

    public final void commandAction(final Command cmd, final Displayable disp) {
        if (MultiME.previewCommandAction(this, cmd, disp)) {
            return;
        }
        if (cmd == this.okCommand) {
            String input = "";
            if (this.textBox != null) {
                input = this.textBox.getString();
                if (input.length() > 32) {
                    input = input.substring(0, 32);
                }
                if (input.equals("") || input.equals(Browser2.pathSeparator) || input.equals("..")) {
                    return;
                }
                if ((this.pendingAction == 7 || this.isFolderName) && !FileUtils.endsWith(input, '/')) {
                    input += "/";
                }
            }
            switch (this.pendingAction) {
                case 7: { // Create folder
                    this.pendingAction = 0;
                    this.newEntryName = input;
                    this.app.fileSystem.setPath("/" + Browser2.currentPath + this.newEntryName);
                    if (!this.app.fileSystem.exists2()) {
                        this.startTask(7);
                    } else {
                        Browser2.currentPath += this.newEntryName;
                        this.enterFolder();
                    }
                    return;
                }
                case 8: { // Rename
                    if (Browser2.fsType == 1) {
                        this.newName = "/" + Browser2.currentPath + input;
                        this.app.fileSystem.setPath(this.newName);
                    } else {
                        this.newName = input;
                        this.app.fileSystem.setPath("/" + Browser2.currentPath + this.newName);
                    }
                    this.targetPath = "/" + Browser2.currentPath + this.selectedName;
                    if (this.app.fileSystem.exists2()) {
                        this.tempPath = "";
                        this.showConfirm(this.newName, AppUtil.getString(ColorPickerListener.textBase + 150), AppUtil.getString(ColorPickerListener.textBase + 149));
                    } else {
                        this.commandAction(this.yesCommand, Browser2.mainCanvas);
                    }
                    return;
                }
                case 10: { // Create file
                    this.pendingAction = 0;
                    this.newEntryName = input;
                    this.app.fileSystem.setPath("/" + Browser2.currentPath + this.newEntryName);
                    if (!this.app.fileSystem.exists2()) {
                        this.startTask(10);
                    }
                    return;
                }
                case 22: { // Save OMS
                    this.newName = FileUtils.sanitizeName(input) + ".oms";
                    this.targetPath = "/" + Browser2.currentPath + this.newName;
                    this.app.fileSystem.setPath(this.targetPath);
                    if (this.app.fileSystem.exists2()) {
                        this.tempPath = this.app.fileSystem.getPath();
                        this.showConfirm(this.newName, AppUtil.getString(ColorPickerListener.textBase + 150), AppUtil.getString(ColorPickerListener.textBase + 149));
                    } else {
                        this.commandAction(this.yesCommand, Browser2.mainCanvas);
                    }
                    return;
                }
                case 24: { // Save KEY
                    if (this.app.loader == null || this.app.loader.keyBox == null) {
                        return;
                    }
                    this.newName = FileUtils.sanitizeName(input) + ".key";
                    this.targetPath = "/" + Browser2.currentPath + this.newName;
                    this.app.fileSystem.setPath(this.targetPath);
                    this.fileText = this.app.loader.keyBox.getString();
                    if (this.app.fileSystem.exists2()) {
                        this.tempPath = this.app.fileSystem.getPath();
                        this.showConfirm(this.newName, AppUtil.getString(ColorPickerListener.textBase + 150), AppUtil.getString(ColorPickerListener.textBase + 149));
                    } else {
                        this.commandAction(this.yesCommand, Browser2.mainCanvas);
                    }
                    return;
                }
                case 26: { // Save text
                    if (this.fileData == null || this.fileSize == -1) {
                        return;
                    }
                    this.newName = input;
                    if (!Browser2.rawFileNames) {
                        this.newName = FileUtils.sanitizeName(input);
                    }
                    if (this.newName.indexOf(46) == -1) {
                        this.newName += ".txt";
                    }
                    this.targetPath = "/" + Browser2.currentPath + this.newName;
                    this.app.fileSystem.setPath(this.targetPath);
                    if (this.app.fileSystem.exists2()) {
                        this.tempPath = this.app.fileSystem.getPath();
                        this.showConfirm(this.newName, AppUtil.getString(ColorPickerListener.textBase + 150), AppUtil.getString(ColorPickerListener.textBase + 149));
                    } else {
                        this.commandAction(this.yesCommand, Browser2.mainCanvas);
                    }
                    return;
                }
                case 31: { // Save COL
                    this.newName = FileUtils.sanitizeName(input) + ".col";
                    this.targetPath = "/" + Browser2.currentPath + this.newName;
                    this.app.fileSystem.setPath(this.targetPath);
                    if (this.app.fileSystem.exists2()) {
                        this.tempPath = this.app.fileSystem.getPath();
                        this.showConfirm(this.newName, AppUtil.getString(ColorPickerListener.textBase + 150), AppUtil.getString(ColorPickerListener.textBase + 149));
                    } else {
                        this.commandAction(this.yesCommand, Browser2.mainCanvas);
                    }
                    return;
                }
                case 32: { // Save image
                    if (Browser2.mainCanvas.currentPage == null) break;
                    this.fileData = Browser2.mainCanvas.currentPage.imageData(AppUtil.imageIndex);
                    if (this.fileData == null || this.fileData.length <= 0) break;
                    String iconExt = imageExtension(this.fileData);
                    if (iconExt.equals("")) return;
                    this.newName = FileUtils.sanitizeName(input) + iconExt;
                    this.targetPath = "/" + Browser2.currentPath + this.newName;
                    this.app.fileSystem.setPath(this.targetPath);
                    this.pendingAction = 32;
                    if (this.app.fileSystem.exists2()) {
                        this.tempPath = this.app.fileSystem.getPath();
                        this.showConfirm(this.newName, AppUtil.getString(ColorPickerListener.textBase + 150), AppUtil.getString(ColorPickerListener.textBase + 149));
                    } else {
                        this.commandAction(this.yesCommand, Browser2.mainCanvas);
                    }
                    return;
                }
                case 33: { // Save SPT
                    this.newName = FileUtils.sanitizeName(input) + ".spt";
                    this.targetPath = "/" + Browser2.currentPath + this.newName;
                    this.app.fileSystem.setPath(this.targetPath);
                    if (this.app.fileSystem.exists2()) {
                        this.tempPath = this.app.fileSystem.getPath();
                        this.showConfirm(this.newName, AppUtil.getString(ColorPickerListener.textBase + 150), AppUtil.getString(ColorPickerListener.textBase + 149));
                    } else {
                        this.commandAction(this.yesCommand, Browser2.mainCanvas);
                    }
                    return;
                }
            }
            this.pendingAction = 0;
            this.reload();
            return;
        }
        if (cmd == this.cancelCommand || cmd == this.noCommand) {
            this.targetPath = "";
            this.tempPath = "";
            this.pendingAction = 0;
            Browser2.show(Browser2.mainCanvas);
            return;
        }

        if (cmd == this.yesCommand) {
            String target = this.targetPath;

            // Remove the existing file before writing over it
            if (this.tempPath != null && !this.tempPath.equals("")) {
                this.app.fileSystem.setPath(this.tempPath);
                this.pendingRefresh = true;
                this.startTask(6);
                while (this.worker != null) {
                    Thread.yield();
                }
                this.tempPath = "";
            }

            if (!target.equals("")) {
                this.app.fileSystem.setPath(target);
                this.targetPath = "";
            }
            if (this.pendingAction == 6) {
                this.app.fileSystem.setPath("/" + Browser2.currentPath + this.selectedName);
                this.startTask(6);
                this.pendingAction = 0;
                this.reload();
            } else {
                FileBrowser op;
                if (this.pendingAction == 8) {
                    op = this;
                } else if (this.pendingAction == 22) {
                    op = this;
                } else if (this.pendingAction == 24) {
                    op = this;
                } else if (this.pendingAction == 26) {
                    op = this;
                } else if (this.pendingAction == 31) {
                    op = this;
                } else if (this.pendingAction == 32) {
                    op = this;
                } else if (this.pendingAction == 33) {
                    op = this;
                } else {
                    return;
                }
                op.startTask(this.pendingAction);
                this.pendingAction = 0;
            }
        }
    }

    // ===== File opening logic =====

    private void openFile() {
        final String lower = this.selectedName.toLowerCase();
        if (lower.endsWith(".oms")) {
            this.startTask(23);
        } else if (isAudioName(lower)) {
            this.openMediaUrl();
        } else if (isImageName(lower) && this.worker == null) {
            this.startTask(29);
        }
    }

    // ===== Editing logic =====

    public final void editSelected() {
        if (this.browseMode == 1) {
            this.app.downloader.appendNameToPath(Browser2.currentPath);
        } else if (this.browseMode == 15) {
            FileCache.basePath = Browser2.currentPath;
            BaseCanvas.settingsChanged = true;
            Browser2.mainCanvas.showMessage(StringTable.getString(114));
        } else if (this.browseMode == 3) {
            this.app.prepareRenderer();
            this.app.bookmarkTransfer.exportIcons = true;
            this.app.bookmarkTransfer.start(27);
        } else if (this.browseMode == 4) {
            this.app.prepareRenderer();
            this.app.bookmarkTransfer.start(28);
        } else if (this.browseMode == 5) {
            this.pendingAction = 22;
            this.showTextBox(Browser2.mainCanvas.currentPage.source.name);
        } else if (this.browseMode == 6) {
            if (!this.selectedName.toLowerCase().endsWith(".oms")) {
                return;
            }
            this.startTask(23);
        } else if (this.browseMode == 7) {
            this.pendingAction = 24;
            this.showTextBox(null);
        } else if (this.browseMode == 8) {
            if (!this.selectedName.toLowerCase().endsWith(".key")) {
                return;
            }
            this.startTask(25);
        } else if (this.browseMode == 9) {
            this.encodeText(0);
        } else if (this.browseMode == 11) {
            this.pendingAction = 31;
            this.showTextBox(null);
        } else if (this.browseMode == 10) {
            if (!this.selectedName.toLowerCase().endsWith(".col")) {
                return;
            }
            this.startTask(30);
        } else if (this.browseMode == 12) {
            this.pendingAction = 32;
            this.showTextBox(String.valueOf(AppUtil.imageIndex + 1));
        } else if (this.browseMode == 13) {
            this.pendingAction = 33;
            this.showTextBox(null);
        } else if (this.browseMode == 14) {
            if (!this.selectedName.toLowerCase().endsWith(".spt")) {
                return;
            }
            this.startTask(34);
        }
    }

    public final void editSelectedAlternate() {
        if (this.browseMode == 9) {
            this.encodeText(1);
            return;
        }
        this.app.prepareRenderer();
        this.app.bookmarkTransfer.exportIcons = false;
        this.app.bookmarkTransfer.start(27);
    }

    // ===== File operations =====

    public final void startNewFolder() {
        this.pendingAction = 7;
        this.showNameBox();
    }

    public final void startNewFile() {
        this.pendingAction = 10;
        this.showNameBox();
    }

    public final void startRename() {
        this.pendingAction = 8;
        this.isFolderName = FileUtils.endsWith(this.selectedName, '/');
        this.showRenameBox(this.selectedName);
    }

    public final void confirmDelete() {
        this.pendingAction = 6;
        this.showConfirm(this.selectedName, AppUtil.getString(ColorPickerListener.textBase + 33), AppUtil.getString(ColorPickerListener.textBase + 122));
    }

    public final void startCopy() {
        this.pendingAction = 4;
        Browser2.mainCanvas.showMessage(AppUtil.getString(ColorPickerListener.textBase + 129));
        this.sourcePath = "/" + Browser2.currentPath + this.selectedName;
    }

    public final void startMove() {
        if (FileUtils.endsWith(this.selectedName, '/')) {
            return;
        }
        this.pendingAction = 5;
        Browser2.mainCanvas.showMessage(AppUtil.getString(ColorPickerListener.textBase + 129));
        this.sourcePath = "/" + Browser2.currentPath + this.selectedName;
    }

    public final void executePending() {
        if (this.pendingAction == 5) {
            this.startTask(5);
        } else if (this.pendingAction == 4) {
            this.startTask(4);
        }
        this.pendingAction = 0;
        this.reload();
    }

    public static void setEncoding(final int type) {
        CacheManager.utf8 = (type == 0);
        CacheManager.cp1251 = (type == 1);
        Browser2.showExitDialog(true);
    }

    // ===== Misc =====

    public final void openAsPage() {
        Browser2.referer = (this.selectedName.toLowerCase().endsWith(".oms") ? this.selectedName : ("[" + this.selectedName + "]"));
        Browser2.statusText = Browser2.fileUrlPrefix + "/" + Browser2.currentPath + this.selectedName;
        AppUtil.localFile = true;
        Browser2.mainCanvas.showMessage(StringTable.getString(14));
    }

    public final void viewImage() {
        if (this.worker == null) {
            this.startTask(29);
        }
    }

    public final void refreshListing() {
        this.app.fileSystem.setListHidden(true);
        this.startTask(20);
        this.pendingAction = 0;
    }

    private void encodeText(final int enc) {
        if (Browser2.mainCanvas.currentPage == null || Browser2.mainCanvas.currentDisplay == null) {
            return;
        }
        if (Browser2.mainCanvas.currentDisplay.size() < 0) {
            return;
        }
        final char[] charArray = Browser2.mainCanvas.currentDisplay.getText().toCharArray();
        try {
            if (enc == 0) {
                CacheManager.utf8 = false;
                this.fileData = new byte[charArray.length * 3];
                this.fileSize = AppUtil.encodeUtf8(charArray, 0, charArray.length, this.fileData, 0, false);
            } else if (enc == 1) {
                this.fileData = encodeCp1251(charArray);
                this.fileSize = this.fileData.length;
            }
            this.pendingAction = 26;
            this.showTextBox(null);
        }
        catch (final Throwable t) {
            Browser2.mainCanvas.currentPage = null;
            Browser2.mainCanvas.currentDisplay = null;
        }
    }

    public static boolean isAtRoot() {
        return Browser2.items == null || Browser2.items.isEmpty();
    }

    public final void openMediaUrl() {
        new MediaDisplay(this.app,
                AppUtil.mediaFlags,
                "file:///" + Browser2.currentPath + this.selectedName);
    }

    /** The audio file endings that isAudioName accepts, one per type MediaDisplay plays. */
    public static final String MID_EXTENSION = ".mid", MIDI_EXTENSION = ".midi", KAR_EXTENSION = ".kar",
            AMR_EXTENSION = ".amr", WAV_EXTENSION = ".wav", WAVE_EXTENSION = ".wave", MP3_EXTENSION = ".mp3",
            MMF_EXTENSION = ".mmf", IMY_EXTENSION = ".imy", BAS_EXTENSION = ".bas", M4A_EXTENSION = ".m4a",
            AAC_EXTENSION = ".aac";

    public static boolean isAudioName(final String s) {
        return s.endsWith(".mid") || s.endsWith(".midi") || s.endsWith(".kar")
                || s.endsWith(".amr") || s.endsWith(".wav") || s.endsWith(".wave")
                || s.endsWith(".mp3") || s.endsWith(".mmf") || s.endsWith(".imy")
                || s.endsWith(".bas") || s.endsWith(".m4a") || s.endsWith(".aac");
    }

    private static boolean isImageName(final String s) {
        return s.endsWith(".jpg") || s.endsWith(".jpeg") || s.endsWith(".png")
                || s.endsWith(".gif") || s.endsWith(".bmp");
    }
    static {
        MultiME.classLoaded("dc");
    }
    public static void staticClinitSuperClone() { MultiME.classLoaded("dc"); }
    public static void staticSuperCleaningRoutine() { }
}
