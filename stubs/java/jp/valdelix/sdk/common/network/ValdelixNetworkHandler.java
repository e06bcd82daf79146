/* Stand-in for the Valdelix ad SDK's ValdelixNetworkHandler (used by Valdelix): the answer to a request. */
package jp.valdelix.sdk.common.network;

public interface ValdelixNetworkHandler {
    void onSuccess(Object result);
    void onFailure(Throwable error);
}
