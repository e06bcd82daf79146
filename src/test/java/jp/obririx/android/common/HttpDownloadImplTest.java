/*
 * Tests HttpDownloadImpl's resumable download against a local JDK HttpServer that serves the
 * ten-character FILE. The server answers a Range header with the tail of FILE from the requested
 * offset as a 206, unless honorRange is false. Each test either seeds the temp file
 * pack.downloadtmp in a TemporaryFolder or leaves it absent, runs a synchronous request, and then
 * checks the error state and the recorded Range headers. It also checks whether the data ended up
 * in pack.bin or stayed in the temp file. The server's handler thread and the test thread share
 * ranges and honorRange, which is why one is a copy-on-write list and the other is volatile.
 */
package jp.obririx.android.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloadImplTest {
    static final String FILE = "0123456789";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Holds each request's Range header in arrival order, or the string "null" when there is none.
     * It is copy-on-write because the handler thread appends while the test thread reads.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server's handler thread reads it while a test method sets it.
     */
    private volatile boolean honorRange = true;
    private HttpServer server;
    private String url, dir;
    private File done, part;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back when url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Takes the start offset from "bytes=N-…". For "bytes=4-10" from is 4, the reply is
            // "456789" and the status is 206. With no header or with honorRange false, from is 0
            // and the whole file goes out as a 200.
            int from = range != null && honorRange ? Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1")) : 0;
            byte[] b = FILE.substring(from).getBytes(UTF_8);
            ex.sendResponseHeaders(from > 0 ? 206 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
        done = new File(folder.getRoot(), "pack.bin");
        part = new File(folder.getRoot(), "pack.downloadtmp");
        // Keeps a trailing separator; failedRenameIsReported appends "no/such/" straight onto it.
        dir = folder.getRoot() + File.separator;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Writes partContent into the temp file only when it is non-null, and cancels before the
     * request when asked. Then it runs the request synchronously and returns the instance so its
     * state can be asserted.
     */
    private HttpDownloadImpl download(String from, String partContent, boolean cancel) throws IOException {
        if (partContent != null) Files.writeString(part.toPath(), partContent);
        HttpDownloadImpl dl = new HttpDownloadImpl(dir, dir, "pack", "bin", FILE.length(), false);
        if (cancel) dl.Cancel();
        dl.SendRequestSync(from, false, null, null, false);
        return dl;
    }

    @Test
    public void resumesFromTempFileWithRange() throws IOException {
        HttpDownloadImpl dl = download(url, "0123", false);
        assertFalse(dl.IsError());
        // The four bytes already in the temp file make the request start at offset 4. It ends at
        // 10, the expected length given to the constructor.
        assertEquals(List.of("bytes=4-10"), ranges);
        assertEquals(206, dl.GetStatusCode());
        assertEquals(FILE, Files.readString(done.toPath()));
        assertFalse(part.exists());
    }

    @Test
    public void startsOverWhenRangeIsAnsweredWithWholeFile() throws IOException {
        honorRange = false;
        HttpDownloadImpl dl = download(url, "xyz", false);
        assertFalse(dl.IsError());
        // The server ignores the range and sends all ten bytes with a 200. The final file holds
        // exactly FILE, so the stale "xyz" was thrown away rather than having data appended to it.
        assertEquals(List.of("bytes=3-10"), ranges);
        assertEquals(FILE, Files.readString(done.toPath()));
    }

    @Test
    public void completeTempFileIsOnlyRenamed() throws IOException {
        // Nothing listens on closedPort, so success here shows that no request was made. A temp
        // file that already has the expected length is just moved to pack.bin.
        HttpDownloadImpl dl = download("http://127.0.0.1:" + HttpImplTest.closedPort() + "/file", FILE, false);
        assertFalse(dl.IsError());
        assertEquals(FILE, Files.readString(done.toPath()));
        assertFalse(part.exists());
    }

    @Test
    public void failedOrCancelledDownloadLeavesNoFinalFile() throws IOException {
        HttpDownloadImpl missing = download(url.replace("file", "missing"), null, false);
        assertTrue(missing.IsError());
        assertEquals(HttpImpl.ERR_INVALID_STATUS_CODE, missing.GetLastError());

        HttpDownloadImpl cancelled = download(url, null, true);
        assertTrue(cancelled.IsError());
        assertEquals(HttpImpl.ERR_CANCELED, cancelled.GetLastError());
        // Cancelling leaves the temp file in place and never produces the final file.
        assertTrue(part.exists());
        assertFalse(done.exists());
    }

    @Test
    public void stoppedDownloadKeepsItsTempFileAndReportsFailure() throws IOException {
        HttpDownloadImpl dl = new HttpDownloadImpl(dir, dir, "pack", "bin", FILE.length(), false);
        server.createContext("/stop", ex -> {
            ex.sendResponseHeaders(200, FILE.length());
            ex.getResponseBody().write(FILE.substring(0, 4).getBytes(UTF_8));
            ex.getResponseBody().flush();
            // Sets the stop flag from the server thread after the first four bytes have been
            // flushed, so the download is interrupted partway through the body.
            dl.mIsDownloadStop = true;
            ex.getResponseBody().write(FILE.substring(4).getBytes(UTF_8));
            ex.close();
        });
        dl.SendRequestSync(url.replace("file", "stop"), false, null, null, false);
        assertTrue(dl.IsError());
        assertTrue(part.exists());
        assertFalse(done.exists());
    }

    @Test
    public void failedRenameIsReported() throws IOException {
        // The final directory does not exist while the temp directory does. The data lands in the
        // temp file, but moving it fails with ERR_IO_ERROR and the temp file is kept.
        HttpDownloadImpl dl = new HttpDownloadImpl(dir + "no/such/", dir, "pack", "bin", FILE.length(), false);
        dl.SendRequestSync(url, false, null, null, false);
        assertTrue(dl.IsError());
        assertEquals(HttpImpl.ERR_IO_ERROR, dl.GetLastError());
        assertTrue(part.exists());
    }

    @Test
    public void secondFileSetOnTheSameObjectIsNotResumedFromTheFirst() throws IOException {
        Files.writeString(part.toPath(), "0123");
        HttpDownloadImpl dl = new HttpDownloadImpl(dir, dir, "pack", "bin", FILE.length(), false);
        // An unsupported scheme returns -1 at once. After SetFileName switches to other.bin, the
        // "0123" temp file that belongs to pack must not be resumed, so the single request carries
        // no Range header.
        assertEquals(-1, dl.SendRequest("nope://x", false, null, null, false));
        dl.SetFileName("other", "bin");
        dl.SendRequestSync(url, false, null, null, false);
        assertEquals(List.of("null"), ranges);
        assertEquals(FILE, Files.readString(new File(folder.getRoot(), "other.bin").toPath()));
    }
}
