/*
 * Sends log lines to the native PrintNative, with the tag in brackets before the message and a
 * level from 4 for v down to 0 for e; tag Net with message up goes out as "[Net]up".
 */
package jp.obririx;

import android.util.Log;

public class Logger {
    public static void v(String tag, String msg){
        PrintNative(4, "[" + tag + "]" + msg);
    }
	public static void d(String tag, String msg){
        PrintNative(3, "[" + tag + "]" + msg);
	}
	public static void i(String tag, String msg){
        PrintNative(2, "[" + tag + "]" + msg);
	}
	public static void w(String tag, String msg){
        PrintNative(1, "[" + tag + "]" + msg);
	}
	public static void e(String tag, String msg){
        PrintNative(0, "[" + tag + "]" + msg);
	}
    public static void e(String tag, String msg, Throwable throwable) {
        // The throwable form goes to Android's Log instead of the native printer.
        Log.e(tag, msg, throwable);
    }
    static public native void PrintNative(int level, String msg); 
}
