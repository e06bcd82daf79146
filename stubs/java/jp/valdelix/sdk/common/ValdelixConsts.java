/* Stand-in for the Valdelix ad SDK's ValdelixConsts (used by Valdelix): environments, ad models, alignments. */
package jp.valdelix.sdk.common;

public class ValdelixConsts {
    public enum Environment { SANDBOX, RELEASE }
    public enum AdModel { LIST, AREA_RECTANGLE, INTERSTITIAL }
    public enum AdVerticalAlign { TOP, MIDDLE }
}
