/* Stand-in for Play services' GoogleSignInClient (used by GoogleImplementation; not served by any registry
 * here): silent sign-in gives the device's signed-in account, fails with SIGN_IN_REQUIRED (4) when there is
 * none, or with API_NOT_CONNECTED (17) when Play services are missing; the sign-in intent opens Play
 * services' sign-in screen with the web client id asked for; sign-out succeeds while Play services are
 * there, and then the device holds no signed-in account. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";

    private final Context mContext;
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        mContext = context;
        mOptions = options;
    }

    private ApiException unavailable() {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS) {
            return null;
        }
        return new ApiException(new Status(Status.API_NOT_CONNECTED, "API_NOT_CONNECTED"));
    }

    /**
     * The scopes in mOptions are never checked, so any held account is returned, whereas Play
     * services fails silent sign-in when the account has not granted the requested scopes.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        ApiException e = unavailable();
        if (e == null && GoogleSignIn.sSignedInAccount != null) {
            return Tasks.forResult(GoogleSignIn.sSignedInAccount);
        }
        return Tasks.forException(e != null ? e : new ApiException(new Status(Status.SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED")));
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .setPackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE)
                .putExtra(EXTRA_SERVER_CLIENT_ID, mOptions.serverClientId);
    }

    public Task<Void> signOut() {
        ApiException e = unavailable();
        if (e != null) {
            return Tasks.<Void>forException(e);
        }
        GoogleSignIn.sSignedInAccount = null;
        return Tasks.<Void>forResult(null);
    }
}
