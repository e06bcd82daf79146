/*
 * Builds a device identifier string from the build serial number, followed by the MAC address of
 * wlan0 or else eth0 when one is found, or from the ANDROID_ID setting when the serial reads as
 * unknown. getMacAddress lists network interfaces by name, getMacString formats each address, and
 * getMacAddressStringOS6 picks the preferred interface. The static StringBuilder is shared by
 * getMacString and getMacAddressStringOS6, so each resets it before use, and the picking step
 * clears it only after getMacAddress has finished.
 */
package jp.obririx;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GetDeviceHash
{
	//----------------------------------------------------------------------------------
	//!	@brief	定数定義
	//----------------------------------------------------------------------------------
	//アルゴリズム
	private static final String ALGORITHM = "HmacMD5";
	/**
	 * Reused by both static formatters; its contents hold only until the next call to either.
	 */
	private static StringBuilder mStringBuilder = new StringBuilder();
	
	//----------------------------------------------------------------------------------
	//!	@brief	変数定義
	//----------------------------------------------------------------------------------
	private String mDeviceHash = "invalid";

	public static String getMacAddressStringOS6()
	{
        Map<String, String> maclist = GetDeviceHash.getMacAddress();
		// Cleared after getMacAddress returns, because getMacString wrote into the same builder
		// while the map was being built.
		mStringBuilder.setLength(0);
        if( maclist != null )
        {
        	String addr_eth = "";
        	String addr_wlan = "";
        	for( Map.Entry<String, String> entry : maclist.entrySet() ) {
        		// Finding wlan0 ends the search while eth0 is only kept as a fallback, and an
        		// empty address counts as not found below.
        		if( entry.getKey().equals("wlan0") ){
        			addr_wlan = entry.getValue();
        			break;
        		}
        		else if( entry.getKey().equals("eth0") ){
        			addr_eth = entry.getValue();
        		}
        	}
        	if( !addr_wlan.isEmpty() ){
    			mStringBuilder.append(addr_wlan);
        	}
        	else if( !addr_eth.isEmpty() ){
    			mStringBuilder.append(addr_eth);
        	}
        }
		// Empty when the lookup failed or neither interface had an address.
		return mStringBuilder.toString();
	}

	public static Map<String, String> getMacAddress()
	{
		Map<String, String> macMap = new HashMap<String, String>();
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				String ifName = nif.getName();
				if (ifName == null) {
					continue;
				}
				byte[] mac = nif.getHardwareAddress();
				if (mac == null) {
					// Interfaces without a hardware address stay in the map with an empty string.
					macMap.put(ifName, "");
					continue;
				}
				macMap.put(ifName, getMacString(mac));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure while listing interfaces yields null rather than a partial map.
			return null;
		}
		return macMap;
	}
	
    private static String getMacString(byte[] mac)
    {
    	mStringBuilder.setLength(0);
        for (int index = 0; index < mac.length; index++) {
        	// %02X on a byte gives two uppercase digits and shows negative bytes unsigned, so
        	// bytes 0x0A and -1 become "0A:FF".
        	mStringBuilder.append(String.format("%02X", mac[index]));
            if (index < mac.length-1) {
            	mStringBuilder.append(":");
            }
        }
        return mStringBuilder.toString();
    }
    
	//----------------------------------------------------------------------------------
	//!	@brief	HASH生成
	//----------------------------------------------------------------------------------
	private String raw2str(byte[] raw) {
		String hash = new String();
		for (int i = 0; i < raw.length; i++) {
			hash += String.format("%02x", raw[i]);
		}
		return hash;
	}

	private String getHashStr(String src, String key)
	{
		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), ALGORITHM);
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(keySpec);
			return raw2str(mac.doFinal(src.getBytes()));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		return "";
	}	
	
	//----------------------------------------------------------------------------------
	//!	@brief	端末IDオブジェクト・取得
	//----------------------------------------------------------------------------------
	public String get (Context context, String i_salt)
	{
        String mac_str = GetDeviceHash.getMacAddressStringOS6();
		
        String serialNo = Build.SERIAL;
        // Only the exact texts unknown and UNKNOWN switch to ANDROID_ID, and no MAC is added in
        // that case.
        if( serialNo.equals("unknown") || serialNo.equals("unknown") || serialNo.equals("UNKNOWN") )
        {
        	//シリアル情報が取得できない場合
        	//Android IDを利用
			mDeviceHash = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        else
        {
        	//シリアル情報が取得できた場合
        	if( !mac_str.isEmpty() )
        	{
        		//MACアドレスが取得できた場合は末尾へ付け足す
        		serialNo = serialNo + mac_str;
        	}

			// For example, serial ABC123 with MAC 0A:1B:2C:3D:4E:5F gives ABC1230A:1B:2C:3D:4E:5F,
			// with no separator between the parts.
			mDeviceHash = serialNo;
        }
        
		// The field starts as invalid, but every call overwrites it before returning.
		return mDeviceHash;
	}
	
	/**
	 * @brief	パッケージ名の取得
	 * @param	context	取得対象
	 * @return	パッケージ名
	 */
	public String getPackageName(Context context)
	{
		return context.getPackageName();
	}
}
