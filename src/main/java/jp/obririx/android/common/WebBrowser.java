/*
 * Opens a URL by starting an ACTION_VIEW intent from the given activity, so the system chooses the
 * handling app.
 */
package jp.obririx.android.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class WebBrowser {

    // Web画面を開く
    public static void BrowserStartUp(Activity activity, String urlString) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));

        activity.startActivity( intent );
    }
}
