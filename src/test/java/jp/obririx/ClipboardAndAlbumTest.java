/*
 * Robolectric tests of two AndroidUtil writers. SetTextOnClipboard's clip is read back from the
 * ClipboardManager. WriteToPhotosAlbum's PNG is found through the path handed to the media
 * scanner.
 */
package jp.obririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class ClipboardAndAlbumTest {

    @Test
    public void textIsPutOnClipboard() {
        Activity activity = GameStart.launch();

        assertTrue(AndroidUtil.SetTextOnClipboard(activity, "コピー text"));
        // Idling the main looper first lets any clipboard work posted to the main thread finish
        // before the clip is read.
        shadowOf(Looper.getMainLooper()).idle();

        ClipData clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("text_data", clip.getDescription().getLabel());
        assertTrue(clip.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN));
        assertEquals("コピー text", clip.getItemAt(0).getText());
    }

    @Test
    public void imageIsSavedToPicturesAndScanned() {
        Activity activity = GameStart.launch();
        // A 3 by 2 bitmap gives a width that can be checked after decoding, which ties the saved
        // file to the image passed in.
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

        assertTrue(AndroidUtil.WriteToPhotosAlbum(activity, png.toByteArray()));

        Set<String> scanned = ShadowMediaScannerConnection.getSavedPaths();
        // Exactly one path was scanned, so one save triggers one scan.
        assertEquals(1, scanned.size());
        File file = new File(scanned.iterator().next());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), file.getParentFile());
        // Only the shape of the name is pinned, fourteen digits then .png, so the test doesn't
        // depend on the exact name produced.
        assertTrue(file.getName().matches("\\d{14}\\.png"));
        assertEquals(3, BitmapFactory.decodeFile(file.getPath()).getWidth());
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("image/png"));
    }
}
