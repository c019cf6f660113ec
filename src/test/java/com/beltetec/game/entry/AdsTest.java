/*
 * Checks how ROFLPlayerActivity turns the game's JSON into ads. Each test starts from an activity
 * given two entries, stub and bare, each with two ids per type, and with its permission request
 * granted. An ad on screen is found by the id text its view shows, so assertions on that text tell
 * which id an index picked and whether the view is attached. The tests cover show and hide per
 * type, readiness, the dismissal message a tap sends to the game, refresh, destroy on close, and
 * bad keys, indexes and entries.
 */
package com.beltetec.game.entry;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Ads made from the manifest's class names by initAds and the permission answer. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The ad types; each name plus "Ads" forms the JSON key of that type's id list.
     */
    private static final String[] TYPES = {"banner", "interstitial", "rewardedVideo", "native"};

    /**
     * Kept so a test can drive the activity through pause, stop and destroy.
     */
    private ActivityController<ROFLPlayerActivity> controller;
    private ROFLPlayerActivity activity;

    /** One entry of the game's JSON, with two ids named TYPE + TAG + "-1" and "-2" per type given. */
    private static String entry(String key, String tag, String... types) {
        // For example, entry("stub", "-new", "banner") gives
        // {"key":"stub","appid":"app","bannerAds":{"adsIds":["banner-new-1","banner-new-2"]}}.
        String entry = "{\"key\":\"" + key + "\",\"appid\":\"app\"";
        for (String type : types) {
            entry += ",\"" + type + "Ads\":{\"adsIds\":[\"" + type + tag + "-1\",\"" + type + tag + "-2\"]}";
        }
        return entry + "}";
    }

    private static String json(String... entries) {
        return "{\"adsDatas\":[" + String.join(",", entries) + "]}";
    }

    @Before
    public void initAds() {
        // setup runs create, start and resume. The first idle lets work queued by initAds run, so
        // that grant finds a permission request to answer. The second idle lets that answer take
        // effect.
        controller = Robolectric.buildActivity(ROFLPlayerActivity.class).setup();
        activity = controller.get();
        activity.initAds(json(entry("stub", "", TYPES), entry("bare", "-bare", TYPES)));
        idle();
        ExampleGame.grant(activity);
        idle();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private boolean shows(String text) {
        return ExampleGame.viewShowing(activity, text) != null;
    }

    @Test
    public void bannerShowsAndHides() {
        // Index 1 picks the second id, so the strip shows banner-2.
        activity.showBannerAd("stub", 1);
        idle();
        assertTrue(activity.isBannerAdShown());
        assertTrue(shows("banner-2"));
        activity.hideBannerAd();
        idle();
        assertFalse(activity.isBannerAdShown());
        assertFalse(shows("banner-2"));
    }

    @Test
    public void interstitialIsReadyAndShows() {
        assertTrue(activity.isInterstitialAdReady("stub", 1));
        activity.showInterstitialAd("stub", 1);
        idle();
        assertTrue(shows("interstitial-2"));
    }

    @Test
    public void rewardedVideoIsReadyAndShows() {
        assertTrue(activity.isRewardedVideoAdReady("stub", 0));
        activity.showRewardedVideoAd("stub", 0);
        idle();
        assertTrue(shows("rewardedVideo-1"));
    }

    @Test
    public void nativeShowsAndHides() {
        activity.showNativeAd("stub", 1);
        idle();
        assertTrue(shows("native-2"));
        activity.hideNativeAd("stub", 1);
        idle();
        assertFalse(shows("native-2"));
    }

    @Test
    public void tapOnAnAdTellsTheGameItWasDismissed() {
        activity.showInterstitialAd("stub", 0);
        idle();
        ExampleGame.viewShowing(activity, "interstitial-1").performClick();
        assertFalse(shows("interstitial-1"));
        // get(0) holds only while the dismissal is the first message logged under the game view's
        // tag in this test.
        assertEquals("AdsManager.OnAdsDismissed(interstitial-1)", ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg);
    }

    @Test
    public void refreshReplacesTheAds() {
        // The first show is not idled before refresh; after idling, only the new entry's first
        // banner id may be on screen.
        activity.showBannerAd("stub", 0);
        activity.refresh(json(entry("stub", "-new", "banner", "interstitial", "rewardedVideo", "native")));
        activity.showBannerAd("stub", 0);
        idle();
        assertFalse(shows("banner-1"));
        assertTrue(shows("banner-new-1"));
    }

    @Test
    public void closingTheActivityDestroysEveryAd() {
        activity.showBannerAd("stub", 0);
        activity.showNativeAd("stub", 0);
        idle();
        controller.pause().stop().destroy();
        idle();
        assertFalse(activity.isBannerAdShown());
        assertFalse(shows("banner-1"));
        assertFalse(shows("native-1"));
    }

    @Test
    public void indexPastTheEndUsesTheFirstAd() {
        // Each type has two ids, so index 2 is one past the end and falls back to the first.
        assertTrue(activity.isInterstitialAdReady("stub", 2));
        activity.showBannerAd("stub", 2);
        idle();
        assertTrue(shows("banner-1"));
    }

    @Test
    public void unknownKeyIsNotReadyAndDoesNothing() {
        // None of these calls may throw, and nothing may become ready or shown.
        assertFalse(activity.isInterstitialAdReady("unknown", 0));
        assertFalse(activity.isRewardedVideoAdReady("unknown", 0));
        activity.showBannerAd("unknown", 0);
        activity.showInterstitialAd("unknown", 0);
        activity.showRewardedVideoAd("unknown", 0);
        activity.showNativeAd("unknown", 0);
        activity.hideNativeAd("unknown", 0);
        idle();
        assertFalse(activity.isBannerAdShown());
    }

    @Test
    public void typeWithoutAManifestClassGivesNoAds() {
        // The bare entry holds ids for all four types, yet none of them may become ready or shown.
        assertFalse(activity.isInterstitialAdReady("bare", 0));
        activity.showInterstitialAd("bare", 0);
        activity.showBannerAd("bare", 0);
        idle();
        assertFalse(shows("interstitial-bare-1"));
        assertFalse(activity.isBannerAdShown());
    }

    @Test
    public void entryLackingATypeStopsTheListThere() {
        // The middle entry has no native ids; the first entry's banner at index 0 must still show.
        activity.refresh(json(entry("stub", "-a", TYPES), entry("stub", "-b", "banner", "interstitial", "rewardedVideo"),
                entry("stub", "-c", TYPES)));
        activity.showBannerAd("stub", 0);
        idle();
        assertTrue(shows("banner-a-1"));
    }
}
