/*
 * Holds one static Wi-Fi multicast lock so the app can receive multicast traffic:
 * EnableBroadcasting creates and acquires it, DisableBroadcasting releases it if it is still held,
 * and both report each step through Log with a network prefix.
 */
package jp.obririx.android.common;

import android.content.Context;
import android.net.wifi.WifiManager;

import jp.obririx.Logger;

/*
* マルチキャストのパーミッション
*
*/
public final class BroadcastPermitter {

	static final String TAG = "PESAM_BroadcastPermitter";
	/**
	 * Shared by both methods and replaced on each EnableBroadcasting call, so only the lock from
	 * the newest enable can later be released here.
	 */
	private static WifiManager.MulticastLock multicastLock;
	
	/**
	 * Creates and acquires a new multicast lock on every call, kept for DisableBroadcasting. The
	 * lock is reference-counted by default, so each acquire stays in effect until released.
	 */
	public static void EnableBroadcasting(Context context)
	{
        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        try {
        	Log("Enable Broacasting");
        	multicastLock = wifi.createMulticastLock(TAG);
        	Log("multicastLock.acquire");
        	multicastLock.acquire();
        }
        catch (NullPointerException ex)
        {
        	Log(" multicastLock.acquire nullexception!");
        }
	}
	
    public static void DisableBroadcasting(Context context)
    {
        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        try {
        	Log("Disacle Broacasting");
        	Log("multicastLock.release");
        	// The null and isHeld checks make a disable before any enable, or a repeated disable,
        	// do nothing instead of calling release on a lock that is not held.
        	if ( multicastLock != null && multicastLock.isHeld() ) {
        		multicastLock.release();        		
        	}
        }
        catch (NullPointerException ex)
        {
        	Log(" multicastLock.acquire nullexception!");
        }
    	
    }
    
	private static void Log( String logstr )
	{
    	Logger.d(TAG, "[NET]" + logstr + "\n");
	}
}
