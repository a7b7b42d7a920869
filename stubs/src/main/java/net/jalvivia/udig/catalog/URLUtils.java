/* Stand-in for the GIS host's catalog API: URL helpers. */
package net.jalvivia.udig.catalog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class URLUtils {
    /** The file a file URL points at (escapes decoded, fragment dropped). */
    public static File urlToFile(URL url) {
        String path = url.getPath();
        try {
            path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // keep the raw path
        }
        return new File(path);
    }

    /** The URL without its fragment. */
    public static URL stripRef(URL url) {
        if (url.getRef() == null)
            return url;
        try {
            return new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A key equal for URLs naming the same thing: absolute path for files, text otherwise. */
    public static String key(URL url) {
        URL u = stripRef(url);
        String k = "file".equals(u.getProtocol()) ? urlToFile(u).getAbsolutePath() : u.toExternalForm();
        return url.getRef() == null ? k : k + "#" + url.getRef();
    }
}
