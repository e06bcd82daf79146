/*
 * Walks Play Games sign-in through GoogleImplementation's static API on a GameActivity, with and
 * without Play services installed. It covers silent sign-in, the UI sign-in screen started for
 * result, the player id fetched afterwards, and sign-out. State is read through isSignedIn,
 * isUpdating, getPlayerId, getAccessToken and the recorded log lines. Sign-in state outlives each
 * test, so @After signs out and idles.
 */
package jp.obririx.android.common;

import static jp.obririx.android.common.FirebaseImplementationTest.launch;
import static jp.obririx.android.common.FirebaseMessagingServiceDerivedTest.installPlayServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import jp.obririx.pesan.R;
import jp.obririx.stubs.NativeCalls;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Play Games sign-in through GameActivity. The device starts with no Google account. */
@RunWith(RobolectricTestRunner.class)
public class GoogleImplementationTest {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches every recorded PrintNative message for a substring. Nothing in this class clears
     * the record, so a match may come from earlier output.
     */
    private static boolean logged(String part) {
        for (Object[] call : NativeCalls.of("Logger.PrintNative")) {
            if (((String) call[1]).contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the sign-in screen and closes it with the given result (an account, or none). */
    private static void signInWithUi(GameActivity activity, int resultCode, Intent result) {
        // Starting the UI sign-in marks the dialog open until a result is received.
        GoogleImplementation.signInWithUiBySysAccount();
        assertTrue(GoogleImplementation.isSignInDialogOpen());
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, screen.intent.getAction());
        // The screen carries the server client id from the default_web_client_id string resource.
        assertEquals(activity.getString(R.string.default_web_client_id), screen.intent.getStringExtra(GoogleSignInClient.EXTRA_SERVER_CLIENT_ID));
        // Receiving the result clears the dialog state for both OK and cancel.
        shadowOf(activity).receiveResult(screen.intent, resultCode, result);
        assertFalse(GoogleImplementation.isSignInDialogOpen());
    }

    private static Intent account(String id, String idToken) {
        // A null idToken is put as a null extra, which the test reads back as an empty access
        // token.
        return new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, id).putExtra(GoogleSignIn.EXTRA_ID_TOKEN, idToken);
    }

    @After
    public void signOut() {
        // Runs even after a failed test; idling finishes the pending sign-out work.
        GoogleImplementation.signOutBySysAccount();
        idle();
    }

    @Test
    public void signInWithoutAndWithUiThenSignOut() {
        installPlayServices();
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        idle();
        // With the gms package installed and the launch idled, Play services report available.
        assertTrue(GoogleImplementation.isGooglePlayServicesAvailable());

        GoogleImplementation.signInWithoutUiBySysAccount();
        // Silent sign-in stays pending until the looper runs.
        assertTrue(GoogleImplementation.isUpdating());
        idle();
        assertFalse(GoogleImplementation.isUpdating());
        assertFalse(GoogleImplementation.isSignedIn());
        // The device has no account, so silent sign-in fails with status 4 and stays signed out.
        assertTrue(logged("signInSilently(): failure 4: SIGN_IN_REQUIRED (4 = SIGN_IN_REQUIRED)"));

        signInWithUi(activity, Activity.RESULT_OK, account("g-1001", "id-token-1001"));
        assertTrue(GoogleImplementation.isSignedIn());
        // The id token is set as soon as the result arrives, but the player id is fetched later
        // and stays empty until the next idle.
        assertEquals("id-token-1001", GoogleImplementation.getAccessToken());
        assertEquals("", GoogleImplementation.getPlayerId());
        idle();
        assertEquals("g-1001", GoogleImplementation.getPlayerId());
        assertFalse(GoogleImplementation.isUpdating());

        // Play services keep the account: back from the background, and signed in again without UI.
        controller.stop().start();
        // After stop and start, silent sign-in finds the account kept from the UI sign-in; id and
        // token come back unchanged.
        GoogleImplementation.signInWithoutUiBySysAccount();
        idle();
        assertEquals("g-1001", GoogleImplementation.getPlayerId());
        assertEquals("id-token-1001", GoogleImplementation.getAccessToken());

        // An account whose sign-in gave no id token: the token reads empty, and signing in again goes on.
        signInWithUi(activity, Activity.RESULT_OK, account("g-1003", null));
        idle();
        GoogleImplementation.signInWithoutUiBySysAccount();
        idle();
        // The silent sign-in now returns g-1003, replacing the earlier g-1001.
        assertEquals("g-1003", GoogleImplementation.getPlayerId());
        assertEquals("", GoogleImplementation.getAccessToken());

        GoogleImplementation.signOutBySysAccount();
        // Sign-out clears id, token and signed-in state at once; the success line is logged only
        // after the looper runs.
        assertFalse(GoogleImplementation.isSignedIn());
        assertEquals("", GoogleImplementation.getPlayerId());
        assertEquals("", GoogleImplementation.getAccessToken());
        idle();
        assertTrue(logged("signOut(): success"));
    }

    @Test
    public void cancelledScreenAndMissingPlayServices() {
        GameActivity activity = launch();
        idle();
        // No gms package is installed in this test, so Play services report unavailable.
        assertFalse(GoogleImplementation.isGooglePlayServicesAvailable());
        GoogleImplementation.signInWithoutUiBySysAccount();
        idle();
        // Without Play services, silent sign-in fails with status 17 instead of 4.
        assertTrue(logged("signInSilently(): failure 17: API_NOT_CONNECTED. See https://"));

        // A cancelled screen with no data leaves the user signed out and logs the
        // SIGN_IN_CANCELLED status.
        signInWithUi(activity, Activity.RESULT_CANCELED, null);
        assertFalse(GoogleImplementation.isSignedIn());
        assertTrue(logged("ApiException getStatus() = Status{statusCode=SIGN_IN_CANCELLED"));

        // An account comes back, but no player id can be fetched: account and token stay.
        signInWithUi(activity, Activity.RESULT_OK, account("g-1002", "id-token-1002"));
        GoogleImplementation.signInWithUiBySysAccount(); // ignored while the account is updating
        // No second screen was started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Idling ends the update without a player id.
        idle();
        assertTrue(GoogleImplementation.isSignedIn());
        assertEquals("id-token-1002", GoogleImplementation.getAccessToken());
        assertEquals("", GoogleImplementation.getPlayerId());
    }
}
