/*
 * Posts through MultipartUtility to a JDK HttpServer on a loopback port chosen by the system. The
 * /register handler records the Authorization, Cookie and Content-Type headers and the raw body,
 * then answers with the status and reply set by the test. One test checks the wire format of a
 * form field and a file part and that a 200 reply parses into GsonUserRegistrationInfo. The other
 * checks that non-200 statuses come back as the sync code and that an empty 200 reply gives 504.
 * The server is created before and stopped after each test.
 */
package com.zalnomex.facecall.i2conSyncAdapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MultipartUtilityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private int status;
    private String reply;
    private String authorization, cookie, contentType;
    private byte[] body;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which post() later reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/register", exchange -> {
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            cookie = exchange.getRequestHeaders().getFirst("Cookie");
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            body = exchange.getRequestBody().readAllBytes();
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no response body, which is how the empty
            // replies are sent.
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private MultipartUtility post(boolean isAuthCookie, String credential) throws Exception {
        // The isAuthCookie flag picks the header: false sends the credential as "Basic"
        // Authorization, true sends it as the Cookie header, as the assertions show.
        return new MultipartUtility("http://127.0.0.1:" + server.getAddress().getPort() + "/register",
                isAuthCookie, credential);
    }

    @Test
    public void fieldsAndFilePartArriveAnd200IsParsed() throws Exception {
        File avatar = tmp.newFile("avatar.jpg");
        // Binary content, compared byte for byte once extracted from the received body.
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 0, 13, 10, 45, 45, (byte) 0xD9};
        Files.write(avatar.toPath(), image);
        status = 200;
        // The JSON is followed by a newline and more text, yet the fields below still parse.
        reply = "{\"mUsername\":\"ann@example.com\",\"mIconVersion\":3}\nignored";

        MultipartUtility multipart = post(false, "dG9rZW4=");
        multipart.addFormField("GsonUserRegistrationInfo", "{\"name\":\"Zoë\"}");
        multipart.addFilePart("48213", avatar);
        GsonUserRegistrationInfo result = multipart.finish();

        // The sync code is the HTTP status.
        assertEquals(Integer.valueOf(200), result.getSyncCode());
        assertEquals("ann@example.com", result.getUserName());
        assertEquals(Integer.valueOf(3), result.getIconVersion());
        assertEquals("Basic dG9rZW4=", authorization);

        // The body, read byte for byte, split at the boundary: preamble, two parts, closing "--".
        assertTrue(contentType.startsWith("multipart/form-data; boundary="));
        // The boundary is the text after "boundary=", which is 9 characters long.
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        // ISO-8859-1 maps each byte to one char, so the binary file survives the split; the -1
        // limit keeps trailing pieces, giving the empty preamble, the field, the file and the
        // closing piece.
        String[] parts = new String(body, StandardCharsets.ISO_8859_1).split("--" + boundary, -1);
        assertEquals(4, parts.length);
        assertEquals("--\r\n", parts[3]);
        String[] field = parts[1].split("\r\n\r\n", 2);
        assertTrue(field[0].contains("Content-Disposition: form-data; name=\"GsonUserRegistrationInfo\""));
        // Turning the chars back into bytes and decoding them as UTF-8 shows "Zoë" was sent as
        // UTF-8.
        assertEquals("{\"name\":\"Zoë\"}\r\n",
                new String(field[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        String[] file = parts[2].split("\r\n\r\n", 2);
        assertTrue(file[0].contains("name=\"48213\"; filename=\"avatar.jpg\""));
        byte[] fileContent = file[1].getBytes(StandardCharsets.ISO_8859_1);
        // The last two bytes are the line break before the next boundary and are cut off before
        // the comparison.
        assertArrayEquals(image, java.util.Arrays.copyOf(fileContent, fileContent.length - 2));
    }

    @Test
    public void otherStatusesComeBackAsTheCode() throws Exception {
        reply = "";
        status = 409;
        MultipartUtility multipart = post(true, "session=abc");
        multipart.addFormField("backup", "[]");
        // An empty 409 reply still yields a result object carrying 409.
        assertEquals(Integer.valueOf(409), multipart.finish().getSyncCode());
        // With isAuthCookie true, the credential arrives unchanged as the Cookie header.
        assertEquals("session=abc", cookie);

        status = 401;
        // A new MultipartUtility with no parts added still completes the request and reports 401.
        assertEquals(Integer.valueOf(401), post(true, "session=abc").finish().getSyncCode());

        // A 200 without a body cannot be parsed: 504, as HTTPAuthPost reports it.
        status = 200;
        assertEquals(Integer.valueOf(504), post(false, "dG9rZW4=").finish().getSyncCode());
    }
}
