/* Stand-in for Play services' GoogleSignIn (used by GoogleImplementation; not served by any registry here):
 * the device holds no signed-in account until a sign-in screen's result carries one; the sign-in screen's
 * result intent holds an account only when it carries the extra EXTRA_ACCOUNT_ID (and, for its id token,
 * EXTRA_ID_TOKEN) — a test puts them in the result it returns for the sign-in screen. That account stays
 * the device's signed-in account (getLastSignedInAccount, silent sign-in) until sign-out. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** Extras of the sign-in screen's result: the chosen account's id and the id token issued for it. */
    public static final String EXTRA_ACCOUNT_ID = "googleSignInAccount.id";
    public static final String EXTRA_ID_TOKEN = "googleSignInAccount.idToken";

    /** The device's signed-in account; GoogleSignInClient's signOut clears it. */
    static GoogleSignInAccount sSignedInAccount;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // The context is ignored and the account lives only in this static field, so it is gone
        // when the process ends, unlike Play services, which keeps the last signed-in account
        // across restarts.
        return sSignedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_ID);
        if (id == null) {
            return Tasks.forException(new ApiException(new Status(Status.SIGN_IN_CANCELLED, "SIGN_IN_CANCELLED")));
        }
        sSignedInAccount = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_ID_TOKEN));
        return Tasks.forResult(sSignedInAccount);
    }
}
