/*
 * Keeps a code and a break flag in static fields, filled from a launch URI whose path is exactly
 * /konamiid by setUri or set directly, and read back by the getters.
 */
package jp.obririx.android.common;

import android.net.Uri;

import jp.obririx.Logger;

public class KonamiId{
    private static String sCode = "";
    private static boolean sBreak = false;

	public static void setUri(Uri uri)
	{
        // 起動URIオブジェクトを検査する
        if (uri != null) {
            // 起動URIの内容を表示する
            Logger.d("KonamiId", "Launch with scheme: " + uri.toString());
            
            // URIのPATHの判定
            if (uri.getPath().equals("/konamiid") == true) {
                // codeを取得する
                String code = uri.getQueryParameter("code");
                // A missing or empty code parameter leaves the stored code unchanged.
                if ((code != null) && (code.length() > 0)) {
                	setCode(code);
                }
                // breakを取得する
                String state = uri.getQueryParameter("break");
                // Only a non-empty break parameter changes the flag: true in any letter case sets
                // it, any other text clears it, and a missing one keeps the old value.
                if ((state != null) && (state.length() > 0)) {
                    if (state.equalsIgnoreCase("true") == true) {
                    	setIsBreak(true);
                    } else {
                    	setIsBreak(false);
                    }
                }
            }
        } 
	}
		
    public static void setCode(String code)
    {
    	sCode = code;
    }
    
    public static String getCode()
    {
    	return sCode;
    }
    
    public static void setIsBreak(boolean isBreak)
    {
    	sBreak = isBreak;
    }
    
    public static boolean getIsBreak()
    {
    	return sBreak;
    }
}
