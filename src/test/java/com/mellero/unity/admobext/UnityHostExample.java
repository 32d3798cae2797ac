/*
 * Runs AdmobExt once through a game's order of calls on Robolectric, taking ad ids, count, timeout
 * and test device from system properties. It prints each callback and query result instead of
 * asserting. Main-looper time is advanced by run() between steps so that stub loads, timeouts and
 * closes happen.
 */
package com.mellero.unity.admobext;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.MobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Plays the Unity game's part, which can't run here: it calls AdmobExt in a game's order and
 * prints what the plug-in answers. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private static void run(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    @Test
    public void play() {
        // Ids default to empty; with the stub, an empty splash id fails to load, and AdmobExtTest
        // shows that an empty open id caches nothing.
        String splash = System.getProperty("splash", "");
        String open = System.getProperty("open", "");
        int count = Integer.parseInt(System.getProperty("count", "2"));
        float timeout = Float.parseFloat(System.getProperty("timeout", "3"));
        String device = System.getProperty("device", "");

        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        AdmobExt ext = new AdmobExt();
        ext.init(game.get(), new AdmobExt.IAdsClient() {
            public void OnSplashComplete() { System.out.println("OnSplashComplete"); }
            public void OnSplashFailed(String message) { System.out.println("OnSplashFailed: " + message); }
            public void OnOpenAdComplete() { System.out.println("OnOpenAdComplete"); }
            public void OnOpenAdLoaded() { System.out.println("OnOpenAdLoaded"); }
            public void OnOpenAdFailed(String message) { System.out.println("OnOpenAdFailed: " + message); }
            public void OnOpenAdShowed() { System.out.println("OnOpenAdShowed"); }
        });

        ext.addTestDevice(device);
        System.out.println("test devices: " + MobileAds.getRequestConfiguration().getTestDeviceIds());

        ext.initSplash(splash);
        ext.showSplash(timeout);
        // One second past the timeout, for example 4000 ms for the default 3, so the wait has
        // ended whichever came first, the load or the timeout.
        run(timeout + 1);

        ext.cacheOpenAds(open, count);
        run(1);

        System.out.println("isAppBackground: " + ext.isAppBackground());
        System.out.println("isFromBackground: " + ext.isFromBackground());
        game.pause().stop();
        game.restart().resume();
        // Read twice after the stop and restart; AdmobExtTest expects true and then false.
        System.out.println("isFromBackground: " + ext.isFromBackground());
        System.out.println("isFromBackground: " + ext.isFromBackground());

        ext.showOpenAd();
        // Long enough for the shown ad's close and, for a cached ad, the answer to its one-second
        // reload.
        run(1);

        ext.showAlert();
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        System.out.println("alert: " + alert.getTitle() + " / " + alert.getMessage());
    }
}
