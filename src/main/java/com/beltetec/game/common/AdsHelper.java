/*
 * Routes ad commands from the game to ad objects on the handler's thread. setActivity must run
 * first: it stores the activity weakly, keeps the listener and saves the screen size in dp. A JSON
 * config sent with INIT builds one AdsWrapper per entry of "adsDatas", keyed by that entry's
 * "key". Each wrapper holds four Ads lists (banner, interstitial, rewarded video and native) whose
 * AdsBase objects are created by reflection from class names in the app's manifest metadata. Show
 * and hide requests arrive as Messages built by sendStringMessage or sendIntMessage and pick one
 * AdsBase by key and index, while the readiness queries read the map directly on the caller's
 * thread.
 */
package com.beltetec.game.common;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The no-argument Handler constructor binds this object to the Looper of the thread that creates
 * it, so every handleMessage call, and every change to adsWrappers made through it, runs on that
 * one thread.
 */
public class AdsHelper extends Handler {
    /**
     * Values for msg.what. Codes with no case in handleMessage, such as INIT_BANNER and
     * INIT_INTERSTITIAL, fall to the default branch and do nothing.
     */
    public static final int DESTROY = 999999;

    public static final int INIT = 100;
    public static final int INIT_BANNER = 200;
    public static final int SHOW_BANNER = 201;
    public static final int HIDE_BANNER = 202;

    public static final int INIT_INTERSTITIAL = 300;
    public static final int SHOW_INTERSTITIAL = 301;
    public static final int SHOW_REWARDEDVIDEO = 400;

    public static final int SHOW_NATIVE = 500;
    public static final int HIDE_NATIVE = 501;

    public static final int REFRESH = 600;

    /**
     * Prefixes of manifest metadata names. AdsWrapper appends "." and the config key, so key
     * "main" reads its banner class name from "beltetec.ads-banner.main".
     */
    public static final String ROFL_ADS_CLASS = "beltetec.ads-helper";
    public static final String ROFL_ADS_BANNER = "beltetec.ads-banner";
    public static final String ROFL_ADS_INTERSTITIAL = "beltetec.ads-interstitial";
    public static final String ROFL_ADS_REWARDEDVIDEO = "beltetec.ads-rewardedVideo";
    public static final String ROFL_ADS_NATIVE = "beltetec.ads-native";
    public static final String ROFL_REQUEST_PERMISSION = "beltetec.request-permission";

    /**
     * Weak, so the helper does not keep the activity alive; once it is cleared, handleMessage
     * drops every message.
     */
    protected WeakReference<Activity> mActivity;
    /**
     * Config key to wrapper; a later entry with the same key replaces the earlier one.
     */
    protected Map<String, AdsWrapper> adsWrappers = new HashMap<String, AdsWrapper>();
    protected AdsHelperListener mListener;

    /**
     * Static, so every instance shares the size last written by setActivity; both are 0 until
     * then.
     */
    protected static int widthDp;
    protected static int heightDp;

    /**
     * Must run before any message is handled, because handleMessage, px2dip and the Ads
     * constructor all dereference mActivity. The listener is handed to every AdsBase created
     * later.
     */
    public void setActivity(Activity activity, AdsHelperListener listener) {
        mActivity = new WeakReference<>(activity);
        mListener = listener;

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        heightDp = px2dip(dm.heightPixels);
        widthDp = px2dip(dm.widthPixels);
    }

    @Override
    public void handleMessage(Message msg) {
        // A cleared reference means the host is gone, so the message, DESTROY included, is only
        // logged.
        if (mActivity.get() == null) {
            ROFLUtils.errorLog("AdsHelper.handleMessage, activity is null.");
            return;
        }
        switch (msg.what) {
            case INIT:
                // INIT and REFRESH carry the JSON config under BODY; the show and hide codes read
                // KEY and INDEX as put by sendIntMessage.
                initAds(msg.getData().getString(STRING_MESSAGE_KEY));
                break;
            case REFRESH:
                refresh(msg.getData().getString(STRING_MESSAGE_KEY));
                break;
            case SHOW_BANNER:
                showBannerAd(msg.getData().getString(ADS_MESSAGE_KEY), msg.getData().getInt(INT_MESSAGE_KEY));
                break;
            case HIDE_BANNER:
                // HIDE_BANNER ignores KEY and INDEX and hides every banner of every wrapper.
                hideBannerAd();
                break;
            case SHOW_REWARDEDVIDEO:
                showRewardedVideoAd(msg.getData().getString(ADS_MESSAGE_KEY), msg.getData().getInt(INT_MESSAGE_KEY));
                break;
            case SHOW_NATIVE:
                showNativeAd(msg.getData().getString(ADS_MESSAGE_KEY), msg.getData().getInt(INT_MESSAGE_KEY));
                break;
            case HIDE_NATIVE:
                hideNativeAd(msg.getData().getString(ADS_MESSAGE_KEY), msg.getData().getInt(INT_MESSAGE_KEY));
                break;
            case SHOW_INTERSTITIAL:
                showInterstitialAd(msg.getData().getString(ADS_MESSAGE_KEY), msg.getData().getInt(INT_MESSAGE_KEY));
                break;
            case DESTROY:
                destroy();
                break;
            default:
                break;
        }
    }

    /**
     * Expects JSON shaped like {"adsDatas":[{"key":…,"appid":…,"bannerAds":{"adsIds":[…]},…}]}.
     * Any exception, such as bad JSON or missing metadata, is logged and ends the loop, and
     * wrappers built before the failing entry stay in the map. Entries are added without clearing
     * the map; refresh clears it first.
     */
    protected void initAds(String adsData) {
        if (mActivity == null) {
            ROFLUtils.errorLog("initAds in AdsHelper, mActivity is null.");
            return;
        }
        try {
            ApplicationInfo appInfo = mActivity.get().getPackageManager().getApplicationInfo(mActivity.get().getPackageName(), PackageManager.GET_META_DATA);
            // get adsDatas
            JSONObject adsDataJSON = new JSONObject(adsData);
            // optJSONArray returns null when "adsDatas" is absent, and the length call then throws
            // into the catch below.
            JSONArray adsDatas = adsDataJSON.optJSONArray("adsDatas");
            for (int i = 0; i < adsDatas.length(); i++) {
                AdsWrapper adsWrapper = new AdsWrapper(appInfo, adsDatas.getJSONObject(i));
                adsWrappers.put(adsWrapper.getKey(), adsWrapper);
                ROFLUtils.debugLog("key is " + adsWrapper.getKey() + ", data is " + adsWrapper);
            }
        } catch (Exception e) {
            ROFLUtils.errorLog("error initAds in AdsHelper, message is " + e.toString());
        }
    }

    private void refresh(String adsData) {
        // Destroying first keeps wrappers from two configs from sitting in the map at once.
        destroy();
        initAds(adsData);
        ROFLUtils.debugLog("adsDatas.size is " + adsWrappers.size() + ", " + adsWrappers);
    }

    private void destroy() {
        ROFLUtils.debugLog("destroy is called....." + adsWrappers.size() + ", " + adsWrappers);
        for (AdsWrapper adsWrapper: adsWrappers.values()) {
            adsWrapper.destroy();
        }
        // Cleared after the loop rather than during it, so the map is not changed while its values
        // are being iterated.
        adsWrappers.clear();
    }

    /**
     * An unknown key is ignored; the same holds for every keyed show, hide and ready method below.
     */
    private void showBannerAd(String key, int index) {
        AdsWrapper adsWrapper = adsWrappers.get(key);
        if (adsWrapper != null)
            showAds(adsWrapper.getBannerAds().getList(), index);
    }

    private void hideBannerAd() {
        for (AdsWrapper adsWrapper: adsWrappers.values()) {
            for (AdsBase adsBase: adsWrapper.getBannerAds().getList()) {
                adsBase.hideAds();
            }
        }
    }

    /**
     * Called directly rather than through a message, so it runs on the caller's thread. Returns
     * true as soon as any banner of any wrapper reports shown.
     */
    public boolean isBannerAdShown() {
        for (AdsWrapper adsWrapper: adsWrappers.values()) {
            for (AdsBase adsBase: adsWrapper.getBannerAds().getList()) {
                if (adsBase.isShown())
                    return true;
            }
        }
        return false;
    }

    private void hideBannerAd(String key, int index) {
        AdsWrapper adsWrapper = adsWrappers.get(key);
        if (adsWrapper == null)
            return;
        Ads ads = adsWrapper.getBannerAds();
        hideAds(ads.getList(), index);
    }

    private void showNativeAd(String key, int index) {
        AdsWrapper adsWrapper = adsWrappers.get(key);
        if (adsWrapper == null)
            return;
        Ads ads = adsWrapper.getNativeAds();
        showAds(ads.getList(), index);
    }

    private void hideNativeAd(String key, int index) {
        AdsWrapper adsWrapper = adsWrappers.get(key);
        if (adsWrapper == null)
            return;
        Ads ads = adsWrapper.getNativeAds();
        hideAds(ads.getList(), index);
    }

    public boolean isInterstitialAdReady(String key, int index) {
        AdsWrapper adsWrapper = adsWrappers.get(key);
        if (adsWrapper == null)
            return false;
        Ads ads = adsWrapper.getInterstitialAds();
        return isReady(ads.getList(), index);
    }

    private void showInterstitialAd(String key, int index) {
        AdsWrapper adsWrapper = adsWrappers.get(key);
        if (adsWrapper == null)
            return;
        Ads ads = adsWrapper.getInterstitialAds();
        showAds(ads.getList(), index);
    }

    public boolean isRewardedVideoAdReady(String key, int index) {
        AdsWrapper adsWrapper = adsWrappers.get(key);
        if (adsWrapper == null)
            return false;
        Ads ads = adsWrapper.getRewardedVideoAds();
        return isReady(ads.getList(), index);
    }

    private void showRewardedVideoAd(String key, int index) {
        AdsWrapper adsWrapper = adsWrappers.get(key);
        if (adsWrapper == null)
            return;
        Ads ads = adsWrapper.getRewardedVideoAds();
        showAds(ads.getList(), index);
    }

    /**
     * The same fallback as showAds and hideAds: a null or empty list gives false.
     */
    private boolean isReady(List<AdsBase> list, int index) {
        if (list == null || list.isEmpty())
            return false;
        // An index past the end falls back to the first ad, so with three ads an index of 5 uses
        // the ad at position 0.
        if (index >= list.size())
            index = 0;
        AdsBase ad = list.get(index);
        return ad.isReady();
    }

    private void showAds(List<AdsBase> list, int index) {
        if (list == null || list.isEmpty())
            return;
        if (index >= list.size())
            index = 0;
        AdsBase ad = list.get(index);
        ad.showAds();
    }

    private void hideAds(List<AdsBase> list, int index) {
        if (list == null || list.isEmpty())
            return;
        if (index >= list.size())
            index = 0;
        AdsBase ad = list.get(index);
        ad.hideAds();
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest integer: 1920 px at density 2.75 is
     * 698.18, plus 0.5, giving 698.
     */
    protected int px2dip(float pxValue) {
        final float scale =  mActivity.get().getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Holds the four ad lists of one config entry; all four are built in the constructor and
     * destroyed together.
     */
    class AdsWrapper {

        private final String key;
        private final Ads bannerAds;
        private final Ads interstitialAds;
        private final Ads rewardedVideoAds;
        private final Ads nativeAds;

        /**
         * Each section object, such as "bannerAds", must be present: optJSONObject returns null
         * for a missing one, the next call throws, and initAds stops. A missing metadata class
         * name only leaves that list empty, because Ads checks for null.
         */
        public AdsWrapper(ApplicationInfo appInfo, JSONObject adsData) throws Exception {
            key = adsData.optString("key");
            String appid = adsData.optString("appid");
            ROFLUtils.debugLog("new AdsData " + adsData.toString() + ", key is " + key);

            JSONObject object = adsData.optJSONObject("bannerAds");
            bannerAds = new Ads(object.optJSONArray("adsIds"), appid, appInfo.metaData.getString(ROFL_ADS_BANNER + "." + key));

            object = adsData.optJSONObject("interstitialAds");
            interstitialAds = new Ads(object.optJSONArray("adsIds"), appid, appInfo.metaData.getString(ROFL_ADS_INTERSTITIAL + "." + key));

            object = adsData.optJSONObject("rewardedVideoAds");
            rewardedVideoAds = new Ads(object.optJSONArray("adsIds"), appid, appInfo.metaData.getString(ROFL_ADS_REWARDEDVIDEO + "." + key));

            object = adsData.optJSONObject("nativeAds");
            nativeAds = new Ads(object.optJSONArray("adsIds"), appid, appInfo.metaData.getString(ROFL_ADS_NATIVE + "." + key));
        }

        public String getKey() { return key; }

        public Ads getBannerAds() { return bannerAds; }

        public Ads getInterstitialAds() { return interstitialAds; }

        public Ads getRewardedVideoAds() { return rewardedVideoAds; }

        public Ads getNativeAds() { return nativeAds; }

        public void destroy() {
            bannerAds.destroy();
            interstitialAds.destroy();
            rewardedVideoAds.destroy();
            nativeAds.destroy();
        }
    }

    /**
     * One AdsBase per entry of "adsIds", in array order, so the index used by showAds is the
     * position in that array.
     */
    class Ads {
        private final List<AdsBase> list = new ArrayList<AdsBase>();

        public Ads(JSONArray idsDatas, String appid, String className) throws Exception {
            if (idsDatas == null || className == null)
                return;
            for (int i = 0; i < idsDatas.length(); i++) {
                // The named class is loaded for each id and created with its no-argument
                // constructor. Each instance gets its own ad id but shares the appid, activity and
                // listener.
                Class adsClass = Class.forName(className);
                if (adsClass != null) {
                    AdsBase adsBase = (AdsBase) adsClass.newInstance();
                    adsBase.initAds(mActivity.get(), mListener, appid, idsDatas.getString(i));
                    list.add(adsBase);
                }
            }
        }

        public List<AdsBase> getList() { return list; }

        /**
         * Calls destroyAds on each instance and then empties the list, so later lookups find
         * nothing.
         */
        public void destroy() {
            for (AdsBase adsBase: list) {
                adsBase.destroyAds();
            }
            list.clear();
        }
    }

    /**
     * Bundle keys shared by the two send methods and handleMessage.
     */
    static final String ADS_MESSAGE_KEY = "KEY";
    static final String INT_MESSAGE_KEY = "INDEX";
    static final String STRING_MESSAGE_KEY = "BODY";

    /**
     * Only queues the message; the work runs later on the handler's thread, not inside this call.
     */
    public void sendStringMessage(int what, String key, String body) {
        Bundle bundle = new Bundle();
        bundle.putString(ADS_MESSAGE_KEY, key);
        bundle.putString(STRING_MESSAGE_KEY, body);
        Message msg = new Message();
        msg.what = what;
        msg.setData(bundle);
        sendMessage(msg);
    }

    /**
     * The Bundle has no BODY, so INIT or REFRESH sent this way would read a null config.
     */
    public void sendIntMessage(int what, String key, int index) {
        Bundle bundle = new Bundle();
        bundle.putString(ADS_MESSAGE_KEY, key);
        bundle.putInt(INT_MESSAGE_KEY, index);
        Message msg = new Message();
        msg.what = what;
        msg.setData(bundle);
        sendMessage(msg);
    }

    /**
     * Inverse of px2dip with the same rounding: 50 dp at density 3.0 gives 150 px.
     */
    protected int dip2px(float dpValue) {
        float scale = mActivity.get().getResources().getDisplayMetrics().density;
        return (int)(dpValue * scale + 0.5f);
    }

    public static int getWidthDp() {
        return widthDp;
    }

    public static int getHeightDp() {
        return heightDp;
    }

    /**
     * Implemented by the host activity and passed to each AdsBase when it is created.
     */
    public interface AdsHelperListener {
        void onAdsDismissed(String code);
    }
}
