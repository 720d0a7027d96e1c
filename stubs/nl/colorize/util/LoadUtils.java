// Stand-in for the unserved nl.colorize.util utility library: only the members this project calls.
package nl.colorize.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public final class LoadUtils {

    private LoadUtils() {
    }
    
    /**
     * Sends {@code params} form-encoded to {@code url} and returns the
     * response stream.
     */
    public static InputStream openURLStream(String url, URLParams params, Charset charset)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(params.method.name());
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded; charset=" + charset.name());
        try(OutputStream body = connection.getOutputStream()) {
            body.write(params.encode(charset).getBytes(charset));
        }
        return connection.getInputStream();
    }
}
