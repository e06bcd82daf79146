/*
 * Robolectric tests of DownloaderManager.DownloadCheck, which is polled until the main expansion
 * file is ready. Each test puts a size and SHA-1 for that file into the package meta-data. With an
 * ObbDownload.url asset, the manager fetches the file from a local HttpServer, checks its hash and
 * writes a .sha1 sidecar; without one, it starts DownloaderActivity for a result. The tests cover
 * a paused download, a wrong hash, a refused connection and a licence refusal.
 */
package jp.obririx.ExpansionDownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.obririx.AndroidUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloaderManagerTest {
    private static final byte[] OBB = "the main expansion file".getBytes(StandardCharsets.UTF_8);
    /**
     * Counts every request, 404s included, so a repeated fetch shows in the totals.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Counted down by the first test to let its held first response go out.
     */
    private final CountDownLatch firstRequestHeld = new CountDownLatch(1);
    private HttpServer server;
    private ActivityController<GameActivity> controller;
    private GameActivity activity;

    /** DownloaderManager keeps its state in statics for the life of the process; each test is a new process. */
    @Before
    public void startGame() throws Exception {
        // Both ready flags are cleared so that no test starts with a file already marked ready.
        for (String name : new String[] {"mObb0IsReady", "mObb1IsReady"}) {
            Field f = DownloaderManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, false);
        }
        // The same result call that GameActivity.onActivityResult makes, here for 20573, is fed to
        // the manager's statics before the activity is built.
        DownloaderManager.onActivityResult(20573);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
        // The OBB dir outlives the test.
        new File(AndroidUtil.getMainExpansionFilePath(activity)).delete();
        // The sidecar goes too, so no later test finds a file and its recorded hash already in
        // place.
        new File(AndroidUtil.getMainExpansionFilePath(activity) + ".sha1").delete();
    }

    /**
     * Lower-case hex with two digits per byte: %02x pads, so byte 0x0a gives 0a; this is the form
     * put into FileHashObb0.
     */
    private static String sha1(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The main file's meta-data, an ObbDownload.url asset naming a 127.0.0.1 server, and that server. */
    private void serveMainFile(final byte[] body, String hash, final boolean holdFirst) throws Exception {
        // The installed package's meta-data Bundle is changed in place, so lookups through the
        // package manager see these values.
        Bundle meta = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        meta.putString("FileSizeObb0", String.valueOf(body.length));
        meta.putString("FileHashObb0", hash);
        // Only this path answers 200, so a download succeeds only if the manager asks for this
        // exact name, hash included, under the asset's /obb base.
        final String path = "/obb/Main_Dev-260Series_" + hash + ".obb";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so a held first request can't block the
        // second.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // incrementAndGet runs before the && test, so every request is counted even when
            // holdFirst is false.
            if (requests.incrementAndGet() == 1 && holdFirst) {
                try { firstRequestHeld.await(); } catch (InterruptedException e) { }
            }
            boolean found = exchange.getRequestURI().getPath().equals(path);
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // The app ships no such asset; a test one is added to the activity's assets.
        File apk = File.createTempFile("assets", ".apk");
        // A temporary zip with an assets/ entry is added as an extra asset path, where the
        // AssetManager finds ObbDownload.url.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/ObbDownload.url"));
            zip.write(("http://127.0.0.1:" + server.getAddress().getPort() + "/obb").getBytes(StandardCharsets.UTF_8));
        }
        activity.getResources().getAssets().addAssetPath(apk.getPath());
    }

    /**
     * Polls up to 400 times at 50 ms, about 20 s, idling the main looper each round so that
     * dialogs posted from other threads get shown; the last assert fails the test on timeout.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadsThroughTheUrlAssetAcrossPauseAndResume() throws Exception {
        // Large enough that hashing it takes a while: checks polled meanwhile must not fetch it again.
        byte[] body = new byte[32 << 20];
        // 32 << 20 is 33554432 bytes; Random(7) makes the same body, and so the same hash, on
        // every run.
        new Random(7).nextBytes(body);
        String hash = sha1(body);
        serveMainFile(body, hash, true);
        File obb = new File(AndroidUtil.getMainExpansionFilePath(activity));
        File sidecar = new File(obb.getPath() + ".sha1");

        assertFalse(DownloaderManager.DownloadCheck(activity));
        await(() -> requests.get() == 1);
        // The pause comes while the first response is still held back; the count of two at the end
        // shows that the resume sent a fresh request.
        controller.pause();
        Thread.sleep(1500); // longer than one poll of the download
        firstRequestHeld.countDown();
        controller.resume();

        // Polled as the engine polls it from its own thread, every millisecond, until it answers true.
        for (long end = System.currentTimeMillis() + 20000; !DownloaderManager.DownloadCheck(activity) && System.currentTimeMillis() < end; ) {
            Thread.sleep(1);
        }
        // The sidecar's bytes must equal the hex string exactly, with no newline or other text.
        assertArrayEquals(body, Files.readAllBytes(obb.toPath()));
        assertEquals(hash, new String(Files.readAllBytes(sidecar.toPath()), StandardCharsets.UTF_8));
        assertEquals(2, requests.get()); // one a resume
    }

    @Test
    public void aDownloadWithAnotherHashIsRemovedAndReported() throws Exception {
        // Flipping the low bit of the first byte keeps the length given in FileSizeObb0 but
        // changes the SHA-1, so only the hash check can reject it.
        byte[] other = OBB.clone();
        other[0] ^= 1;
        serveMainFile(other, sha1(OBB), false);
        File obb = new File(AndroidUtil.getMainExpansionFilePath(activity));

        assertFalse(DownloaderManager.DownloadCheck(activity));
        // ProgressDialog extends AlertDialog, so it is skipped in order to wait for the error
        // dialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Download Error!", dialog.getTitle().toString());
        assertEquals("File Hash Illegal", dialog.getMessage().toString());
        assertFalse(obb.exists());
        assertFalse(new File(obb.getPath() + ".sha1").exists());
        // The bad file isn't fetched again: there is still one request after a second check.
        assertFalse(DownloaderManager.DownloadCheck(activity));
        assertEquals(1, requests.get());
    }

    @Test
    public void aFailedDownloadIsReportedAndItsProgressClosed() throws Exception {
        serveMainFile(OBB, sha1(OBB), false);
        server.stop(0); // refused: the download fails
        server = null;

        assertFalse(DownloaderManager.DownloadCheck(activity));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Status Failed"));
        // Any ProgressDialog shown during the failed download must be closed by the time the error
        // shows.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertTrue(!(shown instanceof ProgressDialog) || !shown.isShowing());
        }
    }

    @Test
    public void withoutTheUrlAssetTheRefusedDownloaderActivityLetsTheNextCheckStartItAgain() {
        // A size is set but no URL asset is added, so the check falls back to starting
        // DownloaderActivity for a result.
        Bundle meta = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        meta.putString("FileSizeObb0", "1024");
        ShadowActivity game = shadowOf(activity);

        assertFalse(DownloaderManager.DownloadCheck(activity));
        // getNextStartedActivityForResult removes what it returns, so the null below means the
        // second check started nothing while the first start was pending.
        ShadowActivity.IntentForResult started = game.getNextStartedActivityForResult();
        assertEquals(DownloaderActivity.class.getName(), started.intent.getComponent().getClassName());
        assertFalse(DownloaderManager.DownloadCheck(activity));
        assertNull(game.getNextStartedActivityForResult());

        // Building the activity runs its licence check, which is refused here and shows the
        // refusal dialog.
        DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class, started.intent).setup().get();
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(refusal).getMessage().toString().contains("licence check refused"));
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(downloader.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(downloader).getResultCode());

        // receiveResult goes through GameActivity.onActivityResult to the manager, after which the
        // next check starts DownloaderActivity again.
        game.receiveResult(started.intent, shadowOf(downloader).getResultCode(), shadowOf(downloader).getResultIntent());
        assertFalse(DownloaderManager.DownloadCheck(activity));
        assertEquals(DownloaderActivity.class.getName(), game.getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
