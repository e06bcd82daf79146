/*
 * Single-method callback for the end of billing setup, carrying nothing beyond the flag.
 */
package jp.obririx.android.common.iab;

/**
 * Told once billing setup has finished; isOK is whether payments can be made.
 */
public interface KonamiIabInitializationFinishedListener {
    void onInitializationFinished(boolean isOK);
}
