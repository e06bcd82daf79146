/* Stand-in for the device's download service behind android.app.DownloadManager (Robolectric's own
 * shadow only records requests, numbers them from 0 and answers getInt with 0 for the byte counts):
 * each enqueued request is fetched over HTTP on its own thread into its destination file; query
 * reports status, reason, total size and bytes so far; remove stops the transfer and deletes the
 * partial file. Ids start at 1, as a device's download rows do. */
package jp.obririx.stubs;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(DownloadManager.class)
public class ShadowDownloadService {
    private static final Map<Long, Transfer> transfers = new ConcurrentHashMap<>();
    private static long lastId;

    @Resetter
    public static synchronized void reset() {
        for (Transfer t : transfers.values()) {
            t.cancel();
        }
        transfers.clear();
        lastId = 0;
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        ShadowDownloadManager.ShadowRequest r = Shadow.extract(request);
        Transfer t = new Transfer(r.getUri().toString(), new File(r.getDestination().getPath()));
        long id;
        synchronized (ShadowDownloadService.class) {
            id = ++lastId;
        }
        transfers.put(id, t);
        t.start();
        return id;
    }

    @Implementation
    protected int remove(long... ids) {
        int n = 0;
        for (long id : ids) {
            Transfer t = transfers.remove(id);
            if (t != null) {
                t.cancel();
                n++;
            }
        }
        return n;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        // Only the id filter is read; a status filter set with Query.setFilterByStatus is ignored
        // here, while DownloadManager applies it.
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        // Just these five columns exist here; a device's cursor has more, such as
        // COLUMN_LOCAL_URI, which getColumnIndexOrThrow rejects on this cursor.
        MatrixCursor c = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
        for (long id : ids != null ? ids : transfers.keySet().stream().mapToLong(Long::longValue).toArray()) {
            Transfer t = transfers.get(id);
            if (t != null) {
                c.addRow(new Object[] {id, t.status, t.reason, t.total, t.bytes});
            }
        }
        return c;
    }

    private static class Transfer extends Thread {
        final String url;
        final File dest;
        /**
         * Status only goes pending, running, then successful or failed; STATUS_PAUSED, which a
         * device reports while it waits to retry or for a network, never appears.
         */
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile int reason;
        volatile long total = -1;
        volatile long bytes;
        volatile boolean cancelled;
        volatile HttpURLConnection conn;

        Transfer(String url, File dest) {
            this.url = url;
            this.dest = dest;
            setDaemon(true);
        }

        synchronized void cancel() {
            cancelled = true;
            HttpURLConnection c = conn;
            if (c != null) {
                c.disconnect();
            }
            dest.delete();
        }

        @Override
        public void run() {
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                status = DownloadManager.STATUS_RUNNING;
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A device reports an HTTP error by its status code.
                    reason = conn.getResponseCode();
                    status = DownloadManager.STATUS_FAILED;
                    return;
                }
                total = conn.getContentLengthLong();
                try (InputStream in = conn.getInputStream(); OutputStream out = open()) {
                    byte[] buf = new byte[8192];
                    int n;
                    while (!cancelled && (n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        bytes += n;
                    }
                }
                status = cancelled ? status : DownloadManager.STATUS_SUCCESSFUL;
            } catch (Exception e) {
                reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
                status = DownloadManager.STATUS_FAILED;
            }
        }

        /** Once cancelled, the transfer no longer touches its destination: a new one may own it. */
        private synchronized OutputStream open() throws IOException {
            if (cancelled) {
                throw new IOException("removed");
            }
            return new FileOutputStream(dest);
        }
    }
}
