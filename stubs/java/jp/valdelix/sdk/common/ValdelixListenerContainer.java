/* Stand-in for the Valdelix ad SDK's ValdelixListenerContainer (used by Valdelix): what a screen callback is about. */
package jp.valdelix.sdk.common;

public class ValdelixListenerContainer {
    public final String adLocation;

    public ValdelixListenerContainer(String adLocation) {
        this.adLocation = adLocation;
    }
}
