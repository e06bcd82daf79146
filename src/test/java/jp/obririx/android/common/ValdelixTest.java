/*
 * Tests Valdelix through RecommendNetwork, whose static ad list is cleared before each launch. Ads
 * are added with a model, a location and a name. Results are read from getAllData after idling the
 * main looper. engine runs a call on a separate thread, joins it, then idles, so work posted back
 * to the main thread has finished. logged searches the recorded Logger.PrintNative messages.
 */
package jp.obririx.android.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.epicgames.ue4.GameActivity;

import jp.obririx.GameStart;
import jp.obririx.stubs.NativeCalls;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.recommend.RecommendNetwork.Ad;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Valdelix ads through the ad SDK's stand-in, with ads the test adds. */
@RunWith(RobolectricTestRunner.class)
public class ValdelixTest {
    private GameActivity activity;
    private Valdelix valdelix;

    @Before
    public void start() {
        RecommendNetwork.ads.clear();
        activity = GameStart.launch();
        valdelix = new Valdelix();
        valdelix.initialize(activity);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine calls in from its own thread. */
    private static void engine(Runnable call) throws InterruptedException {
        // Joining before idling makes sure anything the call posted to the main looper is queued
        // before idle runs it.
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        idle();
    }

    private static boolean logged(String text) {
        for (Object[] args : NativeCalls.of("Logger.PrintNative")) {
            // The second argument of each Logger.PrintNative call is the message text.
            if (((String) args[1]).contains(text)) return true;
        }
        return false;
    }

    @Test
    public void informationGivesStatusesAndTheThreeUnreadCounts() {
        for (int i = 0; i < 3; i++) RecommendNetwork.addAd(AdModel.LIST, "ADL_OTHER", "app" + i);
        RecommendNetwork.addAd(AdModel.AREA_RECTANGLE, "ADL_TOP", "area0");
        RecommendNetwork.addAd(AdModel.AREA_RECTANGLE, "ADL_TOP", "area1");
        RecommendNetwork.addAd(AdModel.INTERSTITIAL, "ADL_RESULT", "inter");
        valdelix.startUpdateInformation(activity);
        // Index 1 is 1 while the update is still pending, before the main looper has run.
        assertEquals(1, valdelix.getAllData()[1]);
        idle();
        // The first byte, 11, is the array's own length. Indices 5, 6 and 7 hold 3, 2 and 1,
        // matching the three LIST, two AREA_RECTANGLE and one INTERSTITIAL ads added above.
        assertArrayEquals(new byte[] {11, 0, 1, 1, 1, 3, 2, 1, 0, 0, 1}, valdelix.getAllData());

        valdelix.openAppList(activity, "ADL_OTHER");
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        valdelix.startUpdateInformation(activity);
        idle();
        byte[] data = valdelix.getAllData();
        // Opening the app list clears index 2 and the list count at index 5 on the next update.
        assertEquals(0, data[2]);
        assertEquals(0, data[5]);
    }

    @Test
    public void adAreaOpensInAPopupOnceAndHidesAndCloses() throws Exception {
        Ad ad = RecommendNetwork.addAd(AdModel.AREA_RECTANGLE, "ADL_TOP", "area");
        engine(() -> valdelix.openAdArea(activity, 0, 100, 300, 250));
        View view = ad.view;
        assertTrue(view.isAttachedToWindow());
        // The view's root is not the activity's decor view, so it sits in a separate popup window.
        assertNotSame(activity.getWindow().getDecorView(), view.getRootView());
        engine(() -> valdelix.openAdArea(activity, 0, 100, 300, 250));
        // A second open reuses the same view instead of making another, and index 8 is 1 while the
        // area is open.
        assertSame(view, ad.view);
        assertEquals(1, valdelix.getAllData()[8]);

        engine(() -> valdelix.setAdAreaVisible(activity, false));
        assertEquals(View.INVISIBLE, view.getVisibility());
        engine(() -> valdelix.closeAdArea(activity));
        // Closing releases ad.view, detaches the view and sets index 8 back to 0.
        assertNull(ad.view);
        assertFalse(view.isAttachedToWindow());
        assertEquals(0, valdelix.getAllData()[8]);

        // The ad's own close button closes the area through the listener.
        engine(() -> valdelix.openAdArea(activity, 0, 100, 300, 250));
        ((ViewGroup) ad.view).getChildAt(1).performClick();
        // The close listener's work runs on the main looper, so it is idled before index 8 is
        // checked.
        idle();
        assertEquals(0, valdelix.getAllData()[8]);
    }

    @Test
    public void adAreaWithNoAdIsReleased() throws Exception {
        // With no area ad added the open fails, index 8 stays 0 and the failure is logged.
        engine(() -> valdelix.openAdArea(activity, 0, 100, 300, 250));
        assertEquals(0, valdelix.getAllData()[8]);
        assertTrue(logged("openAdArea - onFailedOpen"));
    }

    @Test
    public void interstitialFlagFollowsItsCallbacks() {
        valdelix.openInterstitial(activity, 10, 20, 300);
        idle();
        // Index 9 stays 0 when no interstitial ad exists, and the failure is logged.
        assertEquals(0, valdelix.getAllData()[9]);
        assertTrue(logged("openInterstitial - onFailedOpen"));

        RecommendNetwork.addAd(AdModel.INTERSTITIAL, "ADL_RESULT", "inter");
        valdelix.openInterstitial(activity, 10, 20, 300);
        idle();
        assertEquals(1, valdelix.getAllData()[9]);
        // Dismissing the interstitial dialog reports the close, and index 9 returns to 0.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertEquals(0, valdelix.getAllData()[9]);
    }
}
