/*
 * Tests HttpImpl against a local HttpServer with two handlers. /echo reflects the method, query,
 * X-Key, Content-Type, Cookie and body as pipe-separated text. /lines streams the binary BODY with
 * no declared length. The tests cover an asynchronous send polled until IsEnd, synchronous sends,
 * reading a body of unknown length, cancelling, and errors from a bad status, a refused connection
 * and an unusable URL.
 */
package jp.obririx.android.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpImplTest {
    /**
     * Mixes blank lines, CR LF and the bytes 0x8b and 0xff, which are not valid UTF-8 on their
     * own. A reader that worked line by line or decoded text would change the bytes.
     */
    static final byte[] BODY = {'a', 'b', '\n', '\n', 'c', (byte) 0x8b, (byte) 0xff, '\r', '\n'};
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            var h = ex.getRequestHeaders();
            // Missing values print as "null", so a GET with only X-Key and a query echoes
            // "GET|a=1&b=2|v|null|null|".
            reply(ex, ex.getRequestMethod() + "|" + ex.getRequestURI().getQuery() + "|" + h.getFirst("X-Key")
                    + "|" + h.getFirst("Content-Type") + "|" + h.getFirst("Cookie") + "|" + body);
        });
        server.createContext("/lines", ex -> {
            // A length of 0 makes the server send the body chunked, with no Content-Length.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(BODY);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static void reply(HttpExchange ex, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /**
     * Binds a free port and closes the socket when the try block ends, so the returned port
     * normally has no listener. It is used wherever a refused connection is wanted.
     */
    static int closedPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void getWithQueryAndHeaderThenSyncPostWithBody() throws Exception {
        HttpImpl get = new HttpImpl(false);
        get.AddRequestHeader("X-Key", "v");
        // With the last flag false the data goes into the query string of a GET. The POST below
        // has the flag true, sends the data as the body, and the third argument arrives as the
        // Cookie header.
        assertEquals(0, get.SendRequest(base + "/echo", false, null, "a=1&b=2".getBytes(), false));
        // Polls up to 1000 times at 5 ms, about five seconds, for the asynchronous request to end.
        for (int i = 0; i < 1000 && !get.IsEnd(); i++) Thread.sleep(5);
        assertFalse(get.IsError());
        assertEquals(200, get.GetStatusCode());
        assertEquals("GET|a=1&b=2|v|null|null|", new String(get.GetReceivedData(), UTF_8));

        HttpImpl post = new HttpImpl(false);
        post.SetContentType("text/plain");
        post.SendRequestSync(base + "/echo", false, "s=1", "body".getBytes(), true);
        assertFalse(post.IsError());
        assertEquals("POST|null|null|text/plain|s=1|body", new String(post.GetReceivedData(), UTF_8));
        // The reported length must match the array that was actually returned.
        assertEquals(post.GetReceivedData().length, post.GetReceivedDataLength());
    }

    @Test
    public void unknownLengthKeepsBlankLinesAndBinaryBytes() {
        HttpImpl http = new HttpImpl(false);
        http.SendRequestSync(base + "/lines", false, null, null, false);
        assertFalse(http.IsError());
        assertArrayEquals(BODY, http.GetReceivedData());
        assertEquals(BODY.length, http.GetReceivedDataLength());
    }

    @Test
    public void cancelStopsOnlyAFixedLengthRead() {
        HttpImpl fixed = new HttpImpl(false);
        // When Cancel comes before the send, the fixed-length /echo read ends with ERR_CANCELED.
        // The unknown-length /lines read goes on to the end and reports no error.
        fixed.Cancel();
        fixed.SendRequestSync(base + "/echo", false, null, null, false);
        assertTrue(fixed.IsError());
        assertEquals(HttpImpl.ERR_CANCELED, fixed.GetLastError());

        HttpImpl lines = new HttpImpl(false);
        lines.Cancel();
        lines.SendRequestSync(base + "/lines", false, null, null, false);
        assertFalse(lines.IsError());
    }

    @Test
    public void errorStatusRefusedConnectionAndBadUrl() throws IOException {
        HttpImpl missing = new HttpImpl(false);
        missing.SendRequestSync(base + "/missing", false, null, null, false);
        assertTrue(missing.IsError());
        assertEquals(404, missing.GetStatusCode());
        assertEquals(HttpImpl.ERR_INVALID_STATUS_CODE, missing.GetLastError());

        HttpImpl refused = new HttpImpl(false);
        refused.SendRequestSync("http://127.0.0.1:" + closedPort() + "/echo", false, null, null, false);
        assertTrue(refused.IsError());
        assertEquals(HttpImpl.ERR_HTTP_CONNECT, refused.GetLastError());
        // The connection failure keeps its exception text alongside the error code.
        assertNotEquals("", refused.GetLastErrorExceptionStr());

        assertEquals(-1, new HttpImpl(false).SendRequest("nope://x", false, null, null, false));
    }
}
