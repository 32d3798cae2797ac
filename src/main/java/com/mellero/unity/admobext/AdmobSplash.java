/*
 * Shows a splash open ad, waiting for it behind a centered spinner for at most a timeout. The
 * loaded and failed flags record what the ad has reported, and a non-null loadingView means show
 * is waiting. Whichever of load, failure or timeout comes first during the wait ends it.
 */
package com.mellero.unity.admobext;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

class AdmobSplash implements IAdDelegate {
    private AdmobOpenAd ad;
    private WeakReference<Activity> activityWeakReference;
    private ProgressBar loadingView;
    private Boolean loaded;
    private Boolean failed;

    public AdmobSplash(Activity activity, String splashId) {
        this.activityWeakReference = new WeakReference<>(activity);
        ad = new AdmobOpenAd(activity, splashId, "splash", this, true);
        loaded = failed = false;
    }

    /**
     * A timeout of 2.5 waits 2500 ms; when it fires, the splash completes only if the spinner is
     * still up, so an earlier load or failure wins.
     */
    public void show(final float timeout) {
        if (failed) {
            onSplashComplete();
        } else {
            if (loaded) {
                ad.show();
            } else {
                createLoading();

                // give up waiting for the ad once the timeout passes
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activityWeakReference.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingView != null) {
                                    onSplashComplete();
                                }
                            }
                        });
                    }
                }, (int)(timeout * 1000));
            }
        }

    }

    /**
     * Removing the spinner first also disarms a pending timeout, which checks loadingView.
     */
    private void onSplashComplete() {
        removeLoading();
        AdmobExt.adsHandler.handleAction("onSplashComplete");
    }

    private void removeLoading() {
        if(loadingView != null) {
            ViewGroup group = (ViewGroup) loadingView.getParent();
            group.removeView(loadingView);
            loadingView = null;
        }
    }

    private void createLoading() {
        loadingView = new ProgressBar(activityWeakReference.get());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        activityWeakReference.get().addContentView(loadingView, layoutParams);
    }

    @Override
    public void onLoaded(String name) {
        loaded = true;
        Log.d("Unity", "splash loaded");
        // A visible spinner means show is waiting, so the ad is shown now; otherwise the flag lets
        // a later show call show it at once.
        if(loadingView != null) {
            removeLoading();
            ad.show();
        }
    }

    @Override
    public void onFailed(String name, String msg) {
        failed = true;
        Log.d("Unity", "Splash failed " + msg);
        // The failure is always reported; completion follows now only if show is waiting, else a
        // later show completes at once via the failed flag.
        AdmobExt.adsHandler.handleActionWithMsg("onSplashFailed", msg);
        if(loadingView != null) {
            onSplashComplete();
        }
    }

    @Override
    public void onShowed(String name) {

    }

    @Override
    public void onComplete(String name) {
        onSplashComplete();
    }
}
