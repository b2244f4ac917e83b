// Stand-in: the carriers' web-form SMS gateway, which can't be had here. It takes the form a
// profile sends (GET query or POST body), keeps each message it got, and answers a page that
// lists the fields it read. Run: java -cp target/classes gateway.WebFormGateway [port]
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebFormGateway {
    /** The forms received, oldest first: field name to value. */
    public final List<Map<String, String>> messages = new ArrayList<>();
    private final HttpServer server;

    public WebFormGateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String form = ex.getRequestURI().getRawQuery();
        if ("POST".equals(ex.getRequestMethod())) {
            form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        Map<String, String> fields = new LinkedHashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.length() > 0) {
                    fields.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : decode(unescape(pair.substring(eq + 1))));
                }
            }
        }
        int n;
        synchronized (messages) {
            messages.add(fields);
            n = messages.size();
        }
        System.out.println("gateway: " + ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " " + fields);
        StringBuilder page = new StringBuilder("<html><head><title>SMS gateway</title></head><body>");
        page.append("<p>Message ").append(n).append(" accepted</p>");
        for (Map.Entry<String, String> f : fields.entrySet()) {
            page.append("<p>").append(entities(f.getKey())).append(": ").append(entities(f.getValue())).append("</p>");
        }
        byte[] body = page.append("</body></html>").toString().getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "text/html");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** %XX escapes to bytes; '+' is a space, as in any form. */
    private static byte[] unescape(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < b.length; i++) {
            int hi, lo;
            if (b[i] == '%' && i + 2 < b.length && (hi = Character.digit(b[i + 1], 16)) >= 0
                    && (lo = Character.digit(b[i + 2], 16)) >= 0) {
                out.write(hi << 4 | lo);
                i += 2;
            } else {
                out.write(b[i] == '+' ? ' ' : b[i]);
            }
        }
        return out.toByteArray();
    }

    /**
     * The form's bytes as text: UTF-8 where they are valid UTF-8, else windows-1251 (the profiles'
     * "Win encoding").
     */
    private static String decode(byte[] b) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, Charset.forName("windows-1251"));
        }
    }

    private static String entities(String s) {
        StringBuilder out = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '<' || ch == '>' || ch == '&' || ch > 126) out.append("&#").append((int) ch).append(';');
            else out.append(ch);
        }
        return out.toString();
    }

    public static void main(String[] args) throws IOException {
        WebFormGateway gateway = new WebFormGateway(args.length > 0 ? Integer.parseInt(args[0]) : 17180);
        System.out.println("gateway: listening on 127.0.0.1:" + gateway.getPort());
    }
}
