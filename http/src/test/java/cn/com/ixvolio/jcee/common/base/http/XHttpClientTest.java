/*
 * Starts one loopback HTTP echo server for the whole class and sends requests to it through both
 * clients; the HTTPS test makes its own server. Echo keeps only the last request's Content-Type
 * and body, in shared fields, so each assertion on them must come directly after the call it
 * checks. The tests therefore depend on calls running one after another. The HTTPS test creates a
 * throwaway certificate with keytool and trusts it through JVM-wide trust-store properties, then
 * clears them in a finally block.
 */
package cn.com.ixvolio.jcee.common.base.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Runs XHttpClient and XHttpClientV2 against loopback servers that answer with the status named by
 * the path ("/" is 200, "/500" is 500) and echo the query of a GET or the body of a POST.
 */
public class XHttpClientTest {
    /**
     * In UTF-8 each of these characters is three bytes, which is why its form encoding below is
     * six %XX groups.
     */
    static final String CHINESE = "中文";

    /**
     * A fresh folder is made for each test and deleted afterwards; it holds the generated
     * keystore.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by every test; created in start and stopped in stop.
     */
    static Echo http;

    @BeforeClass
    public static void start() throws IOException {
        // Port 0 lets the OS choose a free port, and Echo.url reads the chosen port back.
        http = new Echo(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    @AfterClass
    public static void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        http.server.stop(0);
    }

    @Test
    public void formPostSendsFieldsOrBytesAndReadsStringOrBinary() throws Exception {
        // The bytes include 0 and 0xff, which are not valid UTF-8 text, so a string round trip
        // would not give them back unchanged.
        byte[] bytes = {0, 1, (byte) 0xff, 'x'};
        // Insertion order fixes the field order, so the expected body reads "a=1&b=…".
        Map<String, Object> form = new LinkedHashMap<String, Object>();
        form.put("a", "1");
        form.put("b", CHINESE);
        String encoded = "a=1&b=%E4%B8%AD%E6%96%87";
        // The assertion at 118 expects this byte array to go out as the raw request body and come
        // back unchanged as bytes.
        Map<String, Object> body = Collections.<String, Object>singletonMap("data", bytes);
        XHttpRequestPost request = new XHttpRequestPost(http.url("/"));
        // The same request object is run by both clients, so the expected "c=3" requires execute
        // to leave it reusable.
        request.add("c", "3");

        XHttpClient v1 = new XHttpClient();
        assertEquals(encoded, v1.post(http.url("/"), form).getStringResponse());
        // Checked right after the first form post, before the next request replaces the recorded
        // Content-Type.
        assertTrue(http.contentType.startsWith("application/x-www-form-urlencoded"));
        assertArrayEquals(bytes, v1.post(http.url("/"), body, XHttpRequest.BINARY).getBinaryResponse());
        assertEquals("c=3", v1.execute(request).getStringResponse());

        XHttpClientV2 v2 = new XHttpClientV2();
        assertEquals(encoded, v2.post(http.url("/"), form).getStringResponse());
        assertArrayEquals(bytes, v2.post(http.url("/"), body, XHttpRequest.BINARY).getBinaryResponse());
        assertEquals("c=3", v2.execute(request).getStringResponse());
    }

    @Test
    public void jsonPostKeepsChineseOverHttpAndHttps() throws Exception {
        String json = "{\"name\":\"" + CHINESE + "\"}";
        assertEquals(json, new XHttpClient().jsonPost(http.url("/"), json).getStringResponse());
        assertEquals(json, new String(http.body, "UTF-8"));

        File store = new File(tmp.getRoot(), "server.p12");
        // Taking keytool from java.home uses the running JVM's tool and does not depend on PATH.
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "1", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        // Stderr is merged into stdout, so draining this one stream stops keytool blocking on a
        // full pipe before waitFor.
        read(p.getInputStream());
        assertEquals(0, p.waitFor());

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(store);
        keyStore.load(in, "changeit".toCharArray());
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given; the server presents the generated certificate, and the
        // default trust settings and randomness are used.
        context.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        Echo https = new Echo(server);

        // The self-signed certificate is trusted only through these JVM-wide properties, so they
        // are set just for these calls.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try {
            assertEquals(json, new XHttpClient().jsonPost(https.url("/"), json).getStringResponse());
            assertEquals(json, new String(https.body, "UTF-8"));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
            // Only this test's HTTPS server is stopped here; the shared HTTP server is stopped in
            // stop.
            server.stop(0);
        }
    }

    @Test
    public void getSendsParametersInQuery() throws Exception {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("a", "1");
        // The value is an Integer; the expected "b=2" shows the client sends a value's string
        // form.
        params.put("b", 2);
        XHttpRequestGet request = new XHttpRequestGet(http.url("/"));
        request.add("c", 3);

        XHttpClient v1 = new XHttpClient();
        assertEquals("a=1&b=2", v1.get(http.url("/"), params).getStringResponse());
        assertEquals("c=3", v1.execute(request).getStringResponse());
        XHttpClientV2 v2 = new XHttpClientV2();
        assertEquals("a=1&b=2", v2.get(http.url("/"), params).getStringResponse());
        assertEquals("c=3", v2.execute(request).getStringResponse());

        // a value with the query's own characters reaches the server unchanged
        String value = "x&y=1 #%" + CHINESE;
        // The server echoes the raw, undecoded query, so decoding it here back to the original
        // value shows that &, =, space, # and % were percent-encoded.
        String query = v1.get(http.url("/"), Collections.<String, Object>singletonMap("q", value)).getStringResponse();
        assertEquals("q=" + value, URLDecoder.decode(query, "UTF-8"));
    }

    @Test
    public void multipartPostSendsTextPartsAndFile() throws Exception {
        Map<String, Object> fields = Collections.<String, Object>singletonMap("title", CHINESE);
        // Arguments are the text fields, the file part's name, its bytes, and the response type
        // STRING.
        XHttpResponse response = new XHttpClientV2().post(http.url("/"), fields, "upload",
                "file-content".getBytes("UTF-8"), XHttpRequest.STRING);

        assertTrue(http.contentType.startsWith("multipart/form-data"));
        String body = new String(http.body, "UTF-8");
        assertEquals(body, response.getStringResponse());
        // (?s) lets . match line breaks. Each part must have a header naming the field, a blank
        // CRLF line, the content and a closing CRLF.
        assertTrue(body, body.matches("(?s).*name=\"title\".*\r\n\r\n" + CHINESE + "\r\n.*"));
        assertTrue(body, body.matches("(?s).*name=\"upload\".*\r\n\r\nfile-content\r\n.*"));
    }

    /**
     * If a failed response kept its pooled connection, later v2 calls on the same route would wait
     * for a free one, and the timeout would fail the test.
     */
    @Test(timeout = 10000)
    public void errorStatusIsReportedAndReleasesPooledConnection() throws Exception {
        Map<String, Object> form = Collections.<String, Object>singletonMap("a", "1");
        XHttpResponse response = new XHttpClient().post(http.url("/500"), form);
        assertTrue(response.isFailed());
        assertEquals("500", response.getErrorCode());

        XHttpClientV2 v2 = new XHttpClientV2();
        // Three rounds of two posts make six error responses on one route, more than the
        // connection pool's default limit of two per route.
        for (int i = 0; i < 3; i++) {
            assertEquals("404", v2.post(http.url("/404"), form).getErrorCode());
            assertEquals("500", v2.post(http.url("/500"), form, "f", new byte[1], XHttpRequest.STRING).getErrorCode());
        }
        // A successful post after the failures shows that a pooled connection is still available.
        response = v2.post(http.url("/"), form);
        assertFalse(response.isFailed());
        assertEquals("a=1", response.getStringResponse());
    }

    /**
     * Reads until the stream ends, in 4096-byte chunks; used for keytool's output and for request
     * bodies.
     */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Records the last request's body and Content-Type.
     */
    static class Echo implements HttpHandler {
        /**
         * Each Echo owns and starts its server; the test stops it.
         */
        final HttpServer server;
        /**
         * Volatile because the server's dispatch thread writes these fields and the test thread
         * reads them after the response arrives.
         */
        volatile byte[] body;
        volatile String contentType;

        Echo(HttpServer server) {
            this.server = server;
            // The "/" context matches every path, so /404 and /500 also reach this handler.
            server.createContext("/", this);
            server.start();
        }

        String url(String path) {
            String scheme = server instanceof HttpsServer ? "https" : "http";
            return scheme + "://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            // "/" gives 200 and "/500" parses to 500; a path that is not a number throws
            // NumberFormatException.
            int status = path.length() > 1 ? Integer.parseInt(path.substring(1)) : 200;
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            body = read(exchange.getRequestBody());
            // getRawQuery returns null when there is no query, so every GET in these tests carries
            // parameters.
            byte[] answer = "GET".equals(exchange.getRequestMethod())
                    ? exchange.getRequestURI().getRawQuery().getBytes("UTF-8") : body;
            // An error status replaces the echo with a fixed "error" body.
            if (status != 200) {
                answer = "error".getBytes("UTF-8");
            }
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            // Headers with the exact length must be sent before the body is written.
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            // Closing ends the exchange so the client sees a complete response.
            exchange.close();
        }
    }
}
