/*
 * Sends one HTTP request per call to the address in SdkConfig and turns the answer into JSON. get
 * and post share request, which refuses to run without an address, sets both timeouts from
 * Dorderia.getNetworkTimeout, adds the headers Utils builds and writes a UTF-8 body for posts. A
 * 304 yields null; any other non-2xx status, an I/O error or an unparsable body becomes an
 * MktoException. The connection is disconnected on every path through the finally block.
 */
package dorderia.support;

import android.content.Context;

import com.dorderia.Dorderia;
import com.dorderia.config.SdkConfig;
import com.dorderia.errors.MktoException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the Dorderia server at SdkConfig.serverUrl with the SDK's headers.
 */
public final class ApiClient {

    private ApiClient() {
    }

    /**
     * @return the response body, or null when the server answers 304 Not Modified
     */
    public static JSONObject get(String path, Context context) throws MktoException {
        // A null body is what marks the request as a read for buildHeaders.
        return request("GET", path, null, context);
    }

    public static JSONObject post(String path, String body, Context context) throws MktoException {
        return request("POST", path, body, context);
    }

    private static JSONObject request(String method, String path, String body, Context context) throws MktoException {
        if (SdkConfig.serverUrl == null) {
            throw new MktoException("No Dorderia server address set");
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(SdkConfig.serverUrl + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(Dorderia.getNetworkTimeout());
            connection.setReadTimeout(Dorderia.getNetworkTimeout());
            // The init ETag goes with reads only.
            for (Header header : Utils.buildHeaders(context, body == null)) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode sends the request if it has not gone yet, then blocks until the
            // status arrives or the read timeout expires.
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return null;
            }
            // Integer division keeps the hundreds digit: 201/100 is 2 and passes, 404/100 is 4 and
            // fails with the error body in the message.
            if (status / 100 != 2) {
                throw new MktoException("Server answered " + status + " " + read(connection.getErrorStream()));
            }
            // An empty 2xx body fails to parse and is reported as an invalid response.
            return new JSONObject(read(connection.getInputStream()));
        } catch (IOException e) {
            throw new MktoException("Request to " + path + " failed: " + e.getMessage());
        } catch (JSONException e) {
            throw new MktoException("Invalid response from " + path);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream is null when the server sent no error body, and the message then ends
        // after the status.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
