/*
 * Reports network state from ConnectivityManager. canUseWiFi answers whether the active network
 * uses Wi-Fi. getCurrentNetworkInfo builds a one-line text naming the active transport and whether
 * Wi-Fi, cellular or Ethernet appears on any known network. Both store the manager in a static
 * field before use. Both return their default, false or an empty string, when the manager, the
 * active network or its capabilities are unavailable.
 */
package jp.obririx.android.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class Reachability {

	static final String TAG = "PESAM_Reachability";
	/**
	 * Overwritten by each call; neither method reads a value left by an earlier call.
	 */
	static ConnectivityManager mConnMgr;
	
	public static boolean canUseWiFi(Context context) {
        boolean ret = false;
        mConnMgr = null;
        mConnMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnMgr != null) {
            Network activeNetwork = mConnMgr.getActiveNetwork();
            if (activeNetwork != null) {
                try {
                    // A NullPointerException during the lookup is swallowed and leaves the result
                    // false.
                    NetworkCapabilities nc = mConnMgr.getNetworkCapabilities(activeNetwork);
                    if (nc != null) {
                        // A network with several transports counts when any one of them is Wi-Fi.
                        ret = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    }
                } catch(NullPointerException e) {
                }
            }
        }
        return ret;
    }
    
    public static String getCurrentNetworkInfo(Context context) {
        String ret = "";
        mConnMgr = null;
        mConnMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnMgr != null) {
            Network activeNetwork = mConnMgr.getActiveNetwork();
            if (activeNetwork != null) {
                try {
                    NetworkCapabilities nc = mConnMgr.getNetworkCapabilities(activeNetwork);
                    if (nc != null) {
                        boolean isWifi = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                        boolean isMobile = nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                        boolean isEthernet = nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                        
                        String activeNetworkInfo = "";
                        // Priority is Wi-Fi, then cellular, then Ethernet, so an active network
                        // with both Wi-Fi and cellular is reported as WIFI.
                        if (isWifi) {
                            activeNetworkInfo = "WIFI";
                        }
                        else if (isMobile) {
                            activeNetworkInfo = "CELLULAR";
                        }
                        else if (isEthernet) {
                            activeNetworkInfo = "ETHERNET";
                        }
                        else {
                            activeNetworkInfo = "UNKNOWN";
                        }
                        activeNetworkInfo = "ACTIVENETWORK:" + activeNetworkInfo;
                        
                        // The flags start from the active network and are OR-ed with each known
                        // network's transports: active Wi-Fi plus a second, cellular network gives
                        // ACTIVENETWORK:WIFI WIFI:OK CELLULAR:OK ETHERNET:NG.
                        Network[] allNetworks = mConnMgr.getAllNetworks();
                        for(Network network : allNetworks) {
                            if (network != null) {
                                nc = mConnMgr.getNetworkCapabilities(network);
                                if (nc != null) {
                                    if (isWifi || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                        isWifi = true;
                                    }
                                    if (isMobile || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                        isMobile = true;
                                    }
                                    if (isEthernet || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                                        isEthernet = true;
                                    }
                                }
                            }
                        }
                        
                        String transportInfo = "WIFI:" + (isWifi?"OK":"NG") + " ";
                        transportInfo += "CELLULAR:" + (isMobile?"OK":"NG") + " ";
                        transportInfo += "ETHERNET:" + (isEthernet?"OK":"NG");
                        
                        ret = activeNetworkInfo + " " + transportInfo;
                    }
                } catch(NullPointerException e) {
                    // On a NullPointerException every transport is reported NG and the
                    // ACTIVENETWORK part is dropped.
                    ret = "WIFI:NG CELLULAR:NG ETHERNET:NG";
                }
            }
        }
        return ret;
    }

}
