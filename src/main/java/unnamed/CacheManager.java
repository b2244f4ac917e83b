package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One page document of the browser: its address, title, charset, the raw page bytes in the tag
 * format that Browser2.parseRecords reads, what it holds (texts, links, form fields, images) and
 * its load state. The statics are the shared editing, link and cache state of all pages, and the
 * address helpers.
 */
public final class CacheManager {
    /**
     * A usage cap: with it set, each action that is not an address counts, see dispatchCommand.
     * Nothing here lifts it.
     */
    public static boolean restricted = true;
    public static int requestCount;
    public static boolean locked;
    public static boolean busyReading;
    public static boolean busyWriting;
    public static boolean editMode;
    public static boolean linkActive;
    public static int linkIndex = -1;
    public static boolean restoringAny;
    public static String inputText = "";
    public static Vector inputHistory;
    public static char[] pendingText;
    /** The action string of the "select entry" menu item; no page names one here. */
    public static String selectCommand;
    public static Object sharedData;
    /** The text read from a file, its length and the encoding to read it in. */
    public static char[] text;
    public static int fileLength;
    public static int offset;
    public static boolean utf8 = true;
    public static boolean cp1251;
    public static int textSize;
    public static String currentFolder = "";
    public static Vector cachedList;
    public static String placeholderUrl = "";

    public final BaseCanvas canvas;
    public AppUtil view;
    public AppUtil codec;
    public String url;
    public String title = "";
    public String referer;
    public String charset;
    public String mimeType;
    public String baseUrl;
    public Object[] attributes;
    public Object[] requestInfo;
    public boolean cacheable = true;
    public boolean closable = true;
    public boolean resetAction;
    public boolean deleteAction;
    public boolean saveAction;
    public boolean loadAction;
    public boolean playAction;
    public boolean smsAction;
    public boolean waiting;
    public boolean restoring;
    public boolean fromCache;
    public boolean ready;
    public boolean hasError;
    public boolean loaded;
    public boolean noHistory;
    public boolean pinned;
    public boolean localFile;
    public boolean force;
    /** The parsed page, kept as the text the file cache stores; rawData holds its bytes. */
    public FileUtils content;
    public FileUtils rawData;
    public int depth;
    public int historyIndex = -1;
    public int savedScrollX;
    public int savedScrollY;
    public int scrollX;
    public int scrollY;
    public int state;
    public long startTime;
    public FormItem[] formItems = new FormItem[0];
    public FormItem[] imageRefs = new FormItem[0];
    public Image icon;
    public SoftKey mainKey = BaseCanvas.defaultSoftAction;
    public SoftKey altKey = BaseCanvas.aboutScreen;
    public int[] pageIds;
    public Object pendingData;
    public Source source = new Source();
    /** flag: only the address is taken from the form; editing: a field of it is being edited. */
    public boolean flag;
    public boolean editing;
    /**
     * The lines of the page after its title, from Browser2.parseRecords: name/text pairs, the
     * name "" for text, "0/" + address for a link, else a form field or a select's option (see
     * setContent); items holds each line's form field or null.
     */
    public Vector records = new Vector();
    public Vector items = new Vector();
    private int totalSize;

    /** Where the page bytes come from and where the page cache keeps them. */
    public final class Source {
        public String name = "";

        public void setData(byte[] data) {
            rawData = new FileUtils();
            rawData.open();
            try {
                rawData.writeBytes(data);
            } catch (java.io.IOException e) {
            }
            totalSize = data.length;
        }

        public int cacheIndex() {
            return historyIndex;
        }

        public String cachePath() {
            return "/" + FileCache.basePath + name;
        }
    }

    public CacheManager(BaseCanvas canvas, AppUtil view, String url, String charset, String referer) {
        this.canvas = canvas;
        this.view = view;
        this.codec = view;
        this.url = url == null ? "" : url;
        this.charset = charset;
        this.referer = referer;
        this.baseUrl = this.url;
        this.attributes = new Object[] {this.url, "", null, referer};
        this.startTime = System.currentTimeMillis();
    }

    public String getUrl() {
        return url;
    }

    /** With real set, an internal address gives the real one it stands for. */
    public String getUrl(boolean real) {
        return real ? Proxy.toRealUrl(url) : url;
    }

    /** The real address of the page and its form data, for the address labels. */
    public String[] createUrl(Object formData) {
        return new String[] {getUrl(true), getFormData()};
    }

    public String getReferer() {
        return referer;
    }

    public String getTitle() {
        return title;
    }

    /** The title bar text: the title, or the address while there is none. */
    public String getLabel() {
        return title.length() > 0 ? title : url;
    }

    public String getSubtitle() {
        return url;
    }

    /** The kind of page: its MIME type. */
    public String getKind() {
        return mimeType == null ? "" : mimeType;
    }

    public String getFormData() {
        return requestInfo == null || requestInfo[3] == null ? "" : (String) requestInfo[3];
    }

    public int getTotalSize() {
        return totalSize;
    }

    public int getLoadedSize() {
        return rawData == null ? 0 : rawData.getSize();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * A page kept in the page cache is read again: the reader runs over the same bytes that the
     * source was given, which are parsed as a page that came from the server.
     */
    public void load(ResourceReader reader) throws Exception {
        setContent(rawData.getBytes());
    }

    /**
     * Takes the page from its bytes in the tag format. parseRecords gives all its texts in order
     * (the first is the title) and, apart, the texts that follow a name; each text is matched in
     * order with the next named one. A name is "0/" + the address of a link, or a form field:
     * its kind (FormItem.kind), '*' for checked (a multiple select) or '/', its name, a space and
     * the address the form goes to; after a select come its options, "o", '*' for selected or
     * '/', and the value, each with its label as text.
     */
    public void setContent(byte[] data) {
        Vector texts = Browser2.parseRecords(0, data, true, Integer.MAX_VALUE);
        Vector named = Browser2.parseRecords(0, data, false, Integer.MAX_VALUE);
        Vector lines = new Vector();
        Vector fields = new Vector();
        Vector lineItems = new Vector();
        for (int i = 1, n = 0; texts != null && named != null && i < texts.size(); i++) {
            String text = ((String) texts.elementAt(i)).trim();
            String[] r = new String[] {"", text};
            if (n < named.size() && ((String[]) named.elementAt(n))[1].equals(text)) {
                r = (String[]) named.elementAt(n++);
            }
            FormItem item = null;
            int space = r[0].lastIndexOf(' ');
            if (r[0].length() > 2 && !r[0].startsWith("0/") && space > 1) {
                char kind = r[0].charAt(0);
                boolean flag = r[0].charAt(1) == '*';
                String key = r[0].substring(2, space);
                String action = r[0].substring(space + 1);
                int width = view == null ? 100 : view.width - 2 * view.marginX;
                if (kind == 's') {
                    int count = 0;
                    while (n + count < named.size() && ((String[]) named.elementAt(n + count))[0].startsWith("o")) {
                        count++;
                    }
                    item = new FormItem(kind, key, "", action, 0, width, flag, count);
                    for (; count > 0; count--, i++) {
                        String[] o = (String[]) named.elementAt(n++);
                        item.addOption(o[1], o[0].substring(2), o[0].charAt(1) == '*');
                    }
                } else if (kind == 'c' || kind == 'r') {
                    item = new FormItem(kind, key, text, action, flag, 0, width);
                } else {
                    item = new FormItem(kind, key, text, action, (String) null, 0, width);
                }
                fields.addElement(item);
            }
            lines.addElement(r);
            lineItems.addElement(item);
        }
        title = texts != null && texts.size() > 0 ? ((String) texts.elementAt(0)).trim() : "";
        records = lines;
        items = lineItems;
        formItems = new FormItem[fields.size()];
        fields.copyInto(formItems);
        content = rawData;
        loaded = true;
        ready = true;
        state = 0;
        hasError = texts == null || named == null;
    }

    /** The page is shown again: its view is laid out anew. */
    public void refresh() {
        if (view != null) {
            view.invalidated = true;
        }
    }

    public void release() {
        records = new Vector();
        content = null;
        pendingData = null;
    }

    /** The record index of the item in line n, or -1. */
    public int getItemIndex(int n) {
        return n >= 0 && n < records.size() ? n : -1;
    }

    /** The address of the link in line n ("0/" + address), or null. */
    public String getLinkUrl(int n) {
        String name = n >= 0 && n < records.size() ? ((String[]) records.elementAt(n))[0] : "";
        return name.startsWith("0/") ? name : null;
    }

    /** The form field in line n, or null. */
    public FormItem getItem(int n) {
        return n >= 0 && n < items.size() ? (FormItem) items.elementAt(n) : null;
    }

    public String getLabelAt(int n) {
        return n >= 0 && n < records.size() ? ((String[]) records.elementAt(n))[1] : "";
    }

    /** The bytes of image n of the page, or null. */
    public byte[] imageData(int n) {
        return null;
    }

    public static boolean isValidUrl(String s) {
        return s != null && (s.startsWith("http://") || s.startsWith("https://") || s.startsWith("op:")
                || s.startsWith("0/") || s.startsWith("search:"));
    }

    /** Addresses that the page history does not keep: internal ones. */
    public static boolean isExcluded(String url) {
        return url != null && Proxy.isInternalUrl(url);
    }

    public static boolean isInternal(String url) {
        return url != null && url.startsWith("op:");
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    public static String normalizeCase(String s) {
        return s == null ? "" : s.toLowerCase();
    }

    public static String buildKey(String url, String referer, String form) {
        return (url == null ? "" : url) + "\n" + normalizeCase(referer) + "\n" + (form == null ? "" : form);
    }

    /** The address a bookmark's link opens: the real one where an internal address carries one. */
    public static String formatUrl(String url) {
        return Proxy.toRealUrl(url);
    }

    /**
     * The fields of a form as a query, with the pressed button last: the fields that go to the
     * same address as the pressed one (all without one), no other button and no box left unchecked.
     */
    public static String encodeForm(FormItem[] items, FormItem pressed) {
        StringBuffer sb = new StringBuffer();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                FormItem f = items[i];
                if (f != null && f != pressed && (pressed == null || pressed.url == null || pressed.url.equals(f.url))
                        && "bue".indexOf(f.kind) < 0 && (f.checked || (f.kind != 'c' && f.kind != 'r'))) {
                    String q = items[i].toQueryString();
                    if (q.length() > 0) {
                        sb.append(sb.length() > 0 ? "&" : "").append(q);
                    }
                }
            }
        }
        if (pressed != null) {
            String q = pressed.toQueryString();
            if (q.length() > 0) {
                sb.append(sb.length() > 0 ? "&" : "").append(q);
            }
        }
        return sb.toString();
    }

    /** Text for the title bar: line breaks and tabs become spaces. */
    public static String cleanText(String s) {
        return s == null ? null : s.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
    }

    /** Writes out what the page cache still holds in memory. */
    public static void flush() {
        BaseCanvas canvas = Browser2.mainCanvas;
        if (canvas != null && canvas.pageLoader != null && canvas.pageLoader.dirty) {
            canvas.pageLoader.flush();
        }
    }
}
