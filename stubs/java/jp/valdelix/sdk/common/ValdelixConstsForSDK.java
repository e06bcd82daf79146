/* Stand-in for the Valdelix ad SDK's ValdelixConstsForSDK (base of the project's AnalysisNetworkConsts): the SDK kinds. */
package jp.valdelix.sdk.common;

public class ValdelixConstsForSDK {
    public enum SdkType { SDK_ANALYSIS }
}
