/*
 * Calls nativeOnReceivePurchasesUpdated for every broadcast it receives, without reading the
 * context or the intent.
 */
package jp.obririx.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		nativeOnReceivePurchasesUpdated();
	}

	public native void nativeOnReceivePurchasesUpdated();

}
