/* Stand-in for Play services' GoogleSignInAccount (used by GoogleImplementation; not served by any registry
 * here): a signed-in account's id and the id token the sign-in gave for it. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String mId;
    private final String mIdToken;

    GoogleSignInAccount(String id, String idToken) {
        mId = id;
        mIdToken = idToken;
    }

    public String getId() {
        return mId;
    }

    public String getIdToken() {
        return mIdToken;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GoogleSignInAccount)) {
            return false;
        }
        GoogleSignInAccount other = (GoogleSignInAccount) o;
        return String.valueOf(mId).equals(String.valueOf(other.mId)) && String.valueOf(mIdToken).equals(String.valueOf(other.mIdToken));
    }

    @Override
    public int hashCode() {
        return String.valueOf(mId).hashCode() * 31 + String.valueOf(mIdToken).hashCode();
    }
}
