/*
 * Sends a URL-encoded form POST with either a Cookie header or a Basic Authorization header, then
 * turns the reply into one of several result objects. Call open (or the three-argument
 * constructor) first, then optionally setTimeouts, then addBasicParam for each form field, and
 * finally exactly one finish method. Each finish method writes the body, reads the status and, for
 * 200, only the first line of the reply, and disconnects in its finally block, so a new open call
 * is needed before the next request. Failures become status codes: 400 when the query cannot be
 * encoded, 504 for I/O errors and any other exception, and otherwise the server's own status.
 */
package com.zalnomex.facecall.i2conSyncAdapter;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This is a utility class used for basic http authentication POST
 */
public class HTTPAuthPost {
    private static final String CHARSET = "UTF-8";
    /**
     * Set by the finish methods that read a 200 body, so abort from another thread can close the
     * stream it is blocked on.
     */
    private BufferedReader iReader = null;
    private Map<String,String> mParams = new HashMap<String, String>();
    /**
     * True only between connect and the finally block of a finish method, and abort uses it to
     * decide whether to disconnect.
     */
    private boolean isConnected = false;
    /**
     * Only set by abort; nothing in this class checks it, so callers must poll isAborted
     * themselves.
     */
    private boolean isAborted = false;
    private HttpURLConnection conn;

    public HTTPAuthPost(){;}

    /**
     * Equivalent to the no-argument constructor followed by open, and any malformed URL or
     * connection error propagates to the caller.
     */
    public HTTPAuthPost(String requestURL, boolean isAuthCookie, String userCredential) throws IOException{
        open(requestURL, isAuthCookie, userCredential);
    }

    /**
     * Creates the connection but does not contact the server; that only happens when a finish
     * method writes the body.
     */
    public void open(String requestURL, boolean isAuthCookie, String userCredential) throws IOException {
        URL url = new URL(requestURL);
        conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        // Defaults are 10 s to read and 15 s to connect, in milliseconds; setTimeouts may replace
        // them before a finish method runs.
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("POST");

        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + CHARSET);
        // The credential is sent unchanged, either as the whole Cookie header value or after the
        // "Basic " prefix, so the caller must supply it already encoded for that header.
        if (isAuthCookie) {
            conn.setRequestProperty("Cookie", userCredential);
        } else {

            conn.setRequestProperty("Authorization", "Basic " + userCredential);
        }

    }

    /**
     * Must follow open, because it dereferences the connection open creates.
     */
    public void setTimeouts(int read, int connect) {
        conn.setReadTimeout(read);
        conn.setConnectTimeout(connect);
    }

    /**
     * A null key is dropped, a null value is sent as an empty value, and a repeated key replaces
     * the earlier value.
     */
    public void addBasicParam(String key, String value) {
        if (key != null) {
            if (value == null) value = "";
            mParams.put(key, value);
        }
    }

    public boolean isAborted() { return isAborted; }

    /**
     * Closes the reply reader first and then disconnects, so a read blocked in a finish method on
     * another thread fails and that method returns 504.
     */
    public void abort() {
        isAborted = true;
        if (iReader != null){
            try {
                iReader.close();
                iReader = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (isConnected){
            conn.disconnect();
            isConnected = false;
        }
    }

    /**
     * Parses the first reply line into a registration bean and forces its sync code to 200; a
     * non-200 status or any failure returns a bean holding only that code.
     */
    public GsonUserRegistrationInfo finishGUR()  {
        String query;
        try {
            // With UTF-8 encoding this branch is not expected to run, but it maps to 400 if it
            // does.
            query = getQuery(mParams);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new GsonUserRegistrationInfo(HttpURLConnection.HTTP_BAD_REQUEST);
        }

        byte[] entity = query.getBytes();
        // Fixed-length mode has to be set before getOutputStream, and it fixes the Content-Length
        // to the query size, which is 0 when no parameters were added.
        conn.setFixedLengthStreamingMode(entity.length);
        OutputStream os = null;


        try {

            // Opening and writing the output stream is what actually connects and sends the
            // request, so a connect timeout surfaces here as 504.
            os = conn.getOutputStream();
            os.write(entity);
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            return new GsonUserRegistrationInfo(HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
        } finally {
            close(os);
        }



        GsonUserRegistrationInfo gGUR;
        try {
            // The connection is already open after the write, so this call does nothing more;
            // getResponseCode then waits for the reply within the read timeout.
            conn.connect();
            isConnected = true;
            int responseCode = conn.getResponseCode();

            if (HttpURLConnection.HTTP_OK == responseCode) {
                iReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), CHARSET));
                //safe request, only first line counts
                String response = iReader.readLine().trim();
                Gson gason = new Gson();

                // An empty 200 body makes readLine return null, and the exception from trim is
                // caught below and reported as 504.
                gGUR = gason.fromJson(response, GsonUserRegistrationInfo.class);

                gGUR.setSyncCode(HttpURLConnection.HTTP_OK); //in case backend does not send this
                return gGUR;
            } else {
                return new GsonUserRegistrationInfo(responseCode);
            }
        } catch (Exception e ) {
            e.printStackTrace();
            return new GsonUserRegistrationInfo(HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
        } finally {
            conn.disconnect();
            isConnected = false;
            if (iReader != null) {
                try {
                    iReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Same request sequence as finishGUR, but the parsed contact keeps whatever result code the
     * JSON carries; its getter reports 200 when that code is null.
     */
    public I2conContact finishI2con() {
        String query;
        try {
            query = getQuery(mParams);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new I2conContact(HttpURLConnection.HTTP_BAD_REQUEST);
        }

        byte[] entity = query.getBytes();
        conn.setFixedLengthStreamingMode(entity.length);
        OutputStream os = null;


        try {
            os = conn.getOutputStream();
            os.write(entity);
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            return new I2conContact(HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
        } finally {
            close(os);
        }

        try {
            conn.connect();
            isConnected = true;
            int responseCode = conn.getResponseCode();

            if (HttpURLConnection.HTTP_OK == responseCode) {
                iReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), CHARSET));
                String response = iReader.readLine().trim();
                Gson gason = new Gson();

                // A JSON line that Gson cannot parse throws here and, like every exception in this
                // block, becomes 504 without a stack trace.
                return gason.fromJson(response, I2conContact.class);
            } else {
                return new I2conContact(responseCode);
            }
        } catch (Exception e ) {
            return new I2conContact(HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
        } finally {
            conn.disconnect();
            isConnected = false;
            if (iReader != null) {
                try {
                    iReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	/**
	 * Same request sequence again, with the first reply line parsed into a VolleyGson and non-200
	 * statuses wrapped in a new VolleyGson.
	 */
	public VolleyGson finishVolley() {
        String query;
        try {
            query = getQuery(mParams);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new VolleyGson(HttpURLConnection.HTTP_BAD_REQUEST);
        }

        byte[] entity = query.getBytes();
        conn.setFixedLengthStreamingMode(entity.length);
        OutputStream os = null;


        try {
            os = conn.getOutputStream();
            os.write(entity);
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            return new VolleyGson(HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
        } finally {
            close(os);
        }

        try{
            conn.connect();
            isConnected=true;
            int responseCode = conn.getResponseCode();
            if ( HttpURLConnection.HTTP_OK == responseCode){
                iReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), CHARSET));
                String response = iReader.readLine().trim();
                Gson gason = new Gson();
                return gason.fromJson(response,VolleyGson.class);
            } else { return new VolleyGson(responseCode); }
        } catch (Exception e) {
            return new VolleyGson(HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
        } finally {
            conn.disconnect();
            isConnected = false;
            if( iReader != null ) {
                try {
                    iReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Returns the raw first reply line with its status instead of parsing it, which suits replies
     * that are not JSON.
     */
    public StringHttpResponse finishWithStringHttpResponse() {
        String query;
        try {
            query = getQuery(mParams);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new StringHttpResponse(HttpURLConnection.HTTP_BAD_REQUEST);
        }

        byte[] entity = query.getBytes();
        conn.setFixedLengthStreamingMode(entity.length);
        OutputStream os = null;


        try {
            os = conn.getOutputStream();
            os.write(entity);
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            return new StringHttpResponse(HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
        } finally {
            close(os);
        }


        try {
            conn.connect();
            isConnected = true;
            int responseCode = conn.getResponseCode();

            if (HttpURLConnection.HTTP_OK == responseCode) {
                iReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), CHARSET));
                //safe request, only first line counts
                String response = null;
                try {
                    // An empty body leaves response null. StringHttpResponse turns that into an
                    // empty string, still with status 200. A read failure is a 504.
                    response = iReader.readLine();
                } catch (IOException eio) {
                    return new StringHttpResponse(HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
                }

                // A reply of "  ok  " comes back as "ok" with status 200, because
                // StringHttpResponse trims it.
                return new StringHttpResponse(HttpURLConnection.HTTP_OK, response);
            } else {
                return new StringHttpResponse(responseCode);
            }
        } catch (Exception e ) {
            return new StringHttpResponse(HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
        } finally {
            conn.disconnect();
            isConnected = false;
            if (iReader != null) {
                try {
                    iReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the form and returns only the HTTP status, without reading the reply body.
     */
    public int finishWithStatus() {
        String query;
        try {
            query = getQuery(mParams);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return HttpURLConnection.HTTP_BAD_REQUEST;
        }

        byte[] entity = query.getBytes();
        conn.setFixedLengthStreamingMode(entity.length);
        OutputStream os = null;


        try {
            os = conn.getOutputStream();
            os.write(entity);
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            return HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
        } finally {
            close(os);
        }

        // Stays at 504 unless getResponseCode succeeds, so a timeout or network error while
        // waiting for the reply yields 504.
        int httpStatus = HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
        try {
            conn.connect();
            isConnected = true;
            httpStatus = conn.getResponseCode();
        } catch (IOException eio) {
            eio.printStackTrace();
        } finally {
            conn.disconnect();
            isConnected = false;
            if (iReader != null) {
                try {
                    iReader.close();
                } catch (IOException eClose) {
                    eClose.printStackTrace();
                }
            }
        }
        return httpStatus;
    }


    /**
     * Joins the parameters as key=value pairs separated by '&'; for example {"a b": "x+y"} gives
     * "a+b=x%2By". The pair order follows HashMap iteration, so it is not the insertion order.
     */
    private String getQuery(Map<String,String> pairs) throws UnsupportedEncodingException{
        String result = "";

        // An empty map gives an empty string, which the finish methods still send as a zero-length
        // body.
        if (pairs.size() != 0) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;

            Set<Map.Entry<String, String>> entries = pairs.entrySet();

            for (Map.Entry<String, String> entry : entries) {
                if (first) {
                    first = false;
                } else {
                    sb.append("&");
                }
                //use URLEncoder so that chars like '+', ' ', '/'
                //and "=" are properly encoded
                sb.append(URLEncoder.encode(entry.getKey(), CHARSET)).append("=")
                        .append(URLEncoder.encode(entry.getValue(), CHARSET));
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Swallows the close failure, because by then the body has been written or the write failure
     * is already being reported.
     */
    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignore) {

            }
        }
    }
}
