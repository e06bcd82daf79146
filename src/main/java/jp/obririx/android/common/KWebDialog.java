/*
 * Shows web content over an activity in two ways: a full-screen translucent dialog whose WebView
 * is padded into a fixed pixel box, and a PopupWindow holding a WebView placed at a given offset
 * with a fade-in. Both WebViews use the same static client class. That client sends URLs whose
 * scheme starts with browser to an external viewer as https, reports clicked URLs and finished or
 * failed loads to native callbacks, and keeps a static navigating flag. The static open,
 * openWebView, setVisiblity and close methods cast the context to Activity and do their UI work
 * through runOnUiThread. Only one popup is tracked at a time, in a static field.
 */
package jp.obririx.android.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class KWebDialog extends Dialog {

	/**
	 * The translucent, title-less theme lets the activity show through the padding around the
	 * WebView.
	 */
	private static final int DEFAULT_THEME = android.R.style.Theme_Translucent_NoTitleBar;
	
	static final String TAG = "KWebDialog";
	
	private FrameLayout mContentFrameLayout;
	private WebView mWebView;
	private LinearLayout mWebViewContainer;
	
	/**
	 * Shared by all instances: open sets it before the dialog is even posted to the UI thread, and
	 * onStop clears it.
	 */
	private static boolean sIsOpened = false;
	
	/**
	 * Static, so every dialog and popup WebView gets an instance of it, and all of them write the
	 * same sIsNavigating flag.
	 */
	private static  class MyWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			// Every URL the page tries to load goes to native code first, whether or not it is
			// then handled here.
			callbackOnClickingUrl(url);
			Uri uri = Uri.parse(url);
			if (uri.getScheme().indexOf("browser") == 0) {
				// 外部ブラウザで開く
				Uri browserUri = Uri.parse(url.replaceFirst("browser", "https"));
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, browserUri);
				view.getContext().startActivity(browserIntent);
				return true;
			}
			else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon){
			super.onPageStarted(view, url, favicon);
			// Marks navigation in progress until onPageFinished or onReceivedError clears it.
			sIsNavigating = true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url){
			// After the base handling, a script turns off long-press callouts and text selection
			// on the page body; it runs after every load because each new page has a fresh body,
			// and its result is ignored.
			super.onPageFinished(view, url);
			// 長押しを無効にする
			view.evaluateJavascript("(function(){"
					+ "var e=document.getElementsByTagName('body')[0];"
					+ "e.style.setProperty('-webkit-touch-callout','none');"
					+ "e.style.setProperty('-webkit-user-select','none');})();", 
					null);
			// ページ読み込み完了
			callbackOnFinishNavigation();
			// 遷移完了
			sIsNavigating = false;
		}
		
		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			// A failed load still ends navigation, so native code gets the same completion
			// callback as for a successful load.
			super.onReceivedError(view, errorCode, description, failingUrl);
			// 接続失敗
			callbackOnFinishNavigation();
			// 遷移完了
			sIsNavigating = false;
		}
	}
	
	/**
	 * Uses a default URL and a 1000x480 pixel box at (100, 50).
	 */
	public KWebDialog(Context context) {
		super(context, DEFAULT_THEME);
		mDefaultUrl = "http://www.banner.example";
		mLeft = 100;
		mTop = 50;
		mWidth = 1000;
		mHeight = 480;
	}
	
	public KWebDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, DEFAULT_THEME);
		mDefaultUrl = "http://www.banner.example";
		mLeft = 100;
		mTop = 50;
		mWidth = 1000;
		mHeight = 480;
		this.setCancelable(cancelable);
		this.setOnCancelListener(cancelListener);
	}
	
	/**
	 * The geometry is in screen pixels and only takes effect when onCreate builds the views.
	 */
	public KWebDialog(Context context, String cancelButtonText, String defaultUrl, int left, int top, int width, int height) {
		super(context, DEFAULT_THEME);
		mDefaultUrl = defaultUrl;
		mLeft = left;
		mTop = top;
		mWidth = width;
		mHeight = height;
	}
	
	private void setUpWebView() {
		// viewを作る
		mWebViewContainer = new LinearLayout(getContext());
		mWebViewContainer.setOrientation(LinearLayout.VERTICAL);
		
		// Any NullPointerException from the base focus handling is swallowed, so a focus change
		// cannot throw out of this view.
		mWebView = new WebView(getContext()){
			@Override
			public void onWindowFocusChanged(boolean hasWindowFocus) {
				try {
					super.onWindowFocusChanged(hasWindowFocus);
				}
				catch (NullPointerException e) {
				}
			}
		};
		mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(mDefaultUrl);
        mWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setSaveFormData(false);
        
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();

        disp.getMetrics(dm);

        int sw = dm.widthPixels; // 画面幅
        int sh = dm.heightPixels; // 画面高さ
        
    	int left = mLeft; // バナーの表示位置
    	// Padding turns the box into insets of the full-screen container: on a 1920x1080 screen
    	// with left 100, width 1000, top 50 and height 480, right is 1920-1100=820 and bottom is
    	// 1080-530=550.
    	int right = sw - (left + mWidth);
    	int top = mTop;
    	int bottom = sh - (top + mHeight);
    	
    	mWebViewContainer.setPadding(left, top, right, bottom);
        
        mWebViewContainer.addView(mWebView);
 		
		mWebViewContainer.setBackgroundColor(Color.TRANSPARENT);
		// The WebView handles its own touches, so this fires for taps in the padded area around it
		// and cancels the dialog.
		mWebViewContainer.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				cancel();
			}});
		
		// mContentFrameLayout must already exist; onCreate creates it just before calling this
		// method.
		mContentFrameLayout.addView(mWebViewContainer);
	}
	
	private String mDefaultUrl;
	private int mLeft;
	private int mTop;
	private int mWidth;
	private int mHeight;

	
	private static boolean sIsNavigating = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// Reset for each new dialog because the flag is static and may still hold a value from an
		// earlier page.
		sIsNavigating = false;
		
		super.onCreate(savedInstanceState);
		
		// 上部ステータスバーを非表示にする
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// アプリケーションタイトル領域を非表示にする
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Created before setUpWebView, which adds the container to it; setContentView then
		// installs it after requestWindowFeature, which must come before setContentView.
		mContentFrameLayout = new FrameLayout(getContext());
		
        // Touches outside the dialog window also cancel it, alongside the padding click listener.
        this.setCanceledOnTouchOutside(true);

        setUpWebView();
		
        this.setContentView(mContentFrameLayout);
	}
	
	@Override
	public void dismiss(){
		// mWebView stays null if the dialog is dismissed before onCreate has built it; otherwise
		// loading is stopped before the window goes away.
		if (mWebView != null)
			mWebView.stopLoading();
		super.dismiss();
	}
	
	@Override
	protected void onStop() {
         // Clears the flag that open set, so isOpened reports false once the dialog has stopped.
         sIsOpened = false;
         super.onStop();
	}

	public static boolean isOpened(){
		return sIsOpened;
	}
	
	/**
	 * True from a page start until that page finishes or fails, for whichever WebView reported
	 * last.
	 */
	public static boolean isNavigating() {
		return sIsNavigating;
	}
	
	/**
	 * The flag is set on the calling thread before the dialog exists, so isOpened is true at once;
	 * buttonName goes to the constructor, and the context must be an Activity or the cast throws.
	 */
	public static void open(final Context context, final String buttonName, final String defaultUrl, final int left, final int top, final int width, final int height){
		sIsOpened = true;
	    ((Activity)context).runOnUiThread(new Runnable(){
			@Override
	         public void run(){
				final Dialog dialog = new KWebDialog(context, buttonName, defaultUrl, left, top, width, height);
				dialog.setOnCancelListener(new OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
					}});
				dialog.show();	
			}
	    });
	}
	
	/**
	 * Most recently opened popup, read and written only inside UI-thread runnables; null when none
	 * is open.
	 */
	private static PopupWindow sPopup = null;
	
	// PopupWebView
	private static WebView createWebView(final Activity act, final String url) {
		// Builds the popup WebView with the same client, JavaScript and form settings as the
		// dialog's, swallows the same focus NullPointerException, and starts loading url at once.
		final WebView wv = new WebView(act){
			@Override
			public void onWindowFocusChanged(boolean hasWindowFocus) {
				try {
					super.onWindowFocusChanged(hasWindowFocus);
				}
				catch (NullPointerException e) {
				}
			}
		};
		wv.setWebViewClient(new MyWebViewClient());
		wv.getSettings().setJavaScriptEnabled(true);
		wv.loadUrl(url);
		wv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		wv.getSettings().setSavePassword(false);
		wv.getSettings().setSaveFormData(false);

		return wv;
	}

	public static void openWebView(final Context context, final String url, final int left, final int top, final int width, final int height, final int duration, final boolean visibility){
		final Activity activity = (Activity)context;
		activity.runOnUiThread(new Runnable(){
			@Override
	         public void run(){
				final WebView wv = createWebView(activity, url);
				// 表示位置調整
				int topOfContent = activity.getWindow().getDecorView().getHeight();

		        int openPopupX = left;
		        // showAsDropDown places the popup below the anchor's bottom-left corner, so
		        // subtracting the decor height measures y from the top: with a 1080-pixel decor
		        // and top 50, the offset is -1030.
		        int openPopupY = - topOfContent + top;
		        
				// Only the most recently opened popup is held here, so an earlier one is closed
				// first (on the UI thread, close runs at once). setVisiblity and close act on that one.
				close(context);
				sPopup = new PopupWindow(context);
				// アニメーション
				Animation anim = new AlphaAnimation(0.0f, 1.0f);
				// Fades in from transparent over duration milliseconds; with factor 3, the
				// interpolator stays near transparent early and speeds up at the end.
				anim.setDuration(duration);
				anim.setInterpolator( new AccelerateInterpolator(3.0f) );
				wv.startAnimation(anim);
				wv.setBackgroundColor(Color.WHITE);
				sPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				sPopup.setContentView(wv);
				
				sPopup.setWidth(width);
				sPopup.setHeight(height);
				sPopup.showAsDropDown(activity.getWindow().getDecorView(), openPopupX, openPopupY);
				// A popup opened hidden still takes its place and loads its page; setVisiblity can
				// show it later.
				if (!visibility)
				{
					sPopup.getContentView().setVisibility(View.INVISIBLE);
				}
			}
	    });
	}
	
	/**
	 * Posted to the UI thread; does nothing when no popup is open.
	 */
	public static void setVisiblity(Context context, final boolean visible){
		final Activity activity = (Activity)context;
		activity.runOnUiThread(new Runnable(){
			@Override
	         public void run(){
				if (sPopup != null)
					sPopup.getContentView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	        }
	    });
	}
	
	public static void close(Context context){
		final Activity activity = (Activity)context;
		activity.runOnUiThread(new Runnable(){
			@Override
	         public void run(){
				// An IllegalArgumentException from dismiss is swallowed and the field is cleared
				// anyway, so the next open or close starts with no popup.
				if (sPopup != null)
				{
					try{	
						sPopup.dismiss();
					}
					catch (IllegalArgumentException e) {
					}

					sPopup = null;
				}
	        }
	    });
	}
	
	/**
	 * Unlike the WebView client, this passes url to ACTION_VIEW unchanged, with no scheme
	 * rewriting.
	 */
	public static void openInBrowser(Context context, String url)
	{
		Uri uri = Uri.parse(url);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(browserIntent);
	}
	
		
    // JNIを定義
    static native void callbackOnFinishNavigation();
    /**
     * Both native callbacks come from MyWebViewClient: this one with each URL before scheme
     * handling, and callbackOnFinishNavigation after each finish or error.
     */
    static native void callbackOnClickingUrl(String s);
}
