// Stands in for the FaceCall backend server (NetworkUtilities.BASE_URL, and the web-login page
// that AuthenticationActivity opens): a small working replacement on loopback, built on the JDK's
// com.sun.net.httpserver, that keeps its state in memory.
package com.zalnomex.facecall.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalnomex.facecall.i2conSyncAdapter.CompanyContact;
import com.zalnomex.facecall.i2conSyncAdapter.FaceCallContact;
import com.zalnomex.facecall.i2conSyncAdapter.GsonUserRegistrationInfo;
import com.zalnomex.facecall.i2conSyncAdapter.I2conContact;
import com.zalnomex.facecall.i2conSyncAdapter.MapLocationMessage;
import com.zalnomex.facecall.i2conSyncAdapter.VolleyGson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The FaceCall server: registration, profiles, contact search, ringer modes, location messages,
 * backups and images, answered as the app reads them. A 200 carries one line of JSON (at least
 * "{}"), with names and descriptions in plain text; refusals are 401 (credential not accepted),
 * 409 (e-mail already registered), 412 (number already registered) and 417 (user does not exist).
 *
 * Credentials, as the app sends them:
 * - the Google token, "Authorization: Basic token" (/register, /login, /profile, /goog), as the
 *   GoogleAuthUtil stand-in makes it: Base64 of "account:scope". The account is the user's e-mail.
 * - "Authorization: Basic base64(user:millis:HMAC)", as User.hashSearchPassword makes it (and
 *   User.hashGCMRegistrationPassword for /gcmregistrar); the server computes the HMAC again. The
 *   user is an e-mail or E.164 number (/search, /fetch, /mapinfo, /notifyoninstall), or the
 *   web-login cookie (/sendlocation).
 * - the web-login cookie fcsession=..., set by the page at /authenticate (/backup).
 *
 * Pushes the real server sends through GCM are kept as {@link Notice}s.
 */
public class FaceCallServer implements HttpHandler {

    /** The system property NetworkUtilities reads its BASE_URL from. */
    public static final String BASE_URL_PROPERTY = "facecall.base_url";

    /** The HMAC keys User.java signs the search and GCM-registration passwords with. */
    private static final String SEARCH_KEY = "SEARCH_KEY_PREFIX_PLACEHOLDER.SSUnexpected";
    private static final String GCM_KEY = "PROFILE_KEY_PREFIX_PLACEHOLDER.PVUnexpected";
    private static final String SESSION_COOKIE = "fcsession";
    /** FaceCallContact.contactType of a FaceCall user. */
    private static final int FACECALL_CONTACT = 2;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final String LOGIN_FORM = "<html><body><form method=\"post\" action=\"/authenticate\">"
            + "FaceCall e-mail <input name=\"email\"> <input type=\"submit\" value=\"Sign in\"></form></body></html>";

    private static FaceCallServer shared;

    /** A registered user. */
    public static class Member {
        public long serverId;
        public String email, name, mobileNational, mobileE164;
        public Long countryCode;
        public String iconKey;
        public int iconVersion;
        /** Raised on every profile change, so contacts know when to update. */
        public int syncVersion = 1;
        public String latitude, longitude, locationDesc;
        public Integer ringerMode;
        public String gcmRegId;
        /** Server ids of the FaceCall contacts backed up. */
        public List<Long> backup = new ArrayList<>();
    }

    /** A push the real server sends through GCM: recipient's server id and the message's data. */
    public static class Notice {
        public final long to;
        public final Map<String, String> extras = new LinkedHashMap<>();

        Notice(long to, String messageType) {
            this.to = to;
            extras.put("message_type", messageType);
        }
    }

    /** A refusal, answered with its status and "{}". */
    private static class Refused extends RuntimeException {
        final int status;

        Refused(int status) {
            super(null, null, false, false);
            this.status = status;
        }
    }

    /** One request: form, query and multipart text fields in params, multipart files in files. */
    private static class Request {
        String method, path, auth, cookie;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
    }

    private final HttpServer http;
    private final String baseUrl;
    private final Map<Long, Member> byId = new LinkedHashMap<>();
    private final Map<String, Member> byEmail = new HashMap<>();
    private final Map<String, Member> byE164 = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, Member> sessions = new HashMap<>();
    /** Numbers recommended through /notifyoninstall and the server ids of who recommended them. */
    private final Map<String, List<Long>> recommended = new HashMap<>();
    private final List<CompanyContact> companies = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private long nextServerId = 1001;

    private FaceCallServer(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", this);
        http.start();
        baseUrl = "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort();
    }

    /** Starts a server on the loopback port given, or on a free one for 0. */
    public static FaceCallServer start(int port) throws IOException {
        return new FaceCallServer(port);
    }

    /**
     * The one server of this class loader, started on a free port the first time, whose URL is then
     * put in the facecall.base_url property. NetworkUtilities reads the property once, when it is
     * loaded, so call this before NetworkUtilities is touched.
     */
    public static synchronized FaceCallServer shared() throws IOException {
        if (shared == null) {
            shared = start(0);
            System.setProperty(BASE_URL_PROPERTY, shared.baseUrl());
        }
        return shared;
    }

    /** Runs a server on the port given as the first argument until the process is ended. */
    public static void main(String[] args) throws IOException {
        FaceCallServer server = start(Integer.parseInt(args[0]));
        System.out.println("FaceCall server replacement at " + server.baseUrl()
                + " (run the app with -D" + BASE_URL_PROPERTY + "=" + server.baseUrl() + ")");
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
    }

    /** The user registered with this e-mail or E.164 number, or null. */
    public synchronized Member member(String emailOrE164) {
        Member m = byEmail.get(emailOrE164);
        return m != null ? m : byE164.get(emailOrE164);
    }

    /** The pushes sent so far, oldest first. */
    public synchronized List<Notice> notices() {
        return new ArrayList<>(notices);
    }

    /** Signs the user in as the web-login page does; returns the cookie, or null for an unknown e-mail. */
    public synchronized String webLogin(String email) {
        Member m = byEmail.get(email);
        if (m == null)
            return null;
        String id = UUID.randomUUID().toString();
        sessions.put(id, m);
        return SESSION_COOKIE + "=" + id;
    }

    /** Stores an image under a URL-safe key, served by /bucket?key=. */
    public synchronized void putImage(String key, byte[] image) {
        images.put(key, image);
    }

    /** Adds a company to the directory that /websearch searches. */
    public synchronized void addCompany(CompanyContact company) {
        companies.add(company);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        int status = HttpURLConnection.HTTP_OK;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Request r = read(exchange);
            if (r.path.startsWith("/bucket")) {
                // Google+ photo URLs (see gplus) carry the key in the path.
                out = images.get(r.path.length() > 8 ? r.path.substring(8) : r.params.get("key"));
                if (out == null)
                    throw new Refused(HttpURLConnection.HTTP_NOT_FOUND);
                type = "image/jpeg";
            } else if (r.path.equals("/authenticate")) {
                type = "text/html; charset=utf-8";
                String page = LOGIN_FORM;
                if (r.method.equals("POST")) {
                    String cookie = webLogin(r.params.get("email"));
                    if (cookie == null) {
                        status = HttpURLConnection.HTTP_UNAUTHORIZED;
                    } else {
                        exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
                        page = "<html><body>Signed in to FaceCall.</body></html>";
                    }
                }
                out = page.getBytes(UTF_8);
            } else {
                out = answer(r).getBytes(UTF_8);
            }
        } catch (Refused e) {
            status = e.status;
            out = "{}".getBytes(UTF_8);
        } catch (RuntimeException e) {
            status = HttpURLConnection.HTTP_BAD_REQUEST;
            out = "{}".getBytes(UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** The JSON body of a 200 for every endpoint but /bucket and /authenticate. */
    private String answer(Request r) {
        switch (r.path) {
            case "/register":
                return register(r);
            case "/login":
                return GSON.toJson(profile(tokenMember(r.auth)));
            case "/profile":
                return updateProfile(r);
            case "/search":
                return search(r);
            case "/fetch": {
                known(signedUser(r.auth, SEARCH_KEY));
                String[] phones = GSON.fromJson(r.params.get("phones"), String[].class);
                Member m = phones.length == 0 ? null : byE164.get(phones[0]);
                // No serverId tells the app the number is not a FaceCall user.
                return m == null ? "{}" : GSON.toJson(i2con(m));
            }
            case "/gplus":
                return gplus(r.params.get("name"));
            case "/websearch":
                return websearch(r);
            case "/goog":
                return volley(r);
            case "/sendlocation":
                return sendLocation(r);
            case "/mapinfo": {
                known(signedUser(r.auth, SEARCH_KEY));
                Member m = byId.get(Long.valueOf(r.params.get("mapid")));
                if (m == null)
                    throw new Refused(417);
                return GSON.toJson(contact(m));
            }
            case "/notifyoninstall": {
                Member from = known(signedUser(r.auth, SEARCH_KEY));
                recommended.computeIfAbsent(r.params.get("destination.e164"), k -> new ArrayList<>())
                        .add(from.serverId);
                return "{}";
            }
            case "/gcmregistrar":
                known(signedUser(r.auth, GCM_KEY)).gcmRegId = r.params.get("gcmRegId");
                return "{}";
            case "/backup":
                return backup(r);
            default:
                throw new Refused(HttpURLConnection.HTTP_NOT_FOUND);
        }
    }

    private String register(Request r) {
        GsonUserRegistrationInfo in = GSON.fromJson(r.params.get("GsonUserRegistrationInfo"),
                GsonUserRegistrationInfo.class);
        // The token must be made for the account being registered.
        if (!tokenAccount(r.auth).equals(in.getUserName()))
            throw new Refused(HttpURLConnection.HTTP_UNAUTHORIZED);
        if (byEmail.containsKey(in.getUserName()))
            throw new Refused(HttpURLConnection.HTTP_CONFLICT);
        if (byE164.containsKey(in.getmMobileE164()))
            throw new Refused(HttpURLConnection.HTTP_PRECON_FAILED);
        Member m = new Member();
        m.serverId = nextServerId++;
        m.email = in.getUserName();
        m.name = in.getDispalyname(true);
        m.mobileNational = in.getmMobileNational();
        m.mobileE164 = in.getmMobileE164();
        m.countryCode = countryCode(m.mobileE164);
        // The avatar's file part is named by its size in bytes.
        for (byte[] avatar : r.files.values())
            newAvatar(m, avatar);
        byId.put(m.serverId, m);
        byEmail.put(m.email, m);
        byE164.put(m.mobileE164, m);
        List<Long> recommenders = recommended.remove(m.mobileE164);
        if (recommenders != null) {
            for (Long to : recommenders)
                contactNotice(to, "registered.info", m);
        }
        return GSON.toJson(profile(m));
    }

    /**
     * Applies the fields the app sends (only the changed ones; mIconKey holds its local file path,
     * the new avatar comes as part fileUpload), tells the listed FaceCall contacts, and answers the
     * whole profile.
     */
    private String updateProfile(Request r) {
        Member m = tokenMember(r.auth);
        GsonUserRegistrationInfo in = GSON.fromJson(r.params.get("GsonUserRegistrationInfo"),
                GsonUserRegistrationInfo.class);
        boolean changed = false;
        if (r.files.containsKey("fileUpload")) {
            newAvatar(m, r.files.get("fileUpload"));
            changed = true;
        }
        if (!in.getDispalyname(false).isEmpty()) {
            m.name = in.getDispalyname(true);
            changed = true;
        }
        if (in.getLatitude() != null) {
            m.latitude = in.getLatitude();
            m.longitude = in.getLongitude();
            changed = true;
        }
        if (!in.getLocationDescription(false).isEmpty()) {
            m.locationDesc = in.getLocationDescription(true);
            changed = true;
        }
        if (changed)
            m.syncVersion++;
        for (Long to : in.getupdateFCCList())
            contactNotice(to, "profile.info", m);
        return GSON.toJson(profile(m));
    }

    /** Answers the FaceCall users among the contacts asked (an array, or a single contact). */
    private String search(Request r) {
        known(signedUser(r.auth, SEARCH_KEY));
        String phones = r.params.get("phones").trim();
        List<FaceCallContact> asked = new ArrayList<>();
        if (phones.startsWith("["))
            asked = GSON.fromJson(phones, new TypeToken<List<FaceCallContact>>() {}.getType());
        else
            asked.add(GSON.fromJson(phones, FaceCallContact.class));
        List<FaceCallContact> found = new ArrayList<>();
        for (FaceCallContact c : asked) {
            Member m = byE164.get(c.getMobileE164());
            if (m != null)
                found.add(contact(m));
        }
        return GSON.toJson(found);
    }

    /**
     * URLs of the avatars of users whose name contains the one asked. As on Google+, the size is the
     * value after the first '=' (the app asks for 300).
     */
    private String gplus(String name) {
        List<String> urls = new ArrayList<>();
        for (Member m : byId.values()) {
            if (m.iconKey != null && m.name.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)))
                urls.add(baseUrl + "/bucket/" + m.iconKey + "?sz=50");
        }
        return GSON.toJson(urls);
    }

    private String websearch(Request r) {
        String query = new String(Base64.decodeBase64(r.params.get("websearch")), UTF_8).toLowerCase(Locale.ROOT);
        List<CompanyContact> found = new ArrayList<>();
        for (CompanyContact c : companies) {
            if (c.getDepartmentName().toLowerCase(Locale.ROOT).contains(query))
                found.add(c);
        }
        return GSON.toJson(found);
    }

    /** commandType 1 publishes the caller's ringer mode; 0 asks for that of requestServerId. */
    private String volley(Request r) {
        Member m = tokenMember(r.auth);
        VolleyGson in = GSON.fromJson(r.params.get("volley"), VolleyGson.class);
        VolleyGson out = new VolleyGson();
        out.setCommandType(in.getCommandType());
        out.setCommandName(in.getCommandName());
        if (in.getCommandType() == 1) {
            m.ringerMode = in.getRingerMode();
        } else {
            m = byId.get(in.getRequestServerId());
            if (m == null)
                throw new Refused(417);
            out.setRequestServerId(m.serverId);
        }
        out.setRingerMode(m.ringerMode);
        return GSON.toJson(out);
    }

    /** Passes the location message on to each recipient that is a FaceCall user. */
    private String sendLocation(Request r) {
        Member from = session(signedUser(r.auth, SEARCH_KEY));
        MapLocationMessage message = GSON.fromJson(r.params.get("MapLocationMessage"), MapLocationMessage.class);
        int sent = 0;
        for (Long to : message.getRecipients()) {
            if (byId.containsKey(to)) {
                Notice n = new Notice(to, "map.location");
                n.extras.put("loc_latitude", message.getLatitude());
                n.extras.put("loc_longitude", message.getLongitude());
                n.extras.put("location_description", message.getLocationDescription(false));
                n.extras.put("sync_time", String.valueOf(message.getSentTimeUTC()));
                n.extras.put("sender_name", base64(from.name));
                n.extras.put("sender_mobile_e164", from.mobileE164);
                notices.add(n);
                sent++;
            }
        }
        if (sent == 0)
            throw new Refused(417);
        return "{}";
    }

    /** POST keeps the backupContacts list of the signed-in user; GET answers those contacts now. */
    private String backup(Request r) {
        Member m = session(r.cookie);
        if (r.method.equals("POST")) {
            List<Long> ids = GSON.fromJson(r.params.get("backups"), I2conContact.class).getbackupContacts();
            m.backup = ids == null ? new ArrayList<Long>() : new ArrayList<>(ids);
            return "{}";
        }
        List<I2conContact> contacts = new ArrayList<>();
        for (Long id : m.backup) {
            if (byId.containsKey(id))
                contacts.add(i2con(byId.get(id)));
        }
        return GSON.toJson(contacts);
    }

    /** The account a Google token is made for: the text before the first ':' of the decoded token. */
    private static String tokenAccount(String token) {
        String plain = token == null ? "" : new String(Base64.decodeBase64(token), UTF_8);
        if (plain.indexOf(':') < 1)
            throw new Refused(HttpURLConnection.HTTP_UNAUTHORIZED);
        return plain.substring(0, plain.indexOf(':'));
    }

    /** The registered user a Google token is made for. */
    private Member tokenMember(String token) {
        Member m = byEmail.get(tokenAccount(token));
        if (m == null)
            throw new Refused(417);
        return m;
    }

    /**
     * Checks "Basic base64(user:millis:HMAC)" by computing the HMAC of "user@millis" with the key
     * again, and returns the user (the text before the first ':').
     */
    private static String signedUser(String auth, String key) {
        String plain = auth == null ? "" : new String(Base64.decodeBase64(auth), UTF_8);
        int i = plain.indexOf(':');
        int j = plain.indexOf(':', i + 1);
        if (i < 0 || j < 0 || !plain.substring(j + 1).equals(
                hmac(key, plain.substring(0, i) + "@" + plain.substring(i + 1, j))))
            throw new Refused(HttpURLConnection.HTTP_UNAUTHORIZED);
        return plain.substring(0, i);
    }

    private Member known(String emailOrE164) {
        Member m = member(emailOrE164);
        if (m == null)
            throw new Refused(417);
        return m;
    }

    /** The user signed in by the web-login cookie among these cookies; 401 sends the app to log in. */
    private Member session(String cookies) {
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair[0].equals(SESSION_COOKIE) && pair.length == 2 && sessions.containsKey(pair[1]))
                    return sessions.get(pair[1]);
            }
        }
        throw new Refused(HttpURLConnection.HTTP_UNAUTHORIZED);
    }

    private void newAvatar(Member m, byte[] image) {
        m.iconVersion++;
        m.iconKey = "av" + m.serverId + "v" + m.iconVersion;
        images.put(m.iconKey, image);
    }

    /** The push that adds or updates the FaceCall contact m at user to: its FaceCallContact JSON
     * with Base64 name and description, without the outer braces and with '"' written as '@'. */
    private void contactNotice(long to, String messageType, Member m) {
        if (!byId.containsKey(to))
            return;
        FaceCallContact c = contact(m);
        c.setDisplayName(base64(m.name));
        c.setLocationDescription(base64(m.locationDesc));
        String json = GSON.toJson(c);
        Notice n = new Notice(to, messageType);
        n.extras.put("new_contact_info", json.substring(1, json.length() - 1).replace('"', '@'));
        notices.add(n);
    }

    private static GsonUserRegistrationInfo profile(Member m) {
        return new GsonUserRegistrationInfo(m.email, m.name, m.mobileNational, m.mobileE164, m.countryCode,
                m.iconKey, m.iconVersion, m.latitude, m.longitude, m.locationDesc);
    }

    private static FaceCallContact contact(Member m) {
        FaceCallContact c = new FaceCallContact(m.mobileNational, m.mobileE164, null, null, m.name, m.iconKey,
                null, FACECALL_CONTACT, m.countryCode, m.serverId, m.syncVersion);
        c.setLocation(number(m.latitude), number(m.longitude));
        c.setLocationDescription(m.locationDesc);
        return c;
    }

    private static I2conContact i2con(Member m) {
        I2conContact c = new I2conContact(m.name, m.mobileE164, m.iconKey, m.serverId, m.syncVersion);
        c.setLocation(number(m.latitude), number(m.longitude));
        c.setLocationDescription(m.locationDesc);
        return c;
    }

    private static Double number(String s) {
        return s == null ? null : Double.valueOf(s);
    }

    private static Long countryCode(String e164) {
        try {
            return (long) PhoneNumberUtil.getInstance().parse(e164, null).getCountryCode();
        } catch (NumberParseException e) {
            return null;
        }
    }

    private static String base64(String text) {
        return text == null ? null : Base64.encodeBase64String(text.getBytes(UTF_8));
    }

    private static String hmac(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA1"));
            return Base64.encodeBase64String(mac.doFinal(data.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        r.auth = auth == null ? null : auth.replaceFirst("^Basic", "").trim();
        r.cookie = exchange.getRequestHeaders().getFirst("Cookie");
        readForm(r.params, exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data"))
            readMultipart(r, body, type.replaceFirst(".*boundary=\"?([^\";]+).*", "$1"));
        else
            readForm(r.params, new String(body, UTF_8));
        return r;
    }

    private static void readForm(Map<String, String> params, String form) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
        }
    }

    /** Parts are "--boundary", CRLF-separated headers, an empty line, the content and a CRLF. */
    private static void readMultipart(Request r, byte[] body, String boundary) {
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int start = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(start < 0 ? "" : part.substring(0, start));
            if (!name.find())
                continue;
            byte[] content = part.substring(start + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0))
                    .getBytes(ISO_8859_1);
            if (part.substring(0, start).contains("filename="))
                r.files.put(name.group(1), content);
            else
                r.params.put(name.group(1), new String(content, UTF_8));
        }
    }
}
