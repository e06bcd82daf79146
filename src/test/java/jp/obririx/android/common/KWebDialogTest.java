/*
 * Drives KWebDialog's dialog and popup web views through Robolectric shadows. The dialog test
 * finds the WebView in the dialog's view tree and calls its WebViewClient callbacks directly. It
 * checks the navigating flag and native callbacks, and that a browser: link is turned into an
 * https intent for an external activity. The popup test checks the popup's size, its initially
 * hidden content, setVisiblity and close.
 */
package jp.obririx.android.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import jp.obririx.GameStart;
import jp.obririx.stubs.NativeCalls;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KWebDialogTest {
    static final String PAGE = "https://banner.example/top";
    private Activity activity;

    @Before
    public void start() {
        activity = GameStart.launch();
        // Drops activities started during launch and any earlier native calls, so the later
        // getNextStartedActivity and NativeCalls checks see only what this test causes.
        shadowOf(activity).clearNextStartedActivities();
        NativeCalls.clear();
    }

    /**
     * Searches the view tree depth-first and returns the first WebView found, or null when there
     * is none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = findWebView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    @Test
    public void dialogReportsNavigationSendsBrowserSchemeOutAndCancels() {
        KWebDialog.open(activity, "Close", PAGE, 10, 20, 300, 200);
        assertTrue(KWebDialog.isOpened());
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = findWebView(dialog.getWindow().getDecorView());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, PAGE, null);
        assertTrue(KWebDialog.isNavigating());
        client.onPageFinished(web, PAGE);
        assertFalse(KWebDialog.isNavigating());
        client.onPageStarted(web, PAGE, null);
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "down", PAGE);
        assertFalse(KWebDialog.isNavigating());
        // Finishing a page and receiving an error both end navigation, and each reports one
        // callbackOnFinishNavigation, which makes two.
        assertEquals(2, NativeCalls.of("KWebDialog.callbackOnFinishNavigation").size());

        // An ordinary https link stays inside the WebView, returning false, and starts no
        // activity.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://banner.example/next"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, "browser://shop.example/item?id=1"));
        // The browser: prefix is replaced by https: and the result is opened as a view intent.
        // Index 1 of callbackOnClickingUrl holds this link, so the https link before it was
        // reported as well.
        assertEquals("https://shop.example/item?id=1", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("browser://shop.example/item?id=1", NativeCalls.of("KWebDialog.callbackOnClickingUrl").get(1)[0]);

        ((View) web.getParent()).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(KWebDialog.isOpened());
    }

    @Test
    public void popupOpensHiddenThenShowsAndCloses() {
        KWebDialog.openWebView(activity, PAGE, 10, 20, 300, 200, 0, false);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(300, popup.getWidth());
        assertEquals(PAGE, shadowOf((WebView) popup.getContentView()).getLastLoadedUrl());
        // With the last argument false the popup opens with its content hidden until setVisiblity
        // is called.
        assertEquals(View.INVISIBLE, popup.getContentView().getVisibility());

        KWebDialog.setVisiblity(activity, true);
        assertEquals(View.VISIBLE, popup.getContentView().getVisibility());
        KWebDialog.close(activity);
        assertFalse(popup.isShowing());
    }

    @Test
    public void openInBrowserAndBrowserStartUpSendViewIntents() {
        KWebDialog.openInBrowser(activity, "https://a.example/");
        assertEquals("https://a.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        WebBrowser.BrowserStartUp(activity, "https://b.example/");
        assertEquals("https://b.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
