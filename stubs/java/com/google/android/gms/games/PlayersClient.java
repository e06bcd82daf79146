/* Stand-in for Play Games' PlayersClient (used by GoogleImplementation; not served by any registry here): the
 * current player's id is the signed-in account's id; it fails with API_NOT_CONNECTED (17) when Play services
 * are missing and with SIGN_IN_REQUIRED (4) when the account has no id. */
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final Context mContext;
    private final GoogleSignInAccount mAccount;

    PlayersClient(Context context, GoogleSignInAccount account) {
        mContext = context;
        mAccount = account;
    }

    public Task<String> getCurrentPlayerId() {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext) != ConnectionResult.SUCCESS) {
            return Tasks.forException(new ApiException(new Status(Status.API_NOT_CONNECTED, "API_NOT_CONNECTED")));
        }
        if (mAccount.getId() == null) {
            return Tasks.forException(new ApiException(new Status(Status.SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED")));
        }
        return Tasks.forResult(mAccount.getId());
    }
}
