/*
 * Bridges a Unity game to AdMob app open ads and a splash ad. The game calls init once, then the
 * cache, splash and show methods, which do their ad work on the activity's UI thread. Ad callbacks
 * arrive through the IAdDelegate methods, which file each ad into the loaded or failed list by its
 * name in refs and post an action string to adsHandler. AdsHandler turns each action back into an
 * IAdsClient call on the looper of the thread that called init. A lifecycle callback marks when
 * the Unity activity stops, so isFromBackground can report the return from background.
 */
package com.mellero.unity.admobext;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdmobExt implements IAdDelegate, Application.ActivityLifecycleCallbacks {

    /**
     * Callbacks the game receives; AdsHandler calls one of them for each matching action it
     * handles.
     */
    public interface IAdsClient {
        void OnSplashComplete();

        void OnSplashFailed(String message);

        void OnOpenAdComplete();

        void OnOpenAdLoaded();

        void OnOpenAdFailed(String message);

        void OnOpenAdShowed();
    }

    /**
     * Set by init and passed as the delegate to every open ad created in cacheOpenAds.
     */
    public static AdmobExt instance;

    private IAdsClient adClient;
    private boolean inBackground = false;

    /**
     * Open ads ready to show, in load order; showOpenAd takes from the front.
     */
    private List<AdmobOpenAd> loaded;
    /**
     * Ads whose load failed; the next showOpenAd call moves all of them into a reload.
     */
    private List<AdmobOpenAd> failed;
    /**
     * Maps each key name made in cacheOpenAds to its ad, so callbacks that carry only the name can
     * find the ad.
     */
    private Map<String, AdmobOpenAd> refs;
    private int adCount;

    private AdmobSplash splashAd;

    private static final String TAG = "AdmobExt";

    public static Activity unityActivity;
    public static AdsHandler adsHandler;

    /**
     * Reports background unless a running process with this package name is at foreground
     * importance; a null process list counts as background.
     */
    public boolean isAppBackground() {
        ActivityManager am = (ActivityManager) unityActivity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcess = am.getRunningAppProcesses();

        if (runningProcess == null) {
            return true;
        }

        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcess) {
            if (processInfo.processName.equals(unityActivity.getPackageName())
                    && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return false;
            }
        }

        return true;
    }

    /**
     * One-shot check: the first call after the Unity activity stops returns true and resets the
     * flag, so a second call returns false until the next stop.
     */
    public boolean isFromBackground() {
        if (inBackground) {
            inBackground = false;
            Log.d(TAG, "yes, it is from background");
            return true;
        }
        return false;
    }

    /**
     * Builds a fresh configuration holding only this id, so each call replaces any test id set by
     * an earlier call.
     */
    public void addTestDevice(final String handle) {
        List<String> testDevices = new ArrayList<>();
        testDevices.add(handle);
        RequestConfiguration requestConfiguration
                = new RequestConfiguration.Builder()
                .setTestDeviceIds(testDevices)
                .build();
        MobileAds.setRequestConfiguration(requestConfiguration);
    }

    /**
     * Notifies the client first, then files the ad by name so the next showOpenAd can show it.
     */
    @Override
    public void onLoaded(String name) {
        AdmobExt.adsHandler.handleAction("AdLoaded");
        loaded.add(refs.get(name));
    }

    /**
     * Files the ad so showOpenAd reloads it, and passes the error text on to the client.
     */
    @Override
    public void onFailed(String name, String msg) {
        AdmobExt.adsHandler.handleActionWithMsg("AdFailed", msg);
        failed.add(refs.get(name));
    }

    @Override
    public void onShowed(String name) {
        AdmobExt.adsHandler.handleAction("AdShowed");
    }

    @Override
    public void onComplete(String name) {
        AdmobExt.adsHandler.handleAction("AdComplete");
    }

    /**
     * Carries each ad event as a Message whose Bundle holds an action string and, for failures, a
     * message text; handleMessage runs on the looper given here, not on the sending thread.
     */
    public static class AdsHandler extends Handler {
        private IAdsClient client;

        public AdsHandler(IAdsClient client, Looper looper) {
            super(looper);
            this.client = client;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();

            String action = bundle.getString("action");

            switch (action) {
                case "onSplashComplete":
                    this.client.OnSplashComplete();
                    break;
                case "onSplashFailed":
                    this.client.OnSplashFailed(bundle.getString("message"));
                    break;
                case "AdLoaded":
                    this.client.OnOpenAdLoaded();
                    break;
                case "AdFailed":
                    this.client.OnOpenAdFailed(bundle.getString("message"));
                    break;
                case "AdShowed":
                    this.client.OnOpenAdShowed();
                    break;
                case "AdComplete":
                    this.client.OnOpenAdComplete();
                    break;
            }

        }

        /**
         * Message.obtain reuses a pooled message; sendMessage queues it for handleMessage on this
         * handler's looper.
         */
        public void handleAction(final String action) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            msg.setData(bundle);
            sendMessage(msg);
        }

        public void handleActionWithMsg(final String action, final String message) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("message", message);
            msg.setData(bundle);
            sendMessage(msg);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        Log.d(TAG, "resumed " + activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        Log.d(TAG, "paused " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        Log.d(TAG, "stopped " + activity.getLocalClassName());
        // Only the Unity activity's stop sets the flag; other activities stopping leave it alone.
        if (activity == unityActivity) inBackground = true;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }


    /**
     * Must run before any other method, since they read unityActivity, the lists and adsHandler
     * set here; the handler binds to the calling thread's looper, so client callbacks arrive on
     * that thread.
     */
    public void init(final Activity activity, final IAdsClient client) {
        unityActivity = activity;
        adClient = client;
        instance = this;
        loaded = new ArrayList<>();
        failed = new ArrayList<>();
        refs = new HashMap<>();
        adCount = 0;
        adsHandler = new AdsHandler(client, Looper.myLooper());
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * Builds the splash on the UI thread; showSplash calls show on splashAd, so this has to have
     * run first.
     */
    public void initSplash(final String splashId) {
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                splashAd = new AdmobSplash(unityActivity, splashId);
            }
        });
    }

    public void showSplash(final float timeout) {
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                splashAd.show(timeout);
            }
        });
    }

    /**
     * Creates cacheCount ads on the UI thread, each with a new key: with adCount 0 and cacheCount
     * 3 the keys are openad0, openad1 and openad2 and adCount ends at 3, so a later call starts at
     * openad3. An empty or null id does nothing.
     */
    public void cacheOpenAds(final String adId, final int cacheCount) {
        if (TextUtils.isEmpty(adId)) {
            return;
        }

        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < cacheCount; ++i) {
                    String keyName = "openad" + (adCount++);
                    AdmobOpenAd ad = new AdmobOpenAd(unityActivity, adId, keyName, instance, false);
                    refs.put(keyName, ad);
                }
            }
        });
    }

    public void showAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(unityActivity)
                .setTitle("hello")
                .setMessage("This is Test")
                .create();
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });


        alertDialog.show();
    }

    /**
     * Each call first reloads failed and stale ads, then shows the oldest loaded ad; with none
     * left it posts AdComplete at once so the client is not left waiting.
     */
    public void showOpenAd() {
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // failed ads and loaded ads that are no longer valid get reloaded
                List<AdmobOpenAd> needReload = new ArrayList<>();
                needReload.addAll(failed);
                failed.clear();

                // Walks backward so removing index i does not shift the entries still to be
                // checked.
                for (int i = loaded.size() - 1; i >= 0; --i) {
                    AdmobOpenAd ad = loaded.get(i);
                    if (!ad.isValid()) {
                        needReload.add(ad);
                        loaded.remove(i);
                    }
                }

                for (AdmobOpenAd ad : needReload) {
                    ad.reload();
                }

                // The shown ad leaves the list, so it is not shown twice unless onLoaded adds it
                // again.
                if (loaded.size() > 0) {
                    AdmobOpenAd ad = loaded.get(0);
                    loaded.remove(0);
                    ad.show();
                } else {
                    AdmobExt.adsHandler.handleAction("AdComplete");
                }
            }
        });

    }


}
