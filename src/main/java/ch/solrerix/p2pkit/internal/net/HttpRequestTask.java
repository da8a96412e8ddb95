/*
 * Runs one HTTP request off the main thread through AsyncTask: doInBackground calls doRequest,
 * which opens the connection, writes a JSON body for POST or PUT, and reads the reply as UTF-8
 * text. doRequest returns null when the request or reply fails with an IOException, or when the
 * final URL's host differs from the requested one. onPostExecute then signals the listener on the
 * main thread.
 */
package ch.solrerix.p2pkit.internal.net;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Contains an asynchronous HTTP request.
 */
public final class HttpRequestTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = HttpRequestTask.class.getSimpleName();

    public static enum HttpMethod {
        GET, POST, PUT
    }

    private final RequestCallback listener;
    private HttpMethod method;
    private final String url;
    private final String username;
    private final String password;

    private final String body;

    /**
     * username and password stay null here, so doRequest sends no Authorization header for tasks
     * built this way; body is written only for POST and PUT.
     */
    public HttpRequestTask(final RequestCallback listener, final HttpMethod method, final String url,
            final String body) {
        this.listener = listener;
        this.method = method;
        this.url = url;
        this.body = body;
        this.username = null;
        this.password = null;
    }

    /**
     * Returns the reply with line breaks removed, or null; every IOException is swallowed, none
     * reaches the caller.
     */
    private String doRequest() {
        String response = null;

        try {

            URL myUrl = new URL(url);

            HttpURLConnection httpUrlConnection = (HttpURLConnection) myUrl.openConnection();
            InputStream in = null;
            OutputStream out = null;

            try {

                if (username != null && password != null) {
                    // NO_WRAP keeps the encoded "user:password" token on one line, as a header
                    // value needs.
                    String securityToken = Base64
                            .encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
                    httpUrlConnection.setRequestProperty("Authorization", "Basic " + securityToken);
                }

                switch (method) {
                // HttpURLConnection defaults to GET, so nothing is set and no body is sent.
                case GET:
                    break;
                case POST:
                case PUT:
                    httpUrlConnection.setDoOutput(true);
                    httpUrlConnection.setRequestMethod(method.name());
                    // Length 0 selects the default chunk size; streaming mode must be chosen
                    // before getOutputStream, and the body then goes out without a Content-Length.
                    httpUrlConnection.setChunkedStreamingMode(0);
                    httpUrlConnection.setRequestProperty("Content-Type",
                            "application/json;charset=UTF-8");

                    out = new BufferedOutputStream(httpUrlConnection.getOutputStream());

                    // Encoded as UTF-8 to match the charset declared in Content-Type.
                    out.write(body.getBytes("UTF-8"));
                    out.flush();
                    break;
                default:
                    throw new UnsupportedOperationException("HttpMethod not implemented: " + method);
                }

                in = new BufferedInputStream(httpUrlConnection.getInputStream());

                // a redirect to another host is not followed
                if (!myUrl.getHost().equals(httpUrlConnection.getURL().getHost())) {
                    // Returning here still runs the finally block, so streams close and the
                    // connection disconnects.
                    return null;
                }

                BufferedReader rd = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // readLine drops terminators, so a reply "{\n}" comes back as "{}".
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                rd.close();
                response = sb.toString();
            } catch (IOException e) {
                // something went wrong while sending or receiving
            } finally {
                // An IOException from close goes to the outer catch; response is already set by
                // then, so the text read is still returned.
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                httpUrlConnection.disconnect();
            }
        } catch (IOException e) {
            // the connection could not be opened; no response
        }

        return response;
    }

    @Override
    protected String doInBackground(Void... params) {
        return doRequest();
    }

    @Override
    protected void onPostExecute(String result) {
        // No data is passed, so callers learn only that the request ended, not its reply.
        listener.onComplete();
    }
}
