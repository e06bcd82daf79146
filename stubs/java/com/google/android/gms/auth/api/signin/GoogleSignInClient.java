/* Stand-in for Play services' GoogleSignInClient (used by GoogleImplementation; not served by any registry
 * here): with no account on the device, silent sign-in fails with SIGN_IN_REQUIRED (4), or with
 * API_NOT_CONNECTED (17) when Play services are missing; the sign-in intent opens Play services' sign-in
 * screen with the web client id asked for; sign-out succeeds while Play services are there. */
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

    public Task<GoogleSignInAccount> silentSignIn() {
        ApiException e = unavailable();
        return Tasks.forException(e != null ? e : new ApiException(new Status(Status.SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED")));
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .setPackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE)
                .putExtra(EXTRA_SERVER_CLIENT_ID, mOptions.serverClientId);
    }

    public Task<Void> signOut() {
        ApiException e = unavailable();
        return e != null ? Tasks.<Void>forException(e) : Tasks.<Void>forResult(null);
    }
}
