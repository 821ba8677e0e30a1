package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.galrevik.cityguide.CityGuide;

/**
 * One engine HTTP request, run on CityGuide.httpExecutor. The field names do not match their
 * contents (see CommandTask "HttpRequest"): requestType is the request id, postData the method,
 * contentType one "Name:value" header (e.g. "Range:0-99"); eventId and requestFlags carry the 4th
 * and 5th words of the full form, whose meaning is not known.
 */
public final class HttpRequestTask implements Runnable {

    public int requestType;
    public String postData;
    public String url;
    public long eventId;
    public int requestFlags;
    public String contentType;

    @Override
    public final void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(postData);
            if (contentType != null) {
                int colon = contentType.indexOf(':');
                connection.setRequestProperty(contentType.substring(0, colon).trim(),
                        contentType.substring(colon + 1).trim());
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
            CityGuide.OnHttpRequestData(requestType, body.toByteArray(), status, body.size());
        } catch (Exception e) {
            // No answer: no body, status -1.
            CityGuide.OnHttpRequestData(requestType, null, -1, 0);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
