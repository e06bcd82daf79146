/* Stand-in for the Valdelix ad SDK's ValdelixWebViewListener3 (used by Valdelix for the app list and interstitial). */
package jp.valdelix.sdk.common;

public interface ValdelixWebViewListener3 {
    void onClosed(ValdelixListenerContainer container);
    void onClosedWithError(ValdelixListenerContainer container, int errorCode, String description);
    void onFailedOpen(ValdelixListenerContainer container, int errorCode, String description, Throwable throwable);
    void onOpened(ValdelixListenerContainer container);
    void onLoaded(ValdelixListenerContainer container);
    void onFailed(ValdelixListenerContainer container, int errorCode, String description, Throwable throwable);
    void onSoundUseStarted(ValdelixListenerContainer container);
    void onSoundUseFinished(ValdelixListenerContainer container);
}
