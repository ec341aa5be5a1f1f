package com.zalnomex.facecall.i2conSyncAdapter;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * This is a utility class used for multipart/form-data POST with basic http authentication or a
 * cookie, in the manner of {@link HTTPAuthPost}: text fields and files are collected first and
 * sent by {@link #finish()}.
 */
public class MultipartUtility {
    private static final String CHARSET = "UTF-8";
    private static final String LINE_FEED = "\r\n";
    private final String mBoundary;
    private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();
    private HttpURLConnection conn;

    /**
     * Sets up a multipart POST with an 18 s connect timeout and a 10 s read timeout. userCredential is sent verbatim, as the Cookie header when
     * isAuthCookie is true, otherwise after "Basic ".
     */
    public MultipartUtility(String requestURL, boolean isAuthCookie, String userCredential) throws IOException {
        mBoundary = "===" + System.currentTimeMillis() + "===";
        URL url = new URL(requestURL);
        conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(NetworkUtilities.MULTIFORM_REQUEST_TIMEOUT_MS);
        conn.setRequestMethod("POST");

        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
        if (isAuthCookie) {
            conn.setRequestProperty("Cookie", userCredential);
        } else {
            conn.setRequestProperty("Authorization", "Basic " + userCredential);
        }
    }

    /**
     * Adds a UTF-8 text part.
     */
    public void addFormField(String name, String value) throws IOException {
        writeText("--" + mBoundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=" + CHARSET + LINE_FEED
                + LINE_FEED + value + LINE_FEED);
    }

    /**
     * Adds the file's bytes as a part under fieldName, with the file's own name as filename. A
     * file that cannot be read throws.
     */
    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        String type = URLConnection.guessContentTypeFromName(fileName);
        writeText("--" + mBoundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName
                + "\"; filename=\"" + fileName + "\"" + LINE_FEED
                + "Content-Type: " + (type == null ? "application/octet-stream" : type) + LINE_FEED
                + "Content-Transfer-Encoding: binary" + LINE_FEED
                + LINE_FEED);
        InputStream in = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                mBody.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        writeText(LINE_FEED);
    }

    /**
     * Sends the parts and reads the reply. The status rules are those of
     * {@link HTTPAuthPost#finishGUR()}: on 200 the first body line is parsed and the sync code set
     * to 200; any other status comes back as the sync code; 504 if writing, reading or parsing
     * throws. The result and its sync code are never null.
     */
    public GsonUserRegistrationInfo finish() {
        BufferedReader reader = null;
        try {
            writeText("--" + mBoundary + "--" + LINE_FEED);
            byte[] entity = mBody.toByteArray();
            conn.setFixedLengthStreamingMode(entity.length);
            OutputStream os = conn.getOutputStream();
            try {
                os.write(entity);
            } finally {
                os.close();
            }

            int responseCode = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCode) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), CHARSET));
                //only first line counts
                String response = reader.readLine().trim();
                GsonUserRegistrationInfo gGUR = new Gson().fromJson(response, GsonUserRegistrationInfo.class);
                gGUR.setSyncCode(HttpURLConnection.HTTP_OK); //in case backend does not send this
                return gGUR;
            } else {
                return new GsonUserRegistrationInfo(responseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new GsonUserRegistrationInfo(HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
        } finally {
            conn.disconnect();
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void writeText(String text) throws IOException {
        mBody.write(text.getBytes(CHARSET));
    }
}
