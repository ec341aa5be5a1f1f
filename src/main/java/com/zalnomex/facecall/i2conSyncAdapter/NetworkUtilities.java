/*
 * Wraps the app's HTTP exchanges with its backend: registration, sign-in, profile upload, backup
 * and restore, contact and company search, location messages, push registration, new-user notices
 * and image download. Most methods first call checkConnection, then build a Basic credential
 * (UTF-8 "phone:key" in Base64). They then use either a new MultipartUtility or a caller-supplied
 * HTTPAuthPost in the order open, addBasicParam, then one finish method. Outcomes are usually
 * returned as status codes inside result objects: 502 when offline and 504 on an IOException. The
 * search and push-registration methods throw IOException instead. JSON bodies are parsed with
 * Gson, first as an array and then as a single object.
 */
package com.zalnomex.facecall.i2conSyncAdapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.zalnomex.facecall.bitmap.util.ImageResizer;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

/**
 * Utility class for network access to the facecall server
 */
public final class NetworkUtilities {
    private static final String TAG = "NetworkUtilities";

    public static final int IMAGE_RESIZE_SIZE = 800;

    //facecall-server base URLs; the system property facecall.base_url points a run at another server
    public static final String BASE_URL = System.getProperty("facecall.base_url", "https://backend.example");
    /**
     * Each endpoint below is the base URL plus a fixed path, so changing BASE_URL moves all of
     * them together; GET_IMAGE_URI ends in "?key=" and the image key is appended to it directly.
     */
    public static final String GCM_URI =  BASE_URL + "/gcmregistrar";
    public static final String SIGN_IN_URI = BASE_URL + "/login";
    public static final String AUTH_URI = BASE_URL + "/authenticate";
    public static final String REGISTER_URI = BASE_URL + "/register";
    public static final String NEW_PROFILE_URI = BASE_URL + "/profile";
    public static final String BACKUP_URI = BASE_URL + "/backup";
    public static final String VOLLEY_SERVER_URL = BASE_URL + "/goog";
    public static final String CONTACT_MAP_INFO_URI = BASE_URL + "/mapinfo";
    public static final String GET_IMAGE_URI = BASE_URL + "/bucket?key=";

    //facecall-server params for multipart form client data
    public static final String  PARAM_USER_DATA = "GsonUserRegistrationInfo";
    public static final String  PARAM_BACKUP_DATA = "backups";

    //facecall-server URLs for regular client data
    public static final String FETCH_SERVER_CONTACT_URI = BASE_URL + "/fetch";
    /**
     * Ends in "?name=", so fetchContactInGplus appends the URL-encoded key straight after it.
     */
    public static final String FETCH_G_PLUS_CONTACT_URI = BASE_URL + "/gplus?name=";
    public static final String SEARCH_CONTACT_URI = BASE_URL + "/search";
    public static final String SEARCH_COMPANY_URI = BASE_URL + "/websearch";
    public static final String SEND_MAP_MESSAGE_URI = BASE_URL + "/sendlocation";
    public static final String  REGISTER_NEW_USER_NOTIFICATION_URI = BASE_URL + "/notifyoninstall";

    //facecall-server params for regular client data
    public static final String  PARAM_AUTH_DATA = "Authorization";
    public static final String  PARAM_VOLLEY_DATA = "volley";
    public static final String  PARAM_SEARCH_DATA = "phones";
    public static final String  PARAM_MAP_ID_DATA = "mapid";
    public static final String  PARAM_WEB_SEARCH_DATA = "websearch";
    public static final String PARAM_GCM_REG_ID_DATA = "gcmRegId";
    public static final String  PARAM_GCM_DEVICE_SN__DATA = "deviceSN";
    /**
     * Private, unlike the other parameter names; here only registerNewAppUserNotification sends
     * it.
     */
    private static final String PARAM_DESTINATION_PHONE_E164 = "destination.e164";
    public static final String  PARAM_MAP_LOCATION_MESSAGE = "MapLocationMessage";

    //Server response relevant
    public static final int LOGIN_REQUIRED = -1;

    //buffer size and request timeouts
    private static final int IO_BUFFER_SIZE = 8 * 1024;
    /**
     * Used only as the connect timeout, by RestoreSync and both image download methods.
     */
    public static final int DOWLOAD_REQUEST_TIMEOUT_MS = 14000;
    public static final int MULTIFORM_REQUEST_TIMEOUT_MS = 18000;

    /** Private constructor for utility class */
    private NetworkUtilities() {
    }

    /**
     * Registers a new user
     */
    public static GsonUserRegistrationInfo register(Context context, String authToken,
                                                    String jsonPayload, String filePartName, String relativePathUrl) {
        GsonUserRegistrationInfo gsonUserRegistrationInfo;

        // Offline returns a result carrying 502 without a request, and an IOException while
        // building or finishing the multipart request becomes a result carrying 504. Unlike
        // signIn, an empty authToken is not checked here and is passed to MultipartUtility as is.
        if(checkConnection(context)) {
            try {
                // The multipart request carries the JSON payload under PARAM_USER_DATA, and
                // finish() yields the GsonUserRegistrationInfo that is returned.
                MultipartUtility multipartUtility = new MultipartUtility(REGISTER_URI, false, authToken);
                multipartUtility.addFormField(PARAM_USER_DATA, jsonPayload);

                // The filePartName argument is used as the form field name of the file part, which is
                // added only when a file path is given.
                if(!(relativePathUrl == null))
                    multipartUtility.addFilePart(filePartName, new File(relativePathUrl));

                gsonUserRegistrationInfo = multipartUtility.finish();

            } catch (IOException io) {
                io.printStackTrace();
                return new GsonUserRegistrationInfo(HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
            }
        } else {
            return new GsonUserRegistrationInfo(HttpURLConnection.HTTP_BAD_GATEWAY);
        }

        return gsonUserRegistrationInfo;
    }

    /**
     * Signs in the user
     */
    public static GsonUserRegistrationInfo signIn(Context context, String authToken, String jsonPayload) {
        GsonUserRegistrationInfo gsonUserRegistrationInfo;

        if(checkConnection(context)) {
            // A null or empty token gives Constants.I2CON_UNAUTHORIZED without a request; the
            // connectivity check comes first, so being offline still wins with 502.
            if(authToken == null || authToken.length() == 0) {
                gsonUserRegistrationInfo = new GsonUserRegistrationInfo(Constants.I2CON_UNAUTHORIZED);
            } else {
                try {
                    // A new HTTPAuthPost is built for each call here, while the search methods
                    // take one from their caller; the payload is sent as a plain form parameter
                    // and finishGUR() maps the reply.
                    HTTPAuthPost postService = new HTTPAuthPost(SIGN_IN_URI, false, authToken);
                    postService.addBasicParam(PARAM_USER_DATA, jsonPayload);
                    gsonUserRegistrationInfo = postService.finishGUR();

                } catch (IOException io) {
                    io.printStackTrace();
                    return new GsonUserRegistrationInfo(HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
                }
            }
        } else {
            return new GsonUserRegistrationInfo(HttpURLConnection.HTTP_BAD_GATEWAY);
        }

        return gsonUserRegistrationInfo;
    }

    /**
     * upload new user profile after log in
     */
    public static GsonUserRegistrationInfo uploadNewProfile(Context context, String authToken,
                                                            String jsonPayload, String relativePathUrl) {
        GsonUserRegistrationInfo gsonUserRegistrationInfo;

        if(checkConnection(context)) {
            // Same order as signIn: being offline gives 502, an empty token gives
            // I2CON_UNAUTHORIZED, and an IOException gives 504.
            if(authToken == null || authToken.length() == 0) {
                gsonUserRegistrationInfo = new GsonUserRegistrationInfo(Constants.I2CON_UNAUTHORIZED);
            } else {
                try {
                    MultipartUtility multipartUtility = new MultipartUtility(NEW_PROFILE_URI, false, authToken);
                    multipartUtility.addFormField(PARAM_USER_DATA, jsonPayload);

                    // The file part always uses the field name "fileUpload", whereas register
                    // takes the name from its caller.
                    if(!(relativePathUrl == null))
                        multipartUtility.addFilePart("fileUpload", new File(relativePathUrl));

                    gsonUserRegistrationInfo = multipartUtility.finish();

                } catch (IOException io) {
                    io.printStackTrace();
                    return new GsonUserRegistrationInfo(HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
                }
            }
        } else {
            return new GsonUserRegistrationInfo(HttpURLConnection.HTTP_BAD_GATEWAY);
        }

        return gsonUserRegistrationInfo;
    }
   

    /**
     * Fetches contact info from I2con server
     */
    public static I2conContact fetchContactInI2con(HTTPAuthPost postService, String user, String pass, String phonesJson) {
        I2conContact fetchedMatch;

        // HTTP Basic form without line chunking, e.g. user "a" and pass "b" give "a:b" and then
        // "YTpi". The value goes to open() without a "Basic " prefix.
        final String authTemp = StringUtils.newStringUtf8(Base64.encodeBase64(
                StringUtils.getBytesUtf8(user + ":" + pass), false));

        if(TextUtils.isEmpty(authTemp)) {
            fetchedMatch = new I2conContact(Constants.I2CON_UNAUTHORIZED);
        } else {
            // No connectivity check here. The caller's postService is reopened for this endpoint,
            // and an IOException from open, the parameter or finishI2con() becomes a contact
            // carrying 504.
            try {
                postService.open(FETCH_SERVER_CONTACT_URI, false, authTemp);

                postService.addBasicParam(PARAM_SEARCH_DATA, phonesJson);

                fetchedMatch = postService.finishI2con();

            } catch (IOException io) {
                io.printStackTrace();
                return new I2conContact(HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
            }
        }

        return fetchedMatch;
    }

    /**
     * Fetches contact info from Google+
     */
    public static List<String> fetchContactInGplus(Context context, String key) throws IOException {

        List<String> results;

        // Offline throws IOException, while an empty or null key returns an empty list without a
        // request.
        if(checkConnection(context)) {
            if(TextUtils.isEmpty(key)) {
                Log.d(TAG, "searchContacts doesn't start because no phonesJson ");
                results = new ArrayList<>();
            } else {
                InputStream is = null;
                try {
                    // The key is URL-encoded as UTF-8 after "?name=", so a key "a b" is sent as
                    // "a+b".
                    URL url = new URL(FETCH_G_PLUS_CONTACT_URI + URLEncoder.encode(key, "UTF-8"));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Read timeout of 10 s and connect timeout of 15 s, set here as literals
                    // rather than from the class timeout constants.
                    conn.setReadTimeout(10000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    // Starts the query
                    conn.connect();

                    int response = conn.getResponseCode();

                    // Any status other than 200 returns an empty list; the finally block then has
                    // nothing to close, because is is set only on 200.
                    if(response == HttpURLConnection.HTTP_OK) {
                        is = conn.getInputStream();
                    } else {
                        return new ArrayList<>();
                    }

                    // Convert the InputStream to a Gson list
                    String contentAsString = readIt(is);
                    Gson gson = new Gson();
                    // The whole body is read through readIt and parsed as a JSON array of strings;
                    // a JsonSyntaxException is not caught here and reaches the caller.
                    results = gson.fromJson(contentAsString,  new TypeToken<List<String>>() {}.getType());

                    // Makes sure that the InputStream is closed after the app is
                    // finished using it.
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            }
        } else {
            throw  new IOException();
        }

        return results;
    }

    /**
     * Returns 504 both when the cookie is null or empty and when the multipart exchange throws
     * IOException; otherwise it returns the sync code from the server's result.
     */
    public static int BackupSync(String cookie, String jsonPayload) {
        int resp = HttpURLConnection.HTTP_GATEWAY_TIMEOUT;

        if(!(cookie == null || cookie.length() == 0)) {
            try {
                // The session cookie takes the credential slot of MultipartUtility with the flag
                // set to true, while the token-based calls in this class pass false.
                MultipartUtility multipartUtility = new MultipartUtility(BACKUP_URI, true, cookie);
                multipartUtility.addFormField(PARAM_BACKUP_DATA, jsonPayload);

                GsonUserRegistrationInfo gsonUserRegistrationInfo = multipartUtility.finish();

                resp = gsonUserRegistrationInfo.getSyncCode();

            } catch (IOException io) {
                io.printStackTrace();
            }
        }

        return resp;
    }

    /**
     * method to read cloud backed up list - successful restore
     */
    public static List<I2conContact> RestoreSync(String cookie) {
        HttpURLConnection conn = null;
        int resp = HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
        ArrayList<I2conContact> serverResultList = new ArrayList<>();

        // A null or empty cookie gives a single contact carrying LOGIN_REQUIRED (-1); together
        // with the placeholder below, the returned list is never empty.
        if(!(cookie == null || cookie.length() == 0)) {
            try {
                URL url = new URL(BACKUP_URI);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(DOWLOAD_REQUEST_TIMEOUT_MS);
                // The session is sent as a Cookie header. No request method is set, so
                // HttpURLConnection uses its default GET.
                conn.setRequestProperty("Cookie", cookie);
                conn.connect();

                resp = conn.getResponseCode();

                if (resp == HttpURLConnection.HTTP_OK) {
                    // Only the first line of the body is read, so the whole JSON must come on one
                    // line; the reader decodes with the platform default charset.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine = reader.readLine();
                    inputLine = inputLine == null ? "" : inputLine.trim();


                    // Bodies of two characters or fewer, such as "[]" or "{}", and empty bodies
                    // are skipped and end in the single status placeholder below.
                    if(inputLine.length() > 2) {
                        final Gson gson = new Gson();
                        final Type type = new TypeToken<Collection<I2conContact>>() {}.getType();

                        // Gson first tries a collection type. A single-object body makes it throw
                        // JsonSyntaxException, and the single-object parse below runs instead; if
                        // that also fails, the list stays empty.
                        try {
                            //process array of contacts restored
                            Collection<I2conContact> gServerResults = gson.fromJson(inputLine, type);

                            for (I2conContact rawContact : gServerResults) {
                                serverResultList.add(rawContact);
                            }
                        } catch (JsonSyntaxException jsonException) {
                            //process one contact only
                            try {
                                I2conContact i2conContact = gson.fromJson(inputLine, I2conContact.class);
                                serverResultList.add(i2conContact);
                            } catch (Exception exs) {
                                exs.printStackTrace();
                            }
                        }
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Any run that added nothing gets one placeholder contact carrying the last status
            // read, or 504 if none was read. This covers 200 with "[]", a non-200 status and an
            // I/O failure; e.g. a 404 reply returns a list of one I2conContact(404).
            if (serverResultList.size() == 0) { //error generation zone
                serverResultList.add(new I2conContact(resp));
            }

        } else {
            serverResultList.add(new I2conContact(LOGIN_REQUIRED));
        }

        return  serverResultList;
    }

    /**
     * Fetches contact info from server
     */
    public static List<FaceCallContact> SearchSync(HTTPAuthPost postService, Context context, String phone, String key,
                                                   String phonesJson) throws IOException {
        StringHttpResponse resp;
        Collection<FaceCallContact> gServerResults;
        ArrayList<FaceCallContact> serverResultList = new ArrayList<>();

        // Offline throws IOException rather than returning a status, and an empty phonesJson
        // returns an empty list without a request.
        if(!checkConnection(context)) {
            throw  new IOException();
        } else if(TextUtils.isEmpty(phonesJson)) {
            Log.d(TAG, "searchContacts doesn't start because no phonesJson ");
        } else {
            // The same credential goes to open() and, prefixed with "Basic ", into an
            // Authorization form parameter. open() precedes the addBasicParam calls, and the
            // finish call comes last.
            final String authTemp = StringUtils.newStringUtf8(Base64.encodeBase64(
                    StringUtils.getBytesUtf8(phone + ":" + key), false));

            postService.open(SEARCH_CONTACT_URI, false, authTemp);
            postService.addBasicParam(PARAM_AUTH_DATA, "Basic " +  authTemp );
            postService.addBasicParam(PARAM_SEARCH_DATA, phonesJson);

            resp = postService.finishWithStringHttpResponse();
            int incomingState = resp.getStatusCode();

            if(incomingState == HttpURLConnection.HTTP_OK) {
                // Bodies of two characters or fewer, such as "[]", give an empty list.
                if(resp.getResponse().length() > 2) {
                    final Gson gson = new Gson();
                    final Type type = new TypeToken<Collection<FaceCallContact>>() {}.getType();

                    try {
                        //process array of contacts matched
                        gServerResults = gson.fromJson(resp.getResponse(), type);

                        for (FaceCallContact rawContact : gServerResults) {
                            serverResultList.add(rawContact);
                        }
                    } catch (JsonSyntaxException jsonException) {
                        //process one contact only
                        try {
                            FaceCallContact faceCallContact = gson.fromJson(resp.getResponse(), FaceCallContact.class);
                            serverResultList.add(faceCallContact);
                        } catch (Exception exs) {
                            exs.printStackTrace();
                        }
                    }
                }
            } else if(incomingState == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // 401 only logs and returns the empty list, the same value as having no matches;
                // every other non-200 status throws IOException.
                Log.e(TAG, "Authentication exception in searching contacts");
            } else {
                  throw  new IOException();
            }
        }

        return serverResultList;
    }

    /**
     * Fetches search query company details
     */
    public static List<CompanyContact> startWebSearch(HTTPAuthPost postService, Context context, String searchQuery) throws IOException {
        StringHttpResponse resp;
        Collection<CompanyContact> gServerResults;
        ArrayList<CompanyContact> serverResultList = new ArrayList<>();

        if(!checkConnection(context)) {
            throw  new IOException();
        } else {
            // The company search passes an empty string as the credential, so no user login is
            // sent.
            postService.open(SEARCH_COMPANY_URI, false, "");

            // The query is sent as Base64 of its UTF-8 bytes, e.g. "ab" becomes "YWI=".
            postService.addBasicParam(PARAM_WEB_SEARCH_DATA, StringUtils.newStringUtf8(Base64.encodeBase64(
                    StringUtils.getBytesUtf8(searchQuery), false)));

            resp = postService.finishWithStringHttpResponse();

            int responseState = resp.getStatusCode();

            // Any status other than 200 throws, 401 included.
            if(responseState != HttpURLConnection.HTTP_OK) {
                throw  new IOException();
            }


            // Same array-then-object parse as SearchSync; a body of two characters or fewer yields
            // an empty list.
            if(resp.getResponse().length() > 2) {
                final Gson gson = new Gson();
                final Type type = new TypeToken<Collection<CompanyContact>>() {}.getType();

                try {
                    //process array of contacts matched
                    gServerResults = gson.fromJson(resp.getResponse(), type);

                    for (CompanyContact rawContact : gServerResults) {
                        serverResultList.add(rawContact);
                    }
                } catch (JsonSyntaxException jsonException) {
                    //process one company only
                    try {
                        CompanyContact companyContact = gson.fromJson(resp.getResponse(), CompanyContact.class);
                        serverResultList.add(companyContact);
                    } catch (Exception exs) {
                        exs.printStackTrace();
                    }
                }
            }
        }

        return serverResultList;
    }

    /**
     * Returns 401 for an empty token, 502 when offline and 504 on IOException. The timeouts are
     * set after open() and before the parameter is added.
     */
    public static VolleyGson volleyServer(Context context, HTTPAuthPost postServer, String authToken, String jsonPayload) {
        VolleyGson volleyGson;

        if(checkConnection(context)) {
            if(TextUtils.isEmpty(authToken)) {
                volleyGson = new VolleyGson(HttpURLConnection.HTTP_UNAUTHORIZED);
            } else {

                try {
                    postServer.open(VOLLEY_SERVER_URL, false, authToken);
                    postServer.setTimeouts(5000, 10000);

                    postServer.addBasicParam(PARAM_VOLLEY_DATA, jsonPayload);

                    // finishVolley() turns the reply into the returned VolleyGson. The token check
                    // above uses TextUtils.isEmpty, which treats null the same as "".
                    volleyGson = postServer.finishVolley();

                } catch (IOException io) {
                    io.printStackTrace();
                    return new VolleyGson(HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
                }
            }
        } else {
            volleyGson = new VolleyGson(HttpURLConnection.HTTP_BAD_GATEWAY);
        }

        return volleyGson;
    }

    /**
     * Post MapLocation Message to server
     */
    public static int sendMapLocationMessage(Context context, HTTPAuthPost postService, String phone, String secret,
                                                                           String mapLocationMessage) {
        int serverSendMapLocationMessageState;

        // Offline gives 502 and an IOException gives 504; otherwise the result is whatever status
        // finishWithStatus() reports.
        if(checkConnection(context) == true) {
            // Same Basic credential as the search methods, but here it is sent only through
            // open(), not as a form parameter.
            final String authTemp = StringUtils.newStringUtf8(Base64.encodeBase64(
                    StringUtils.getBytesUtf8(phone + ":" + secret), false));

            if(TextUtils.isEmpty(authTemp)) {
                serverSendMapLocationMessageState = Constants.I2CON_UNAUTHORIZED;
            } else {
                try {
                    postService.open(SEND_MAP_MESSAGE_URI, false, authTemp);

                    postService.addBasicParam(PARAM_MAP_LOCATION_MESSAGE, mapLocationMessage);

                    serverSendMapLocationMessageState = postService.finishWithStatus();

                } catch (IOException e) {
                    e.printStackTrace();
                    return HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
                }
            }
        } else {
            serverSendMapLocationMessageState = HttpURLConnection.HTTP_BAD_GATEWAY;
        }

        return serverSendMapLocationMessageState;
    }

    public static FaceCallContact MapSync(HTTPAuthPost post, Context context, String phone, String key, String serverId) throws IOException {
        StringHttpResponse resp;
        FaceCallContact outgoingGServerResults;

        // Offline returns a contact carrying 502 instead of throwing, but an IOException from
        // open, the parameters or the finish call is not caught and reaches the caller.
        if(!checkConnection(context)) {
            outgoingGServerResults = new FaceCallContact(HttpURLConnection.HTTP_BAD_GATEWAY);
        } else {
            final String authTemp = StringUtils.newStringUtf8(Base64.encodeBase64(
                    StringUtils.getBytesUtf8(phone + ":" + key), false));

            post.open(CONTACT_MAP_INFO_URI, false, authTemp);
            post.addBasicParam(PARAM_AUTH_DATA, "Basic " + authTemp);
            post.addBasicParam(PARAM_MAP_ID_DATA, serverId);

            resp = post.finishWithStringHttpResponse();

            // On 200 the body is parsed as one FaceCallContact. Unparsable JSON gives a contact
            // carrying the status code, which here is 200.
            if(resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
                final Gson gson = new Gson();

                try {
                    outgoingGServerResults = gson.fromJson(resp.getResponse(), FaceCallContact.class);

                } catch (JsonSyntaxException jsonException) {
                    jsonException.printStackTrace();
                    outgoingGServerResults = new FaceCallContact(resp.getStatusCode());
                }
            } else {
                outgoingGServerResults = new FaceCallContact(resp.getStatusCode());
            }
        }

        return outgoingGServerResults;
    }

    /**
     * Sends {@code regId} to the I2con server.
     */
    public static boolean sendGCMRegistrationIdToBackend(HTTPAuthPost postService, Context context, String phone, String key, String deviceSN, String regId)
            throws IOException {
        StringHttpResponse resp;
        boolean sent = false;

        // Returns false without a request when offline or when regId is null or empty; only a 200
        // reply makes it true.
        if(checkConnection(context)) {
            if(TextUtils.isEmpty(regId)) {
                Log.d(TAG, "sendGCMRegistrationIdToBackend" + " failed - no regId");
            } else {
                final String authTemp = StringUtils.newStringUtf8(Base64.encodeBase64(
                        StringUtils.getBytesUtf8(phone + ":" + key), false));

                postService.open(GCM_URI, false, authTemp);
                postService.addBasicParam(PARAM_AUTH_DATA, "Basic " +  authTemp );
                postService.addBasicParam(PARAM_GCM_REG_ID_DATA, regId);
                // The device serial is sent as its own parameter next to the registration id.
                postService.addBasicParam(PARAM_GCM_DEVICE_SN__DATA, deviceSN);

                resp = postService.finishWithStringHttpResponse();

                int state = resp.getStatusCode();

                // 401 logs and returns false; any other non-200 status logs the body and throws
                // IOException.
                if(state == HttpURLConnection.HTTP_OK) {
                    sent = true;
                } else if(state == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.e(TAG, "Authentication exception in send GCM registration ID");
                } else {
                    Log.e(TAG, "Server error in sending reg ID: " + resp.getResponse());
                    throw  new IOException();
                }
            }
        }

        return sent;
    }


    /**
     * Send Notice of new I2con user installation
     */
    public static int registerNewAppUserNotification(HTTPAuthPost postService, Context context,  String phone,
                                                                          String key, String targetPhoneE164)
            throws IOException {

        StringHttpResponse resp;

        // Offline returns 502 directly. Once connected, the server's status is passed through
        // unchanged, and I/O failures propagate as IOException.
        if(!checkConnection(context)) {
            return HttpURLConnection.HTTP_BAD_GATEWAY;
        }
        final String authTemp = StringUtils.newStringUtf8(Base64.encodeBase64(
                StringUtils.getBytesUtf8(phone + ":" + key), false));

        postService.open(REGISTER_NEW_USER_NOTIFICATION_URI , false, authTemp);
        postService.addBasicParam(PARAM_AUTH_DATA, "Basic " +  authTemp );
        // The target number goes under the private PARAM_DESTINATION_PHONE_E164 name.
        postService.addBasicParam(PARAM_DESTINATION_PHONE_E164, targetPhoneE164);

        resp = postService.finishWithStringHttpResponse();

        return resp.getStatusCode();
    }

    public static byte[] downloadAvatarBuffer(String urlString, boolean relPath) {
        Bitmap bitmap = null;
        URL url;
        HttpURLConnection urlConnection = null;

        // A null or empty urlString skips the download, and every failure below is only logged;
        // both cases end in a null return.
        if (!TextUtils.isEmpty(urlString)) {
            try {

                // With relPath true, urlString is a storage key appended after GET_IMAGE_URI; with
                // false, it is used as a complete URL.
                if(relPath) {
                    url =  new URL(GET_IMAGE_URI + urlString);
                } else {
                    url = new URL(urlString);
                }

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(DOWLOAD_REQUEST_TIMEOUT_MS);

                urlConnection.connect();

                try {
                    // ImageResizer decodes a sampled bitmap straight from the stream. Catching
                    // OutOfMemoryError makes a too-large image give null, and the finally
                    // disconnects on every path out of the decode.
                    bitmap = ImageResizer.decodeSampledBitmapFromInputStream(urlConnection.getInputStream());
                } catch (OutOfMemoryError oome) {
                    Log.e(TAG, "OutOfMemoryError in downloadAvatarBuffer()");
                } finally {
                    urlConnection.disconnect();
                }

            } catch (final MalformedURLException e) {
                Log.e(TAG, "Malformed avatar URL: " + urlString);

            } catch (final IOException e) {
                Log.e(TAG, "Failed to download user avatar: " + urlString);

            } catch (Exception ex) {
                Log.e(TAG, "Exception in downloadAvatarBuffer()");
            }
        }

        if(bitmap == null) {
            return null;
        }

        byte[] resultB = null;

        try {
            // Initial capacity is width times height times 4, e.g. a 100 by 100 bitmap gives 40000
            // bytes; ByteArrayOutputStream grows beyond this if needed.
            ByteArrayOutputStream outB = new ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight() * 4);

            // The image is re-encoded as JPEG at quality 95, whatever format it was downloaded in.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outB);

            outB.flush();
            outB.close();

            // Recycling before toByteArray works because the JPEG bytes are already held in outB.
            bitmap.recycle();   //recycle the decoded bitmap to free up memory

            resultB =  outB.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError oome) {
            Log.e(TAG, "OutOfMemoryError in downloadAvatarBuffer()");
        }

        return resultB;
    }

    /**
     * Checks whether a network connection is available
     */
    public static boolean checkConnection(Context context) {
        // Only the active network is checked, and isConnectedOrConnecting also returns true while
        // a connection is still being set up; with no active network the result is false.
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo =
                connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    // Reads an InputStream and converts it to a String, in chunks of 8k
    private static String readIt(InputStream stream) throws IOException {
        // Bytes are decoded as UTF-8 whatever the response declares. read returns the number of
        // chars filled, so only that slice is appended, and the loop ends when read returns -1 at
        // end of stream.
        Reader reader = new InputStreamReader(stream, "UTF-8");

        StringBuilder buf = new StringBuilder(IO_BUFFER_SIZE);

        char[] cBuf = new char[IO_BUFFER_SIZE];

        for (int c = reader.read(cBuf); c != -1; c = reader.read(cBuf)) {
            buf.append(cBuf, 0, c);
        }

        return buf.toString();
    }

    /**
     * Downloads the image stored under the given key into the output stream
     * @return true if more than 1024 bytes were downloaded
     */
    public static boolean downloadUrlToStream(String urlString, final OutputStream outputStream) {
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        URL url;
        boolean downloaded = false;

        // An empty or null key closes the caller's stream, if given, and returns false without a
        // request.
        if (TextUtils.isEmpty(urlString)) {
            if(outputStream != null) {
                try {
                    outputStream.close();
                    return downloaded;
                } catch (IOException eq) {
                    eq.printStackTrace();
                }
            }
            return downloaded;
        }

        try {
            try {
                // Wrapped first, so the finally below closes the caller's stream on every return.
                out = new BufferedOutputStream(outputStream, IO_BUFFER_SIZE);
                // urlString is a storage key appended after GET_IMAGE_URI. A malformed URL is an
                // IOException, so it returns false through the catch below.
                url = new URL(GET_IMAGE_URI + urlString);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setConnectTimeout(DOWLOAD_REQUEST_TIMEOUT_MS);

                urlConnection.connect();

                in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);

            } catch (IOException e) {
                Log.e(TAG, "Error in downloadBitmap - " + e);
                return downloaded;
            }

            byte[] tempStorage = new byte[IO_BUFFER_SIZE];
            int bytesRead;

            int totalBytesRead = 0;

            // Copies in 8 KB chunks and counts the bytes; the total alone decides the result.
            while ((bytesRead = in.read(tempStorage)) != -1) {
                out.write(tempStorage, 0, bytesRead);

                totalBytesRead += bytesRead;
            }

            out.flush();

            // Only more than 1024 bytes counts as a download; e.g. exactly 1024 bytes returns
            // false even though they were written to the stream.
            if(totalBytesRead > 1024) {
                downloaded = true;
            } else {
                return downloaded;
            }

        } catch (IOException e) {
            Log.e(TAG, "Error in downloadBitmap - " + e);
            return false;
        } finally {
            // Cleanup runs on every return after the outer try opens. It disconnects and then
            // closes out and in, each close in its own try so that a failure to close one does not
            // skip the other.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return downloaded;
    }

}
