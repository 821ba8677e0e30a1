package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.galrevik.cityguide.CityGuide;

/**
 * One engine HTTP request, run on CityGuide.httpExecutor (see CommandTask "HttpRequest"): header
 * is one "Name:value" header (e.g. "Range:0-99"); eventId and requestFlags carry the 4th and 5th
 * words of the full form, whose meaning is not known.
 */
public final class HttpRequestTask implements Runnable {

    public int requestId;
    public String method;
    public String url;
    public long eventId;
    public int requestFlags;
    public String header;

    @Override
    public final void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (header != null) {
                int colon = header.indexOf(':');
                connection.setRequestProperty(header.substring(0, colon).trim(),
                        header.substring(colon + 1).trim());
            }
            int status = connection.getResponseCode();
            // An error status has its body on the error stream, which is null when it is empty.
            InputStream in = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    body.write(buffer, 0, read);
                in.close();
            }
            CityGuide.OnHttpRequestData(requestId, body.toByteArray(), status, body.size());
        } catch (Exception e) {
            // No answer: no body, status -1.
            CityGuide.OnHttpRequestData(requestId, null, -1, 0);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
