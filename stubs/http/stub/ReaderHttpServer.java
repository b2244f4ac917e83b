/*
 * Stand-in for the web servers the text reader talks to: it serves the files of a folder over
 * plain HTTP (with byte ranges, so a download can resume) and answers the reader's web search
 * (/cgi-bin/hax/search.cgi/rawsearch?charset=..&string=..) with the lines of the folder's text
 * files that hold the string, each after the link to its file. The reader's fixed search host
 * reaches it when the HTTP proxy setting (http.proxyHost/http.proxyPort) points at it.
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ReaderHttpServer {
    static final String SEARCH = "/cgi-bin/hax/search.cgi/rawsearch";

    /** java stub.ReaderHttpServer PORT FOLDER */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    public static HttpServer start(int port, final File folder) throws IOException {
        // Binds only the loopback address, so unlike the public web servers it stands in for, it
        // can be reached only from this host.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                if (exchange.getRequestURI().getPath().equals(SEARCH)) {
                    search(exchange, folder);
                } else {
                    serve(exchange, new File(folder, exchange.getRequestURI().getPath()));
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only an open range of the form "bytes=N-" is honoured; a range that names an end, such
        // as "bytes=N-M", or a list of ranges still gets a 206 with the whole file and no
        // Content-Range, whereas an HTTP server that follows the range standard sends just the
        // requested bytes.
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Math.min(Long.parseLong(range.substring(6, range.length() - 1)), length);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(range != null ? 206 : 200, length - from);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    private static String param(String query, String name, String charset) throws IOException {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), charset);
            }
        }
        return "";
    }

    private static void search(HttpExchange exchange, File folder) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String charsetName = param(query, "charset", "ISO-8859-1");
        Charset charset = Charset.isSupported(charsetName) ? Charset.forName(charsetName) : Charset.forName("ISO-8859-1");
        String wanted = param(query, "string", charset.name()).toLowerCase();
        StringBuilder answer = new StringBuilder();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName().toLowerCase();
                if (!file.isFile() || !(name.endsWith(".txt") || name.endsWith(".htm") || name.endsWith(".html"))) {
                    continue;
                }
                for (String line : new String(Files.readAllBytes(file.toPath()), charset).split("\r?\n")) {
                    if (!wanted.isEmpty() && line.toLowerCase().contains(wanted)) {
                        answer.append("http://").append(exchange.getRequestHeaders().getFirst("Host")).append('/')
                                .append(file.getName()).append("\r\n").append(line.trim()).append("\r\n\r\n");
                    }
                }
            }
        }
        byte[] body = answer.toString().getBytes(charset);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=" + charset.name());
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
