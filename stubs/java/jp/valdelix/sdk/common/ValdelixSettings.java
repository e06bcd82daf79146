/* Stand-in for the Valdelix ad SDK's ValdelixSettings (used by Valdelix): the SDK version. */
package jp.valdelix.sdk.common;

public class ValdelixSettings {
    public static String getSDKVersion() {
        return "stand-in";
    }
}
