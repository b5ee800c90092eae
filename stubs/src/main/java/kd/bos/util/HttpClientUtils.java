// Stand-in for the host API: HTTP client.
package kd.bos.util;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClientUtils {
    /** Posts the JSON body with the headers and returns the response body (an error status throws). */
    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(30000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        if (header != null) {
            header.forEach(c::setRequestProperty);
        }
        c.getOutputStream().write((json == null ? "" : json).getBytes(StandardCharsets.UTF_8));
        int status = c.getResponseCode();
        String body = "";
        try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
            if (in != null) {
                body = new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
            }
        }
        if (status >= 400) {
            throw new IOException("HTTP " + status + " from " + url + ": " + body);
        }
        return body;
    }
}
