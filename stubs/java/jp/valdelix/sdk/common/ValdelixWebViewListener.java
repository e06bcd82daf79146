/* Stand-in for the Valdelix ad SDK's ValdelixWebViewListener (used by Valdelix for the ad area). */
package jp.valdelix.sdk.common;

public interface ValdelixWebViewListener {
    void OnClosed();
    void OnClosedWithError(int errorCode, String description);
    void OnFailedOpen(Throwable throwable);
    void OnOpened();
}
