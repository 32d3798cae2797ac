/*
 * Wraps one app-open ad unit: creating it starts a load, whose callback stores the ad and its load
 * time, and show() hands that ad over once. Each outcome reaches the delegate under name. show()
 * needs a held ad, which isValid() reports together with the expiry; after a close, only a
 * non-splash ad loads again.
 */
package com.mellero.unity.admobext;

import android.app.Activity;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * One app-open ad: it starts loading when it is made and reports to its delegate under its name.
 */
class AdmobOpenAd {
    // App-open ads expire four hours after they load.
    private static final long EXPIRY_MILLIS = 4 * 60 * 60 * 1000L;

    private Activity activity;
    private String adId;
    private String name;
    private IAdDelegate delegate;
    private boolean isSplash;
    private AppOpenAd ad;
    /**
     * Taken from elapsedRealtime, which keeps counting through deep sleep and ignores wall-clock
     * changes, so expiry is measured in real elapsed time.
     */
    private long loadTime;

    public AdmobOpenAd(Activity activity, String adId, String name, IAdDelegate delegate, boolean isSplash) {
        this.activity = activity;
        this.adId = adId;
        this.name = name;
        this.delegate = delegate;
        this.isSplash = isSplash;
        reload();
    }

    public boolean isValid() {
        // The test is strictly less-than: an ad loaded at 1,000 ms is valid up to 14,400,999 ms
        // and expired from 14,401,000 ms.
        return ad != null && SystemClock.elapsedRealtime() - loadTime < EXPIRY_MILLIS;
    }

    public void reload() {
        // Cleared first so isValid is false while the new load is pending, and stays false if that
        // load fails.
        ad = null;
        AppOpenAd.load(activity, adId, new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull AppOpenAd appOpenAd) {
                ad = appOpenAd;
                loadTime = SystemClock.elapsedRealtime();
                delegate.onLoaded(name);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                delegate.onFailed(name, loadAdError.getMessage());
            }
        });
    }

    /**
     * Shows the held ad once; a cached ad loads itself again after it closes, the splash does not.
     */
    public void show() {
        AppOpenAd shown = ad;
        // Emptied before showing so a second show or an isValid call cannot reuse this ad.
        ad = null;
        shown.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                delegate.onShowed(name);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                delegate.onComplete(name);
                if (!isSplash) {
                    reload();
                }
            }
        });
        shown.show(activity);
    }
}
