/*
 * Drives AdmobExt on a Robolectric activity and records each client callback as a string in calls,
 * so tests compare exact sequences. With the stub AppOpenAd, loads answer one second after they
 * are asked and closes come on a later main-looper turn. Tests therefore advance the paused main
 * looper with run() to let loads, timeouts and closes fire. setUp gives each test a fresh activity
 * and an AdmobExt already passed to init.
 */
package com.mellero.unity.admobext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.MobileAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdmobExtTest {
    /**
     * Has the ca-app-pub-<digits>/<digits> shape the stub accepts, so loads with it succeed.
     */
    private static final String AD_ID = "ca-app-pub-3940256099942544/9257395921";

    private final List<String> calls = new ArrayList<>();
    private ActivityController<Activity> game;
    private AdmobExt ext;

    /** The game's client: each call is kept by its name, with its message where it has one. */
    private final AdmobExt.IAdsClient client = new AdmobExt.IAdsClient() {
        public void OnSplashComplete() { calls.add("SplashComplete"); }
        public void OnSplashFailed(String message) { calls.add("SplashFailed: " + message); }
        public void OnOpenAdComplete() { calls.add("OpenAdComplete"); }
        public void OnOpenAdLoaded() { calls.add("OpenAdLoaded"); }
        public void OnOpenAdFailed(String message) { calls.add("OpenAdFailed: " + message); }
        public void OnOpenAdShowed() { calls.add("OpenAdShowed"); }
    };

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup();
        ext = new AdmobExt();
        ext.init(game.get(), client);
    }

    private void run(double seconds) {
        // Advances the paused looper clock and runs what falls due; run(0) only runs tasks already
        // due, and 0.5 seconds becomes 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    @Test
    public void initHandsAdEventsToTheClientOnTheCallersLooper() {
        AdmobExt.adsHandler.handleAction("AdLoaded");
        // The list is empty right after handleAction, so the event is posted rather than delivered
        // inside the call.
        assertEquals(Arrays.asList(), calls);
        run(0);
        assertEquals(Arrays.asList("OpenAdLoaded"), calls);
    }

    @Test
    public void loadedSplashShowsAndCompletesWhenClosed() {
        ext.initSplash(AD_ID);
        // One second covers the stub's 1000 ms load, so showSplash finds the ad ready and its
        // close arrives on run(0).
        run(1);
        ext.showSplash(3);
        run(0);
        assertEquals(Arrays.asList("SplashComplete"), calls);
    }

    @Test
    public void splashArrivingWhileWaitingShowsOnceAndTheTimeoutAddsNothing() {
        ext.initSplash(AD_ID);
        ext.showSplash(3);
        // The load lands at 1000 ms, inside the 3 s wait, and the ad shows; run(3) then passes the
        // timeout without a second SplashComplete.
        run(1);
        assertEquals(Arrays.asList("SplashComplete"), calls);
        run(3);
        assertEquals(Arrays.asList("SplashComplete"), calls);
    }

    @Test
    public void splashTimeoutEndsTheWaitAndALateAdIsNotShown() {
        ext.initSplash(AD_ID);
        ext.showSplash(0.5f);
        // 0.5 s is before the 1000 ms load, so the timeout ends the wait; the ad arriving at 1000
        // ms during run(2) adds nothing.
        run(0.5);
        assertEquals(Arrays.asList("SplashComplete"), calls);
        run(2);
        assertEquals(Arrays.asList("SplashComplete"), calls);
    }

    @Test
    public void failedSplashReportsTheFailureThenCompletesAtOnce() {
        // An empty id fails the stub's pattern, and the failure arrives only after the one-second
        // load delay.
        ext.initSplash("");
        run(1);
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).startsWith("SplashFailed: "));
        ext.showSplash(3);
        run(0);
        assertEquals("SplashComplete", calls.get(1));
        assertEquals(2, calls.size());
    }

    @Test
    public void cachedAdsReportEachLoadOrFailureAndAnEmptyIdNothing() {
        ext.cacheOpenAds(AD_ID, 2);
        ext.cacheOpenAds("bad-id", 1);
        ext.cacheOpenAds("", 3);
        ext.cacheOpenAds(null, 3);
        // AD_ID gives two loads and bad-id one failure; the empty and null ids give no callback
        // even after the stub's delay, so no load was asked for them.
        run(1);
        assertEquals(Arrays.asList("OpenAdLoaded", "OpenAdLoaded", "OpenAdFailed: No ad for ad unit id 'bad-id'"), calls);
    }

    @Test
    public void shownOpenAdCompletesAndLoadsAgain() {
        ext.cacheOpenAds(AD_ID, 2);
        run(1);
        calls.clear();
        ext.showOpenAd();
        run(0);
        assertEquals(Arrays.asList("OpenAdShowed", "OpenAdComplete"), calls);
        // The closed cached ad loads again, answering one second later.
        run(1);
        assertEquals(Arrays.asList("OpenAdShowed", "OpenAdComplete", "OpenAdLoaded"), calls);
    }

    @Test
    public void eachCachedAdIsShownOnceUntilItLoadsAgain() {
        ext.cacheOpenAds(AD_ID, 1);
        ext.cacheOpenAds(AD_ID, 1);
        run(1);
        calls.clear();
        ext.showOpenAd();
        // Two ads are held, so the first two calls show one each and the third finds none and only
        // completes; every Complete is expected after both Showed calls.
        ext.showOpenAd();
        ext.showOpenAd();
        run(0);
        assertEquals(Arrays.asList("OpenAdShowed", "OpenAdShowed", "OpenAdComplete", "OpenAdComplete", "OpenAdComplete"),
                calls);
    }

    @Test
    public void showOpenAdWithNothingLoadedOnlyCompletes() {
        ext.showOpenAd();
        run(0);
        assertEquals(Arrays.asList("OpenAdComplete"), calls);
    }

    @Test
    public void showOpenAdReloadsFailedAds() {
        ext.cacheOpenAds("bad-id", 1);
        run(1);
        calls.clear();
        ext.showOpenAd();
        // showOpenAd loads the failed slot again, so the same failure repeats a second later.
        run(1);
        assertEquals(Arrays.asList("OpenAdComplete", "OpenAdFailed: No ad for ad unit id 'bad-id'"), calls);
    }

    @Test
    public void showOpenAdReloadsExpiredAdsInsteadOfShowingThem() {
        ext.cacheOpenAds(AD_ID, 1);
        run(1);
        // The ad loaded at 1,000 ms is now exactly 14,400,000 ms old, which AdmobOpenAd.isValid
        // counts as expired because its test is strictly less-than.
        run(4 * 60 * 60);
        calls.clear();
        ext.showOpenAd();
        run(1);
        assertEquals(Arrays.asList("OpenAdComplete", "OpenAdLoaded"), calls);
    }

    @Test
    public void addTestDeviceLeavesOnlyTheLastHandle() {
        ext.addTestDevice("first");
        ext.addTestDevice("second");
        // Each call replaces the whole test-device list instead of adding to it.
        assertEquals(Arrays.asList("second"), MobileAds.getRequestConfiguration().getTestDeviceIds());
    }

    @Test
    public void fromBackgroundOnceAfterTheGameStoppedAndNotForOtherActivities() {
        // Stopping an activity other than the one given to init leaves the flag unset.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        assertFalse(ext.isFromBackground());
        game.pause().stop();
        game.restart().resume();
        // True once after the game stopped and came back; the next read is false, so reading
        // clears it.
        assertTrue(ext.isFromBackground());
        assertFalse(ext.isFromBackground());
    }

    @Test
    public void appIsInBackgroundUnlessItsProcessIsForeground() {
        assertFalse(ext.isAppBackground());
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = game.get().getPackageName();
        // A cached process is below foreground importance, so the package now counts as in the
        // background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager am = (ActivityManager) game.get().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));
        assertTrue(ext.isAppBackground());
    }

    @Test
    public void alertShowsTheTestDialog() {
        ext.showAlert();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("hello", shadowOf(dialog).getTitle().toString());
        assertEquals("This is Test", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
