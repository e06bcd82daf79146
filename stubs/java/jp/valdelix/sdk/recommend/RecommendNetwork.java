/* Stand-in for the Valdelix ad SDK's RecommendNetwork (used by Valdelix): an ad inventory, empty unless a test adds
 * ads with addAd. Statuses and unread counts are read from it; the app list, the ad area and the interstitial show
 * its ads (marking them read) and call the listener; with no ad, or before ValdelixNetwork.initialize succeeded,
 * opening fails. Answers and screens arrive on the main thread, as the SDK's do. */
package jp.valdelix.sdk.recommend;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.ValdelixWebViewListener3;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;

public class RecommendNetwork {
    public static final int ERROR_NOT_INITIALIZED = 1;
    public static final int ERROR_NO_AD = 2;

    public static final class Ad {
        public final AdModel model;
        public final String location;
        public final String title;
        public volatile boolean read;
        /** The view showing this ad, while it is shown. */
        public volatile View view;

        Ad(AdModel model, String location, String title) {
            this.model = model;
            this.location = location;
            this.title = title;
        }
    }

    public static final List<Ad> ads = new CopyOnWriteArrayList<>();

    public static Ad addAd(AdModel model, String location, String title) {
        Ad ad = new Ad(model, location, title);
        ads.add(ad);
        return ad;
    }

    private static void post(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    private static List<Ad> find(AdModel model, String location, boolean unreadOnly) {
        List<Ad> found = new ArrayList<>();
        for (Ad ad : ads) {
            if (ad.model == model && (location == null || location.equals(ad.location)) && !(unreadOnly && ad.read)) {
                found.add(ad);
            }
        }
        return found;
    }

    private static void answer(ValdelixNetworkHandler handler, AdModel model, String location, boolean count) {
        post(() -> {
            if (!ValdelixNetwork.isInitialized()) {
                handler.onFailure(new IllegalStateException("SDK not initialized"));
                return;
            }
            int unread = find(model, location, true).size();
            handler.onSuccess(count ? unread : (unread > 0 ? 1 : 0));
        });
    }

    public static void getAppListStatus(ValdelixNetworkHandler handler) {
        answer(handler, AdModel.LIST, null, false);
    }

    public static void getAdStatus(AdModel model, ValdelixNetworkHandler handler) {
        answer(handler, model, null, false);
    }

    public static void getUnreadCount(AdModel model, String location, ValdelixNetworkHandler handler) {
        answer(handler, model, location, true);
    }

    /** Why nothing can be opened, or null when the ads can be shown. */
    private static Throwable refusal(List<Ad> shown) {
        if (!ValdelixNetwork.isInitialized()) return new IllegalStateException("SDK not initialized");
        return shown.isEmpty() ? new IllegalStateException("no ad") : null;
    }

    private static View adView(Activity activity, Ad ad, View.OnClickListener onClose) {
        LinearLayout view = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setText(ad.title);
        view.addView(title);
        Button close = new Button(activity);
        close.setText("\u00d7");
        close.setOnClickListener(onClose);
        view.addView(close);
        view.setTag(ad);
        ad.view = view;
        ad.read = true;
        return view;
    }

    private static void showDialog(Activity activity, String location, List<Ad> shown, Point position, int side,
                                   ValdelixWebViewListener3 listener) {
        ValdelixListenerContainer container = new ValdelixListenerContainer(location);
        Throwable refused = refusal(shown);
        if (refused != null) {
            int code = refused.getMessage().equals("no ad") ? ERROR_NO_AD : ERROR_NOT_INITIALIZED;
            listener.onFailedOpen(container, code, refused.getMessage(), refused);
            return;
        }
        Dialog dialog = new Dialog(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        for (Ad ad : shown) list.addView(adView(activity, ad, v -> dialog.dismiss()));
        dialog.setContentView(list);
        if (position != null) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = position.x;
            params.y = position.y;
            params.width = side;
            params.height = side;
            dialog.getWindow().setAttributes(params);
        }
        dialog.setOnDismissListener(d -> {
            for (Ad ad : shown) ad.view = null;
            listener.onClosed(container);
        });
        listener.onLoaded(container);
        dialog.show();
        listener.onOpened(container);
    }

    public static void openAppList(Activity activity, String adLocation, ValdelixWebViewListener3 listener) {
        post(() -> showDialog(activity, adLocation, find(AdModel.LIST, null, false), null, 0, listener));
    }

    public static void openInterstitial(Activity activity, String adLocation, Point position, int sideLength,
                                        AdVerticalAlign align, ValdelixWebViewListener3 listener) {
        post(() -> {
            List<Ad> found = find(AdModel.INTERSTITIAL, adLocation, false);
            showDialog(activity, adLocation, found.isEmpty() ? found : found.subList(0, 1), position, sideLength, listener);
        });
    }

    /** Puts the first ad of the model and location into the given layout; called on the main thread. */
    public static void openAdArea(Activity activity, ViewGroup layout, Rect margin, AdModel model, String adLocation,
                                  AdVerticalAlign align, ValdelixWebViewListener listener) {
        List<Ad> found = find(model, adLocation, false);
        Throwable refused = refusal(found);
        if (refused != null) {
            listener.OnFailedOpen(refused);
            return;
        }
        layout.setPadding(margin.left, margin.top, margin.right, margin.bottom);
        if (layout instanceof LinearLayout) {
            ((LinearLayout) layout).setGravity(align == AdVerticalAlign.TOP ? Gravity.TOP : Gravity.CENTER_VERTICAL);
        }
        Ad ad = found.get(0);
        layout.addView(adView(activity, ad, v -> {
            closeAdArea(activity, layout);
            listener.OnClosed();
        }));
        listener.OnOpened();
    }

    public static void closeAdArea(Activity activity, ViewGroup layout) {
        for (int i = layout.getChildCount() - 1; i >= 0; i--) {
            View child = layout.getChildAt(i);
            if (child.getTag() instanceof Ad) {
                ((Ad) child.getTag()).view = null;
                layout.removeViewAt(i);
            }
        }
    }

    public static void setAdAreaVisible(Activity activity, ViewGroup layout, boolean visible) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child.getTag() instanceof Ad) child.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
