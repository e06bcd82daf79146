/*
 * Holds the analysis SDK's constants: numeric codes for the tracked action types and the names of
 * locally stored keys. Each key name is exposed through a getter that returns its SHA-256 digest
 * via EncryptionUtils, not the plain string.
 */
package jp.valdelix.sdk.analysis;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.util.EncryptionUtils;

public class AnalysisNetworkConsts extends ValdelixConstsForSDK {

	public static SdkType sdkType = SdkType.SDK_ANALYSIS;

	/**
	 * Codes are fixed identifiers, not ordinals, and jump from 5 to 14; getCodeString turns
	 * SET_USERID into "14".
	 */
	public enum ActionType {
		FIRST_BOOT(1),
		REGIST_DAU(2),
		REACH_POINT(3),
		REGIST_SHOW(4),
		REGIST_CLICK(5),
		SET_USERID(14);

		private int code;
		private ActionType(int code) {
			this.code = code;
		}
		public int getCode() {
			return code;
		}
		public String getCodeString() {
			return String.valueOf(code);
		}
	}

	public static final String ANALYSIS_SHPREF_KEY_REGIST_DATE = "AnRegistDate";
	/**
	 * The digest is recomputed on every call, so editing the constant string changes the key, and
	 * values written under the old name no longer match.
	 */
	public static String getSharedPrefKeyRegistDate() {
		return EncryptionUtils.sha256(ANALYSIS_SHPREF_KEY_REGIST_DATE);
	}
	public static final String ANALYSIS_SHPREF_KEY_FIRST_BOOT = "AnFirstBoot";
	public static String getSharedPrefKeyFirstBoot() {
		return EncryptionUtils.sha256(ANALYSIS_SHPREF_KEY_FIRST_BOOT);
	}

	public static final String KEY_OF_BROWSER_CONVERSION_FIRST = "ValdelixNetwork.BrowserConversionFirst";
	public static String getSharedKeyOfBrowserConversionFirst() {
		return EncryptionUtils.sha256(KEY_OF_BROWSER_CONVERSION_FIRST);
	}
	public static final String KEY_OF_BROWSER_CONVERSION_VERSION = "ValdelixNetwork.BrowserConversionVersion";
	public static String getSharedKeyOfBrowserConversionVersion() {
		return EncryptionUtils.sha256(KEY_OF_BROWSER_CONVERSION_VERSION);
	}
	// ユーザの識別子
	public static final String KEY_OF_BROWSER_CONVERSION_IDFA = "ValdelixNetwork.BrowserConversionIdfa";
	/**
	 * Like the other getters, this hashes the plain key name.
	 */
	public static String getSharedKeyOfBrowserConversionIdfa() {
		return EncryptionUtils.sha256(KEY_OF_BROWSER_CONVERSION_IDFA);
	}
}
