package unnamed;

/**
 * Maps the browser's internal addresses to real ones. Internal pages use the "op:" scheme; a
 * "op:" address that carries a real address after it ("op:http://...") stands for that address.
 */
public final class Proxy {
    public static boolean isInternalUrl(String url) {
        return url.startsWith("op:") && toRealUrl(url).startsWith("op:");
    }

    public static String toRealUrl(String url) {
        if (url.startsWith("op:")) {
            int i = url.indexOf("://");
            if (i > 0 && url.indexOf(':') < i) {
                int start = url.lastIndexOf(':', i - 1);
                String rest = url.substring(start + 1);
                if (!rest.startsWith("op:") && rest.indexOf("://") > 0) {
                    return rest;
                }
            }
        }
        return url;
    }
}
