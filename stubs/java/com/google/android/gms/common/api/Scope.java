/* Stand-in for Play services' Scope (used by GoogleImplementation through Games.SCOPE_GAMES_LITE; not served
 * by any registry here): an OAuth scope a sign-in asks for. */
package com.google.android.gms.common.api;

/**
 * No equals or hashCode here, so two Scopes with the same URI are unequal, unlike the library
 * class, which compares them by URI.
 */
public final class Scope {
    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return mScopeUri;
    }
}
