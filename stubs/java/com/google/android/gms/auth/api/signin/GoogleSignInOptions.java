/* Stand-in for Play services' GoogleSignInOptions (used by GoogleImplementation; not served by any registry
 * here): the scopes and the web client id a sign-in asks for. */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {
    /**
     * Starts with no scopes in this stub, unlike Play services, whose DEFAULT_GAMES_SIGN_IN
     * already asks for the games lite scope.
     */
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(new ArrayList<Scope>(), null);

    final List<Scope> scopes;
    final String serverClientId;

    private GoogleSignInOptions(List<Scope> scopes, String serverClientId) {
        this.scopes = scopes;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private final List<Scope> mScopes;
        private String mServerClientId;

        public Builder(GoogleSignInOptions options) {
            mScopes = new ArrayList<Scope>(options.scopes);
            mServerClientId = options.serverClientId;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            mScopes.add(scope);
            mScopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            mServerClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mScopes, mServerClientId);
        }
    }
}
