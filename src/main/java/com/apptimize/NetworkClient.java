/*
 * Sends API calls over HTTP through one synchronized pipeline: each public entry point wraps its
 * arguments in a request object and passes it, with a callback, to executeRequest. That method
 * checks connectivity, opens the connection, sets the common headers and writes any body. It then
 * reports the outcome through the callback according to the status code. Each request object
 * parses its own response stream, and parseJson is a shared helper for JSON bodies. Header names,
 * header values and log text all come from a string table that the static initializer builds once,
 * and that initializer also sets the log tag.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkClient
{
    /**
     * Package-private, so other classes in this package can read these fields directly.
     */
    final AppConfig settings;
    final Random random;
    final String apiKey;
    
    public static boolean debugEnabled;
    static final String tag;
    /**
     * Holds 24 entries, indexed 0 to 23 across the class.
     */
    private static final String[] strings;
    private final AppInfo appInfo;
    private final SdkContext sessionContext;
    private final ConnectivityMonitor connectivity;
    
    public NetworkClient(final AppConfig settings, final Random random, final AppInfo appInfo, final String apiKey, final SdkContext sessionContext, final ConnectivityMonitor connectivity) {
        this.settings = settings;
        this.random = random;
        this.appInfo = appInfo;
        this.apiKey = apiKey;
        this.sessionContext = sessionContext;
        this.connectivity = connectivity;
    }
    
    /**
     * Reads the whole stream into memory and decodes it with the charset named by entry 22.
     * Malformed JSON is logged and yields null, which executeRequest treats as a failure when
     * readResponse returns it. Any other throwable, including a checked IOException, is rethrown
     * unchanged.
     */
    JSONObject parseJson(final InputStream inputStream) {
        try {
            return new JSONObject(new String(Checks.readAll(inputStream), NetworkClient.strings[22]));
        }
        catch (JSONException ex) {
            Log2.logError(NetworkClient.tag, NetworkClient.strings[23], ex);
            return null;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    /**
     * Sets four fixed headers on every request. The first combines the app version with the device
     * description. A fifth header is added only when headerValue is non-null, so a null
     * contentType simply leaves it off.
     */
    private void applyHeaders(final HttpURLConnection httpURLConnection, final String headerValue) {
        httpURLConnection.setRequestProperty(NetworkClient.strings[20], NetworkClient.strings[13] + this.appInfo.version + NetworkClient.strings[21] + DeviceIdentity.describe());
        httpURLConnection.setRequestProperty(NetworkClient.strings[16], this.apiKey);
        httpURLConnection.setRequestProperty(NetworkClient.strings[19], NetworkClient.strings[17]);
        httpURLConnection.setRequestProperty(NetworkClient.strings[14], NetworkClient.strings[18]);
        if (headerValue != null) {
            httpURLConnection.setRequestProperty(NetworkClient.strings[15], headerValue);
        }
    }
    
    /**
     * Synchronized, so one client runs one request at a time. The outcome is mapped to the
     * callback: offline gives onOffline with no connection opened, 304 gives onNotModified, 200
     * gives onSuccess unless parsing returns null, and any other code or I/O error gives
     * onFailure.
     */
    private synchronized <T> void executeRequest(final ApiRequest<T> apiRequest, final ResponseCallback<T> responseCallback) {
        if (this.connectivity.isOffline()) {
            responseCallback.onOffline();
            return;
        }
        Log2.logDebug(NetworkClient.tag, NetworkClient.strings[0] + apiRequest.name + NetworkClient.strings[6] + apiRequest.url);
        HttpURLConnection openConnection = null;
        try {
            openConnection = this.openConnection(new URL(apiRequest.url));
            this.applyHeaders(openConnection, apiRequest.contentType);
            // Sets the default method, which is replaced below when there is a body to send.
            openConnection.setRequestMethod(NetworkClient.strings[3]);
            if (apiRequest.postData != null) {
                openConnection.setDoOutput(true);
                openConnection.setRequestMethod(NetworkClient.strings[2]);
                openConnection.setRequestProperty(NetworkClient.strings[11], NetworkClient.strings[4]);
                final DataOutputStream dataOutputStream = new DataOutputStream(openConnection.getOutputStream());
                final byte[] encodedBody = Checks.encode(apiRequest.postData);
                // An empty encoding is reported, but the request still goes out with a zero-length
                // body.
                if (encodedBody.length == 0) {
                    this.sessionContext.getErrorReporter().report(ErrorType.EMPTY_BODY);
                }
                dataOutputStream.write(encodedBody);
                dataOutputStream.flush();
                // The body is flushed and closed before getResponseCode, which sends the request
                // if it has not yet been sent and then waits for the status.
                dataOutputStream.close();
            }
            final int responseCode = openConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log2.forceDebug(NetworkClient.tag, NetworkClient.strings[12] + apiRequest.name);
                responseCallback.onNotModified();
            }
            else {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    final BufferedInputStream bufferedInputStream = new BufferedInputStream(openConnection.getInputStream());
                    final T response = apiRequest.readResponse(bufferedInputStream);
                    // A null parse result counts as a failure rather than as a success with no
                    // data.
                    if (response == null) {
                        responseCallback.onFailure();
                    } else {
                        responseCallback.onSuccess(response, openConnection);
                    }
                }
                else {
                    Log2.forceWarning(NetworkClient.tag, NetworkClient.strings[9] + apiRequest.name + NetworkClient.strings[5] + responseCode);
                    responseCallback.onFailure();
                }
            }
        }
        catch (MalformedURLException ex2) {
            Log2.logWarning(NetworkClient.tag, NetworkClient.strings[7] + apiRequest.name + NetworkClient.strings[8], ex2);
            responseCallback.onFailure();
        }
        catch (IOException ex) {
            Log2.logWarning(NetworkClient.tag, NetworkClient.strings[10] + apiRequest.name + NetworkClient.strings[1], ex);
            responseCallback.onFailure();
        }
        finally {
            // The connection is still null if building the URL or opening it threw.
            if (openConnection != null) {
                // Runs after every outcome, callbacks included, so a connection passed to
                // onSuccess is disconnected by the time executeRequest returns.
                openConnection.disconnect();
            }
        }
    }
    
    /**
     * Routes a checked IOException from URL.openConnection through rethrow, so this method
     * declares no throws. The exception still reaches the IOException catch in executeRequest.
     */
    public HttpURLConnection openConnection(final URL url) {
        try {
            return (HttpURLConnection)url.openConnection();
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    /**
     * The reference starts empty, so this returns null unless the capture callback stored a
     * connection during executeRequest.
     */
    public synchronized HttpURLConnection requestSync(final String url, final String postData) {
        final AtomicReference<HttpURLConnection> atomicReference = new AtomicReference<HttpURLConnection>();
        this.executeRequest(new StringFetchRequest(this, url, postData), new ConnectionCaptureCallback(this, atomicReference));
        return atomicReference.get();
    }
    
    /**
     * Like the other fetch methods, this only builds a request object. The monitor lock is
     * reentrant, so the nested synchronized executeRequest call does not block.
     */
    public synchronized void fetchTags(final String url, final ResponseCallback<Set<String>> responseCallback) {
        this.executeRequest(new TagsRequest(this, url), responseCallback);
    }
    
    public synchronized void fetchJson(final String url, final String headerValue, final ResponseCallback<JSONObject> responseCallback) {
        this.executeRequest(new JsonGetRequest(this, url, headerValue), responseCallback);
    }
    
    public synchronized void fetchConfig(final String appKey, final String etag, final ResponseCallback<JSONObject> responseCallback) {
        this.executeRequest(new ConfigFetchRequest(this, appKey, etag), responseCallback);
    }
    
    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, so the compiler demands no throws
        // clause. The declared return type lets callers write throw rethrow(x) so that branch is
        // seen to end.
        throw (T) thrown;
    }
    
    static {
        // Decode the obfuscated string table.
        final String[] encoded = {
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", ""
        };
        // Each decoded entry has the same length as its encoded entry.
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int key;
                // The key cycles through five values by position. For example, position 7 gives 7
                // % 5 = 2, so that character is XORed with 68, and position 10 starts the cycle
                // again with 2.
                switch (position % 5) {
                    case 0:
                        key = 2;
                        break;
                    case 1:
                        key = 56;
                        break;
                    case 2:
                        key = 68;
                        break;
                    case 3:
                        key = 61;
                        break;
                    default:
                        key = 117;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            // Interning makes equal decoded strings share one instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        // The tag is the simple class name, NetworkClient.
        tag = NetworkClient.class.getSimpleName();
    }
}
