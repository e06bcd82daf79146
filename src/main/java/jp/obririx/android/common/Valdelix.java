/*
 * Bridges the app to the Valdelix recommendation and ad SDK. Static lifecycle hooks pass straight
 * through to ValdelixNetwork, while an instance opens the app list, an ad area hosted in a
 * PopupWindow and an interstitial, and tracks what is on screen in atomic flags. onCreate must run
 * before initialize, because it reads the MasterBuild meta-data that selects the release or
 * sandbox environment and switches logging off. startUpdateInformation fires six asynchronous
 * status requests whose callbacks fill cached fields, and getAllData packs those fields, the
 * display flags and the initialization flag into one 11-byte array.
 */
package jp.obririx.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.valdelix.sdk.valdelix.ValdelixNetwork;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.ValdelixWebViewListener3;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.obririx.AndroidUtil;
import jp.obririx.Logger;

/**
 * Wraps the Valdelix SDK calls and caches their results for getAllData. Static callbacks reach
 * only the most recently constructed instance, through s_instance.
 */
public class Valdelix {
	/** Logger tag */
    private static final String LOG_TAG = "";
    
	/** Valdelix Logger prefix */
	private static final String LOG_PREFIX = "Valdelix / ";
	/**
	 * Each helper drops the message when s_outputLog is false; otherwise it formats fmt with args
	 * and prefixes LOG_PREFIX.
	 */
	private static void 		LogV(String fmt, Object... args) 	{ if(!s_outputLog) return; Logger.v(LOG_TAG, (LOG_PREFIX + String.format(fmt, args)));}
    private static void         LogW(String fmt, Object... args)    { if(!s_outputLog) return; Logger.w(LOG_TAG, (LOG_PREFIX + String.format(fmt, args)));}
    private static void         LogE(String fmt, Object... args)    { if(!s_outputLog) return; Logger.e(LOG_TAG, (LOG_PREFIX + String.format(fmt, args)));}
    
    /** Instance */
    private static Valdelix    s_instance = null;

    /** Logger setting. */
    private static boolean      s_outputLog = true;

	/** AppID */
	private static final String APP_ID = "113";

	/** MasterBuild flag */
	private static AtomicBoolean s_isMasterBuild = new AtomicBoolean(false);
	
	/** Initialized flag. */
	private static AtomicBoolean s_isInitialized = new AtomicBoolean(false);

	// Bits of m_isCheckingInformation, cleared as each request completes
	private static final int BIT_CHECKING_APP_LIST_STATUS 		= 1;
	private static final int BIT_CHECKING_AD_STATUS_RECTANGLE 	= 2;
	private static final int BIT_CHECKING_AD_STATUS_INTERSTITIAL = 4;
	private static final int BIT_CHECKING_UNREAD_COUNT_APP_LIST = 8;
	private static final int BIT_CHECKING_UNREAD_COUNT_AD_AREA	= 16;
	private static final int BIT_CHECKING_UNREAD_COUNT_INTERSTITIAL = 32;
	/**
	 * Equals 1|2|4|8|16|32, so assigning it marks all six update requests as pending in one step.
	 */
	private static final int BIT_CHECKING_ALL                	= 63;

	/**
	 * Output buffer of getAllData. Each call overwrites it and returns this same array, so a
	 * caller holding an earlier result sees its contents change.
	 */
	private byte m_allData[] = new byte[11];
	
	/**
	 * Bit set of update requests still outstanding. It is zero before the first
	 * startUpdateInformation call and again once every request has reported.
	 */
	private int     m_isCheckingInformation;
	
	/**
	 * Each becomes true only when its status request returns the Integer 1, and each is reset to
	 * false at the start of every update.
	 */
	private AtomicBoolean m_canDisplayAppList;
	private AtomicBoolean m_canDisplayAdArea; 	
	private AtomicBoolean m_canDisplayInterstitial; 	
		
	/**
	 * Unread counts from the latest update. A failed reply, or one that is not an Integer, leaves
	 * the zero written when the update started.
	 */
	private int m_unreadCountAppList;
	private int m_unreadCountAdArea; 	
	private int m_unreadCountInterstitial; 	
	
	/**
	 * The ad area flag is true from openAdArea until closeAdArea runs. The interstitial flag is
	 * true from onOpened until a close or failure callback. Both are read by the open guards and
	 * reported by getAllData.
	 */
	private AtomicBoolean m_isDisplayingAdArea = new AtomicBoolean(false);
	private AtomicBoolean m_isDisplayingInterstitial = new AtomicBoolean(false);

    private LinearLayout m_linearLayoutForAdArea = null;
    
    /**
     * Alpha 0, so the ad area container draws nothing behind the SDK content.
     */
    private static final int AD_AREA_BG_COLOR = Color.argb (0, 0x00, 0x00, 0x00);
    private PopupWindow m_popupWindowForAdArea = null;
    
    /** onCreate */
    public static void onCreate(Context context) {
    	// Stays 0 when the meta-data cannot be parsed, and that selects the non-master path below.
    	int masterbuild_code = 0;
		try {
			masterbuild_code = Integer.parseInt(AndroidUtil.getMetaData(context, "MasterBuild"));
		} catch (Exception e) {
            LogW("Failed to parseInt \"MasterBuild\".");
		}
        // Any nonzero value marks a master build and turns logging off for the whole process, so
        // the LogV below prints nothing in that case.
        if (masterbuild_code != 0) {
        	s_isMasterBuild.set(true);
        	s_outputLog = false;
        } else {
        	s_isMasterBuild.set(false);
        }
        LogV("onCreate : MasterBuild is " + masterbuild_code);
    }

	/** Constructor */
    public Valdelix() {
        // A second construction only logs an error. s_instance is still overwritten, so the static
        // callbacks then reach the newest instance.
        if (s_instance != null) {
        	LogE("Instance os Valdelix is not null!");
        }
        s_instance = this;
        
       	m_isCheckingInformation = 0;
    	m_canDisplayAppList = new AtomicBoolean(false);
    	m_canDisplayAdArea = new AtomicBoolean(false);
    	m_canDisplayInterstitial = new AtomicBoolean(false);
    	
    	m_unreadCountAppList = 0;
    	m_unreadCountAdArea = 0;
    	m_unreadCountInterstitial = 0;
    	
    	m_isDisplayingAdArea.set(false);
    	m_isDisplayingInterstitial.set(false);
    }
    
	/** Initialize */
    public final void initialize(final Context context) {
    	// When sending is disabled the SDK is never initialized, so s_isInitialized stays false
    	// and byte 10 of getAllData reads 0.
    	if(Tracking.isDoNotSend()){
			LogV("initialize : Cancel.");
			return;
    	}
		// Release is used only for a master build, which relies on onCreate having run first; in
		// every other case the environment is sandbox.
		ValdelixConsts.Environment env = ValdelixConsts.Environment.SANDBOX;
    	if (s_isMasterBuild.get()) env = ValdelixConsts.Environment.RELEASE;
    	LogV("Environment = " + env.toString());
    	ValdelixNetwork.initialize(context, APP_ID, env, new ValdelixNetworkHandler() {
            @Override
            public void onSuccess (Object result) {
        		LogV("Initialize finished successfully. version is " + ValdelixSettings.getSDKVersion() );

        		// Set only here, once the SDK reports success. A failure only logs a warning and
        		// leaves the flag false.
        		s_isInitialized.set(true);
            }
            @Override
            public void onFailure (Throwable error) {
                LogW("Initialize failed. (" + error.getMessage() + ')');
            }
        });
    }
    
	/** onResume */
	public static void onResume() {
    	ValdelixNetwork.resume();
	}
	
	/** onActivityResult */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		ValdelixNetwork.handleActivityResult(requestCode, resultCode, data);
	}
    
	/**
	 * Passes the ID straight to the SDK and also writes it to the verbose log.
	 */
	public final void setUserId(String userid) {
		ValdelixNetwork.setUserId(userid);
		LogV("Set UserID : " + userid);
	}

	/**
	* App一覧画面を表示
	* @param activity Display設定
	* @param adLocation 広告ロケーション
	*/
	public final void openAppList(final Activity activity, final String adLocation) {
		LogV("openAppList adLocation = "+adLocation);
	    // Every listener callback here only logs; the class keeps no state about the app list.
	    RecommendNetwork.openAppList(activity, adLocation, new ValdelixWebViewListener3 () {                
	        //オーバーレイ画面で発生する処理	
	        @Override
	        public void onClosed(ValdelixListenerContainer container) {
	        	LogV("openAppList - onClosed");
	        }
	        
	        @Override
	        public void onClosedWithError (ValdelixListenerContainer container, int errorCode, String description) {
	        	LogW("openAppList - onClosedWithError");
	        	LogW("errorCode = " + errorCode);
	        	LogW("description = " + description);
	        }
	        
	        @Override
	        public void onFailedOpen(ValdelixListenerContainer container, int errorCode, String description, Throwable throwable) {
	        	LogW("openAppList - onFailedOpen");
	        	LogW("errorCode = " + errorCode);
	        	LogW("description = " + description);
	        	LogW("Throwable = " + throwable.toString());
	        }
	        @Override
	        public void onOpened(ValdelixListenerContainer container) {
	        	LogV("openAppList - onOpened");
	        }
			@Override
	        public void onLoaded(ValdelixListenerContainer container) {
	        	LogV("openAppList - onLoaded");
			}
			@Override
	        public void onFailed(ValdelixListenerContainer container, int errorCode, String description, Throwable throwable) {
	        	LogW("openAppList - onFailed");
	        	LogW("errorCode = " + errorCode);
	        	LogW("description = " + description);
	        	LogW("Throwable = " + throwable.toString());
			}
			@Override
			public void onSoundUseStarted(ValdelixListenerContainer container) {
	        	LogV("openAppList - onSoundUseStarted");
			}
			@Override
			public void onSoundUseFinished(ValdelixListenerContainer container) {
	        	LogV("openAppList - onSoundUseFinished");
			}
    	});
	}
    
	/**
	* Ad area表示
	* @param activity Display設定
	* @param x 表示位置のx座標
	* @param y 表示位置のy座標
	* @param w 幅
	* @param h 高さ
	*/
	public final void openAdArea(final Activity activity, final int x, final int y, final int w, final int h) {
		// Prevents a second popup from stacking on the first. The flag is set at the end of this
		// method, before the posted UI work runs, so a repeated call in between also returns here.
		if (m_isDisplayingAdArea.get()) {
			return;
		}
		LogV("openAdArea (xywh = " + x + ", " + y + ", " + w + ", " + h + ")");

		// Views must be built on the UI thread. The set(...) call copies the arguments into the
		// Runnable's own fields before it is posted.
		activity.runOnUiThread(new Runnable() {
			private Activity activity;
			private int x, y, w, h;
			public Runnable set(Activity activity, int x, int y, int w, int h) {
				this.activity = activity;
				this.x = x; this.y = y; this.w = w; this.h = h;
				return this;
			}

			public void run() {
				Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				Point real_size = new Point();
				display.getRealSize(real_size);
				// Shorter dimension of the full physical display, used below to shift the popup
				// upward.
				int short_side = (real_size.x > real_size.y ? real_size.y : real_size.x);
				
		        m_linearLayoutForAdArea = new LinearLayout(activity);
		        m_linearLayoutForAdArea.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		        m_linearLayoutForAdArea.setBackgroundColor(AD_AREA_BG_COLOR);

		        m_popupWindowForAdArea = new PopupWindow(activity);
		        m_popupWindowForAdArea.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		        m_popupWindowForAdArea.setContentView(m_linearLayoutForAdArea);
		        m_popupWindowForAdArea.setWidth(w);
		        m_popupWindowForAdArea.setHeight(h);
		        // The popup is anchored to the decor view at offsets x and y minus the short side;
		        // on a 1080x1920 display with y = 100, the vertical offset passed is 100 - 1080 =
		        // -980.
		        m_popupWindowForAdArea.showAsDropDown(activity.getWindow().getDecorView(), x, y - short_side);

			    // The SDK fills the layout inside the popup at location ADL_TOP. A close, a close
			    // with error or a failed open all route to onDisappearAdArea, which removes both
			    // the SDK view and the popup.
			    RecommendNetwork.openAdArea(activity, m_linearLayoutForAdArea, new Rect(0,0,0,0), ValdelixConsts.AdModel.AREA_RECTANGLE, "ADL_TOP",ValdelixConsts.AdVerticalAlign.MIDDLE,new ValdelixWebViewListener() {
			        private Activity activity;
		        	 public ValdelixWebViewListener set(Activity activity) {
	                    this.activity = activity;
	                    return this;
	        		}
		            @Override
		            public void OnClosed() {
		            	LogV("openAdArea - onClosed");
		            	onDisappearAdArea(activity);
		            }
		            @Override
		            public void OnClosedWithError(int errorCode, String description) {
		            	LogW("openAdArea - onCloseWithError");
		            	onDisappearAdArea(activity);
		            }
		            @Override
		            public void OnFailedOpen(Throwable throwable) {
		            	LogW("openAdArea - onFailedOpen %s",throwable.toString());
		            	onDisappearAdArea(activity);
		            }
		            @Override
		            public void OnOpened() {
		            	LogV("openAdArea - onOpened");
		            }
			    }.set(activity));

		    }
		}.set(activity, x, y, w, h));
		m_isDisplayingAdArea.set(true);
	}	
	
	/** Closes the ad area of the current instance, if any. */
	private static void onDisappearAdArea(Activity activity) {
		// Goes through s_instance, so the ad area closed is the one held by the most recently
		// constructed instance.
		Valdelix valdelix = Valdelix.s_instance;
		if(valdelix != null) {
			valdelix.closeAdArea(activity);
		}
		
	}
	
	/** closeAdArea */
    public final void closeAdArea(final Activity activity) {
		// Runs on the UI thread. The SDK view is closed before the popup hosting it is dismissed,
		// and both fields are nulled, so a repeated close only clears the flag again.
		activity.runOnUiThread(new Runnable() {
			private Activity activity;
        	 public Runnable set(Activity activity) {
                 this.activity = activity;
                 return this;
     		}
			public void run() {
		        if (m_linearLayoutForAdArea != null) {
		        	RecommendNetwork.closeAdArea(activity, m_linearLayoutForAdArea);
		        	m_linearLayoutForAdArea = null;
		        }
		        if(m_popupWindowForAdArea != null) {
		        	m_popupWindowForAdArea.dismiss();
		        	m_popupWindowForAdArea = null;
		        }
		        m_isDisplayingAdArea.set(false);
			}
		}.set(activity) );
    }

	public final void setAdAreaVisible(final Activity activity, final boolean is_visible) {
		// Does nothing unless an ad area is open, so a visibility change requested before opening
		// is ignored.
		if (!m_isDisplayingAdArea.get()) {
			return;
		}

		LogV("setAdAreaVisible("+(is_visible?"true)":"false)"));
		activity.runOnUiThread(new Runnable() {
			private Activity activity;
			private boolean is_visible;
        	public Runnable set(Activity activity, boolean is_visible) {
                this.activity = activity;
                this.is_visible = is_visible;
                return this;
    		}
        	
			public void run() {
		        if (m_linearLayoutForAdArea != null) {
		        	RecommendNetwork.setAdAreaVisible(activity, m_linearLayoutForAdArea, is_visible);
		        }
		        if(m_popupWindowForAdArea != null) {
		            // A hidden ad area stops taking touches. update() applies the changed
		            // touchable setting to the popup already on screen.
		            m_popupWindowForAdArea.setTouchable(is_visible);			        	
		        	m_popupWindowForAdArea.update();
		        }
			}
		}.set(activity, is_visible));
	}
	
	/**
	* Interstitial表示
	* @param activity Display設定
	* @param x 表示位置のx座標
	* @param y 表示位置のy座標
	* @param side_length 辺の長さ
	*/
	public final void openInterstitial(final Activity activity, final int x, final int y, final int side_length) {
		LogV("openInterstitial (x="+x+", y="+y+", side_length="+side_length+")");
		// Unlike the ad area, this flag becomes true only in onOpened, so the guard blocks a new
		// call only after an interstitial has actually opened.
		if (m_isDisplayingInterstitial.get()) {
			return;
		}
	   	// Shown at location ADL_RESULT at point (x, y) with the given side length and top
	   	// alignment.
	   	RecommendNetwork.openInterstitial(activity, "ADL_RESULT", new Point(x, y), side_length,ValdelixConsts.AdVerticalAlign.TOP, new ValdelixWebViewListener3 () {                
	        //オーバーレイ画面で発生する処理	
	        @Override
	        public void onClosed(ValdelixListenerContainer container) {
	        	LogV("openInterstitial - onClosed");
	        	// Every close or failure callback clears the flag, so a later openInterstitial can
	        	// proceed.
	        	m_isDisplayingInterstitial.set(false);
	        }
	        
	        @Override
	        public void onClosedWithError (ValdelixListenerContainer container, int errorCode, String description) {
	        	LogW("openInterstitial - onClosedWithError");
	        	LogW("errorCode = " + errorCode);
	        	LogW("description = " + description);
	        	m_isDisplayingInterstitial.set(false);
	        }
	        
	        @Override
	        public void onFailedOpen(ValdelixListenerContainer container, int errorCode, String description, Throwable throwable) {
	        	LogW("openInterstitial - onFailedOpen");
	        	LogW("errorCode = " + errorCode);
	        	LogW("description = " + description);
	        	LogW("Throwable.toString = " + throwable.toString());
	        	m_isDisplayingInterstitial.set(false);
	        }
	        @Override
	        public void onOpened(ValdelixListenerContainer container) {
	        	LogV("openInterstitial - onOpened");
	        	// The only place where the interstitial flag becomes true.
	        	m_isDisplayingInterstitial.set(true);
	        }
			@Override
	        public void onLoaded(ValdelixListenerContainer container) {
	        	LogV("openInterstitial - onLoaded");
			}
			@Override
	        public void onFailed(ValdelixListenerContainer container,  int errorCode, String description, Throwable throwable) {
	        	LogW("openInterstitial - onFailed");
	        	LogW("errorCode = " + errorCode);
	        	LogW("description = " + description);
	        	LogW("Throwable.toString = " + throwable.toString());
	        	m_isDisplayingInterstitial.set(false);
			}
			@Override
			public void onSoundUseStarted(ValdelixListenerContainer container) {
	        	LogV("openInterstitial - onSoundUseStarted");
			}
			@Override
			public void onSoundUseFinished(ValdelixListenerContainer container) {
	        	LogV("openInterstitial - onSoundUseFinished");
			}
		});
	}
	
	/**
	* 情報取得開始
	*/
    public final void startUpdateInformation(final Activity activity) {
    	// Flagsを一斉に立て、各リクエストの完了ごとに該当ビットを落とす
		m_isCheckingInformation = BIT_CHECKING_ALL;

    	// Clearing the results first means getAllData reports false and zero for any request not
    	// yet answered.
    	m_canDisplayAppList.set(false);
    	m_canDisplayAdArea.set(false);
    	m_canDisplayInterstitial.set(false);	// 'ADL_RESULT'
        // Clear counters.
    	m_unreadCountAppList = 0;
    	m_unreadCountAdArea = 0;
    	m_unreadCountInterstitial = 0;
        
        // The six requests run concurrently. Each handler clears its own bit on success and on
        // failure alike, so m_isCheckingInformation reaches zero only after all six have reported.
        RecommendNetwork.getAppListStatus(new ValdelixNetworkHandler(){
            @Override
            public void onSuccess (Object result) {
        		LogV("getAppListStatus finished successfully." );
                if (result instanceof Integer) {
                    Integer status = (Integer)result;
            		LogV("status : " + status );
                    // Only a status of exactly 1 enables display. Any other value or result type
                    // leaves the flag false.
                    if ( status.intValue() == 1 ) {	// New App List is existed.
                    	m_canDisplayAppList.set(true);
                    }
                }
                m_isCheckingInformation &= ~BIT_CHECKING_APP_LIST_STATUS;
            }
            @Override
            public void onFailure (Throwable error) {
                LogW("getAppListStatus failed." + error.getMessage());
                m_isCheckingInformation &= ~BIT_CHECKING_APP_LIST_STATUS;
            }
		});
        
		RecommendNetwork.getAdStatus(ValdelixConsts.AdModel.AREA_RECTANGLE, new ValdelixNetworkHandler() {
            @Override
            public void onSuccess (Object result) {
        		LogV("getAdStatus(RECTANGLE) finished successfully." );
                if (result instanceof Integer) {
                    Integer status = (Integer)result;
                	LogV("adStatus(RECTANGLE) " + status.intValue());
                    if (status.intValue() == 1) {	// New Ad is existed.
                    	m_canDisplayAdArea.set(true);
                    }
                }
                m_isCheckingInformation &= ~BIT_CHECKING_AD_STATUS_RECTANGLE;
            }
            @Override
            public void onFailure (Throwable error) {
                LogW("getAdStatus(RECTANGLE) failed." + error.getMessage());
                m_isCheckingInformation &= ~BIT_CHECKING_AD_STATUS_RECTANGLE;
            }
		});

        RecommendNetwork.getAdStatus(ValdelixConsts.AdModel.INTERSTITIAL, new ValdelixNetworkHandler() {
            @Override
            public void onSuccess (Object result) {
            	LogV("getAdStatus(INTERSTITIAL) finished successfully." );
                if (result instanceof Integer) {
                    Integer status = (Integer)result;
                	LogV("adStatus(INTERSTITIAL) " + status.intValue());
                    if (status.intValue() == 1) {	// New Ad is existed.
                        m_canDisplayInterstitial.set(true);
                    }
                }
                m_isCheckingInformation &= ~BIT_CHECKING_AD_STATUS_INTERSTITIAL;
            }
            @Override
            public void onFailure (Throwable error) {
                LogW("getAdStatus(INTERSTITIAL) failed." + error.getMessage());
                m_isCheckingInformation &= ~BIT_CHECKING_AD_STATUS_INTERSTITIAL;
            }
        });

        // Each count has its own location: ADL_OTHER for the list, ADL_TOP for the ad area and
        // ADL_RESULT for the interstitial, matching the locations openAdArea and openInterstitial
        // use.
        RecommendNetwork.getUnreadCount(ValdelixConsts.AdModel.LIST, "ADL_OTHER", new ValdelixNetworkHandler() {
            @Override
            public void onSuccess (Object result) {
                LogV("getUnreadCount(AppList) finished successfully." );
                if (result instanceof Integer) {
                    // Stored unclamped; getAllData limits the value when packing it into a byte.
                    m_unreadCountAppList = (Integer)result;
                	LogV("unreadCount(AppList) : " + m_unreadCountAppList);
                }
                m_isCheckingInformation &= ~BIT_CHECKING_UNREAD_COUNT_APP_LIST;
            }
            @Override
            public void onFailure (Throwable error) {
            	LogW("getUnreadCount(AppList) failed." + error.getMessage());
                m_isCheckingInformation &= ~BIT_CHECKING_UNREAD_COUNT_APP_LIST;
            }
		});

        RecommendNetwork.getUnreadCount(ValdelixConsts.AdModel.AREA_RECTANGLE, "ADL_TOP", new ValdelixNetworkHandler() {
            @Override
            public void onSuccess (Object result) {
                LogV("getUnreadCount(AdArea) finished successfully." );
                if (result instanceof Integer) {
                    m_unreadCountAdArea = (Integer)result;
                	LogV("unreadCount(AdArea) : " + m_unreadCountAdArea );
                }
                m_isCheckingInformation &= ~BIT_CHECKING_UNREAD_COUNT_AD_AREA;
            }
            @Override
            public void onFailure (Throwable error) {
                LogW("getUnreadCount(AdArea) failed." + error.getMessage());
                m_isCheckingInformation &= ~BIT_CHECKING_UNREAD_COUNT_AD_AREA;
            }
		});

        RecommendNetwork.getUnreadCount(ValdelixConsts.AdModel.INTERSTITIAL, "ADL_RESULT", new ValdelixNetworkHandler() {
            @Override
            public void onSuccess (Object result) {
                LogV("getUnreadCount(Interstitial) finished successfully." );
                if (result instanceof Integer) {
                    m_unreadCountInterstitial = (Integer)result;
                	LogV("unreadCount(Interstitial) : " + m_unreadCountInterstitial);
                }
                m_isCheckingInformation &= ~BIT_CHECKING_UNREAD_COUNT_INTERSTITIAL;
            }
            @Override
            public void onFailure (Throwable error) {
                LogW("getUnreadCount(Interstitial) failed." + error.getMessage());
                m_isCheckingInformation &= ~BIT_CHECKING_UNREAD_COUNT_INTERSTITIAL;
            }
		});
	}
    
	/**
	* 全パラメタデータ取得
	*/
	public final byte[] getAllData() {
		// Byte 0 carries the array length, 11, so a reader can check the layout. Byte 1 is 1 while
		// any update request is still pending and 0 otherwise.
		m_allData[0] = (byte)m_allData.length;
		m_allData[1] = (byte)(m_isCheckingInformation != 0 ? 1 : 0);

    	// Bytes 2 to 4 hold the app list, ad area and interstitial availability as 1 or 0.
    	m_allData[2] = (byte)(m_canDisplayAppList.get()?1:0);
    	m_allData[3] = (byte)(m_canDisplayAdArea.get()?1:0);
    	m_allData[4] = (byte)(m_canDisplayInterstitial.get()?1:0);

    	// clamp values
		int unreadcount_applist = m_unreadCountAppList;
		int unreadcount_ad = m_unreadCountAdArea;
    	// Counts of 127 or more are clamped to Byte.MAX_VALUE, so 300 becomes 127. Smaller values,
    	// such as 5, are cast unchanged.
    	m_allData[5] = (byte)(unreadcount_applist>=Byte.MAX_VALUE? Byte.MAX_VALUE :unreadcount_applist);
    	m_allData[6] = (byte)(unreadcount_ad>=Byte.MAX_VALUE?Byte.MAX_VALUE:unreadcount_ad);
    	m_allData[7] = (byte)(m_unreadCountInterstitial>=Byte.MAX_VALUE? Byte.MAX_VALUE :m_unreadCountInterstitial);

    	// Bytes 8 and 9 mirror the ad area and interstitial display flags.
    	m_allData[8] = (byte)(m_isDisplayingAdArea.get()?1:0);
    	m_allData[9] = (byte)(m_isDisplayingInterstitial.get()?1:0);

    	// Byte 10 is 1 only after SDK initialization has succeeded.
    	m_allData[10] = (byte)(s_isInitialized.get()?1:0);
		// Returns the shared buffer itself, not a copy.
		return m_allData;
	}
	
}
