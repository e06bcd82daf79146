package jp.obririx.pesam;

public final class BuildConfig {
	
	public final static boolean DEBUG = false; 
	
	public static final String APPLICATION_ID = "jp.obririx.pesam";

	public static final String BUILD_TYPE = "release";

	public static final int VERSION_CODE = 308010001;

	public static final String VERSION_NAME = "8.1.0";
}
