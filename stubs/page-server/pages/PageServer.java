/*
 * Stand-in for the browser's page server, which can't be had here. The browser asks it for a page
 * by the page's address (GET or POST /?url=ADDRESS; a POST body is the fields of a sent form) and
 * it answers the page in the tag format that Browser2.parseRecords reads, made from the local HTML
 * file the address names: the address's path below the server's folder, index.html for a path
 * ending in '/'. The host of the address is not looked at. The page holds, in order:
 *   the title: a text record 'T', 0, length (2 bytes), UTF-8 text;
 *   each line of text: a text record;
 *   each link: 'L', length, "0/" + its absolute address, then a text record with its text;
 *   each form field: 'W', length, kind + flag + name + ' ' + the form's absolute address, then a
 *     text record with its value; kind is x text, p password, a text area, h hidden, c check box,
 *     r radio button, s select, b submit, e reset, u button; flag is '*' for a checked box or
 *     button and a multiple select, else '/'. A select's options follow it: 'W', length, "o" +
 *     flag + the option's value ('*' when selected), then a text record with its label.
 * The fields a request sends are listed after the page, one "name=value" text record each. An
 * address whose file is missing gets 404.
 * Run: java -cp target/classes pages.PageServer PORT FOLDER
 */
package pages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PageServer {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, folder);
            } catch (RuntimeException e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String address = query == null ? null : param(query, "url");
        byte[] body = exchange.getRequestBody().readAllBytes();
        File file = address == null ? null : fileOf(folder, address);
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        Page page = new Page(address);
        page.read(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        String sent = new String(body, StandardCharsets.ISO_8859_1);
        int q = address.indexOf('?');
        if (q >= 0) {
            sent = address.substring(q + 1) + (sent.isEmpty() ? "" : "&" + sent);
        }
        for (String pair : sent.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                page.text(decode(eq < 0 ? pair : pair.substring(0, eq)) + "=" + (eq < 0 ? "" : decode(pair.substring(eq + 1))));
            }
        }
        byte[] out = page.bytes();
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
    }

    /** The file below folder that the address's path names, or null when it would leave folder. */
    static File fileOf(File folder, String address) {
        try {
            String path = new URI(address.replace(" ", "%20")).getPath();
            if (path == null || path.isEmpty() || path.endsWith("/")) {
                path = (path == null ? "" : path) + "index.html";
            }
            File file = new File(folder, path).getCanonicalFile();
            return file.getPath().startsWith(folder.getCanonicalPath() + File.separator) ? file : null;
        } catch (Exception e) {
            return null;
        }
    }

    static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return decode(pair.substring(name.length() + 1));
            }
        }
        return null;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** One page: its records, built from the HTML in document order. */
    static class Page {
        final String base;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final StringBuilder line = new StringBuilder();
        String title = "";
        String action;
        String link;
        StringBuilder linkText;
        String select;
        ByteArrayOutputStream options;
        String option;
        boolean optionSelected;
        StringBuilder optionText;
        String textArea;
        StringBuilder textAreaText;

        Page(String base) {
            this.base = base;
        }

        byte[] bytes() {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            record(page, 'T', title);
            page.writeBytes(out.toByteArray());
            return page.toByteArray();
        }

        void read(String html) {
            int pos = 0;
            while (pos < html.length()) {
                int lt = html.indexOf('<', pos);
                characters(html.substring(pos, lt < 0 ? html.length() : lt));
                if (lt < 0) {
                    break;
                }
                if (html.startsWith("<!--", lt)) {
                    int end = html.indexOf("-->", lt);
                    pos = end < 0 ? html.length() : end + 3;
                    continue;
                }
                int gt = html.indexOf('>', lt);
                if (gt < 0) {
                    break;
                }
                String tag = html.substring(lt + 1, gt);
                pos = gt + 1;
                String name = tag.split("[\\s/]", 2)[0].toLowerCase(Locale.ROOT);
                if (tag.startsWith("/")) {
                    end(tag.substring(1).trim().toLowerCase(Locale.ROOT));
                } else if (name.equals("script") || name.equals("style")) {
                    int end = html.toLowerCase(Locale.ROOT).indexOf("</" + name, pos);
                    pos = end < 0 ? html.length() : end;
                } else if (name.equals("title")) {
                    int end = html.toLowerCase(Locale.ROOT).indexOf("</title", pos);
                    title = collapse(entities(html.substring(pos, end < 0 ? html.length() : end))).trim();
                    pos = end < 0 ? html.length() : end;
                } else {
                    start(name, tag);
                }
            }
            flush();
        }

        void characters(String s) {
            String text = collapse(entities(s));
            if (textAreaText != null) {
                textAreaText.append(entities(s));
            } else if (optionText != null) {
                optionText.append(text);
            } else if (linkText != null) {
                linkText.append(text);
            } else if (select == null) {
                line.append(text);
            }
        }

        void start(String name, String tag) {
            if (name.equals("a") && attr(tag, "href") != null) {
                flush();
                link = resolve(attr(tag, "href"));
                linkText = new StringBuilder();
            } else if (name.equals("form")) {
                flush();
                action = resolve(attr(tag, "action") == null ? "" : attr(tag, "action"));
            } else if (name.equals("input")) {
                flush();
                String type = attr(tag, "type") == null ? "text" : attr(tag, "type").toLowerCase(Locale.ROOT);
                char kind = type.equals("password") ? 'p' : type.equals("hidden") ? 'h' : type.equals("checkbox") ? 'c'
                        : type.equals("radio") ? 'r' : type.equals("submit") || type.equals("image") ? 'b'
                        : type.equals("reset") ? 'e' : type.equals("button") ? 'u' : 'x';
                String value = attr(tag, "value");
                if (value == null) {
                    value = kind == 'c' || kind == 'r' ? "on" : "";
                }
                field(kind, attr(tag, "checked") != null, attr(tag, "name"), value);
            } else if (name.equals("textarea")) {
                flush();
                textArea = attr(tag, "name");
                textAreaText = new StringBuilder();
            } else if (name.equals("select")) {
                flush();
                select = tag;
                options = new ByteArrayOutputStream();
            } else if (name.equals("option") && select != null) {
                endOption();
                option = attr(tag, "value");
                optionSelected = attr(tag, "selected") != null;
                optionText = new StringBuilder();
            } else if (name.equals("img") && attr(tag, "alt") != null && linkText == null) {
                line.append(attr(tag, "alt"));
            } else if (isBlock(name)) {
                flush();
            }
        }

        void end(String name) {
            if (name.equals("a") && linkText != null) {
                String text = linkText.toString().trim();
                record(out, 'L', "0/" + link);
                record(out, 'T', text.isEmpty() ? link : text);
                linkText = null;
            } else if (name.equals("textarea") && textAreaText != null) {
                field('a', false, textArea, textAreaText.toString());
                textAreaText = null;
            } else if (name.equals("option")) {
                endOption();
            } else if (name.equals("select") && select != null) {
                endOption();
                String tag = select;
                ByteArrayOutputStream list = options;
                select = null;
                field('s', attr(tag, "multiple") != null, attr(tag, "name"), "");
                out.writeBytes(list.toByteArray());
            } else if (name.equals("form")) {
                flush();
                action = null;
            } else if (isBlock(name)) {
                flush();
            }
        }

        void endOption() {
            if (optionText != null) {
                String label = optionText.toString().trim();
                record(options, 'W', "o" + (optionSelected ? '*' : '/') + (option == null ? label : option));
                record(options, 'T', label);
                optionText = null;
            }
        }

        void field(char kind, boolean flag, String name, String value) {
            String to = action == null ? base : action;
            record(out, 'W', kind + (flag ? "*" : "/") + (name == null ? "" : name) + " " + to);
            record(out, 'T', value);
        }

        /** The line of text so far becomes one or more text records. */
        void flush() {
            String text = line.toString().trim();
            line.setLength(0);
            if (!text.isEmpty()) {
                text(text);
            }
        }

        /** A text record; a long text is cut at spaces into records of at most 500 chars. */
        void text(String text) {
            while (text.length() > 500) {
                int cut = text.lastIndexOf(' ', 500);
                cut = cut <= 0 ? 500 : cut;
                record(out, 'T', text.substring(0, cut));
                text = text.substring(cut).trim();
            }
            record(out, 'T', text);
        }

        String resolve(String href) {
            try {
                return new URI(base.replace(" ", "%20")).resolve(href.trim().replace(" ", "%20")).toString();
            } catch (Exception e) {
                return href;
            }
        }

        static boolean isBlock(String name) {
            return name.matches("p|br|div|h[1-6]|li|ul|ol|dl|dt|dd|tr|table|hr|blockquote|pre|body|center|fieldset");
        }

        /** A tag's attribute, quoted or not, with its entities read; null when it is not there. */
        static String attr(String tag, String name) {
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("(?is)(?:^|\\s)" + name + "(?:\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+)))?(?=\\s|$|/)")
                    .matcher(tag);
            if (!m.find()) {
                return null;
            }
            String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            return v == null ? "" : entities(v);
        }

        static String collapse(String s) {
            return s.replaceAll("[\\s\\u00a0]+", " ");
        }

        static String entities(String s) {
            StringBuilder sb = new StringBuilder();
            int i = 0;
            while (i < s.length()) {
                int amp = s.indexOf('&', i);
                int semi = amp < 0 ? -1 : s.indexOf(';', amp);
                if (amp < 0 || semi < 0 || semi - amp > 8) {
                    sb.append(s, i, s.length());
                    break;
                }
                sb.append(s, i, amp);
                String e = s.substring(amp + 1, semi);
                String c = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\""
                        : e.equals("apos") ? "'" : e.equals("nbsp") ? "\u00a0" : null;
                if (c == null && e.startsWith("#")) {
                    try {
                        c = String.valueOf((char) (e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16)
                                : Integer.parseInt(e.substring(1))));
                    } catch (NumberFormatException x) {
                        c = null;
                    }
                }
                sb.append(c == null ? s.substring(amp, semi + 1) : c);
                i = semi + 1;
            }
            return sb.toString();
        }

        /** A record of the page: a text ('T', one byte, length, text) or a name ('L', 'W': length, text). */
        static void record(ByteArrayOutputStream to, char tag, String text) {
            byte[] b = text.getBytes(StandardCharsets.UTF_8);
            to.write(tag);
            if (tag == 'T') {
                to.write(0);
            }
            to.write(b.length >> 8);
            to.write(b.length);
            to.writeBytes(b);
        }
    }
}
