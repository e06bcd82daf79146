/* Stand-in for the Valdelix ad SDK's ValdelixNetwork (used by Valdelix): initialization, user id, resume count and
 * activity results, kept in static members; answers arrive on the main thread as a network answer would. */
package jp.valdelix.sdk.valdelix;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

public class ValdelixNetwork {
    public static volatile String appId;
    public static volatile ValdelixConsts.Environment environment;
    public static volatile String userId;
    public static volatile int resumeCount;
    public static volatile int lastRequestCode, lastResultCode;

    public static void initialize(Context context, String id, ValdelixConsts.Environment env, ValdelixNetworkHandler handler) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (context == null || id == null || id.isEmpty()) {
                handler.onFailure(new IllegalArgumentException("context and app id are required"));
                return;
            }
            appId = id;
            environment = env;
            handler.onSuccess(null);
        });
    }

    public static boolean isInitialized() {
        return appId != null;
    }

    public static void resume() {
        resumeCount++;
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        lastRequestCode = requestCode;
        lastResultCode = resultCode;
    }

    public static void setUserId(String id) {
        userId = id;
    }
}
