package jp.obririx.android.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class Reachability {

	static final String TAG = "PESAM_Reachability";
	static ConnectivityManager mConnMgr;
	
	public static boolean canUseWiFi(Context context) {
        boolean ret = false;
        // mConnMgr is static and fetched again on every call.
        mConnMgr = null;
        mConnMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnMgr != null) {
            // getActiveNetwork needs API 23 and the ACCESS_NETWORK_STATE permission.
            Network activeNetwork = mConnMgr.getActiveNetwork();
            if (activeNetwork != null) {
                try {
                    NetworkCapabilities nc = mConnMgr.getNetworkCapabilities(activeNetwork);
                    if (nc != null) {
                        // True only when the active network itself uses Wi-Fi. False when there is
                        // no manager, no active network, no capabilities, or on a
                        // NullPointerException.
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
                        boolean isOther = nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                        
                        // The active network's label uses the priority Wi-Fi, then cellular, then
                        // Ethernet.
                        String s0 = "";
                        if (isWifi) {
                            s0 = "WIFI";
                        }
                        else if (isMobile) {
                            s0 = "CELLULAR";
                        }
                        else if (isOther) {
                            s0 = "ETHERNET";
                        }
                        else {
                            s0 = "UNKNOWN";
                        }
                        s0 = "ACTIVENETWORK:" + s0;
                        
                        Network[] allNetworks = mConnMgr.getAllNetworks();
                        // Flags start from the active network and become true if any network has
                        // that transport, giving for example "ACTIVENETWORK:CELLULAR WIFI:OK
                        // CELLULAR:NG ETHERNET:NG".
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
                                    if (isOther || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                                        isOther = true;
                                    }
                                }
                            }
                        }
                        
                        String s1 = "WIFI:" + (isWifi?"OK":"NG") + " ";
                        s1 += "CELLULAR:" + (isMobile?"OK":"NG") + " ";
                        s1 += "ETHERNET:" + (isOther?"OK":"NG");
                        
                        ret = s0 + " " + s1;
                    }
                } catch(NullPointerException e) {
                    // This fallback has no ACTIVENETWORK part. Having no active network or no
                    // capabilities returns "".
                    ret = "WIFI:NG CELLULAR:NG ETHERNET:NG";
                }
            }
        }
        return ret;
    }

}
