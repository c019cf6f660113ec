/*
 * A Unity activity that forwards game calls to an AdsHelper and to an optional analytics object,
 * both set up in onCreate from manifest metadata. Ad setup runs in a fixed order: initAds(String)
 * stores the JSON config and posts to handler, handler requests the permissions listed in
 * metadata, and only onRequestPermissionsResult sends INIT with the stored config. Show, hide and
 * destroy calls become messages to the helper, while readiness and banner-state queries call it
 * directly. When an ad is dismissed, its key is sent back to the Unity object "AdsManager".
 */
package com.beltetec.game.entry;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.beltetec.game.common.AdsHelper;
import com.beltetec.game.common.IAnalytics;
import com.beltetec.game.common.ROFLUtils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

public class ROFLPlayerActivity extends UnityPlayerActivity implements AdsHelper.AdsHelperListener {

    protected static final int REQUEST_PERMISSIONS_CODE = 100;

    protected static final String ROFL_REQUEST_PERMISSION = "beltetec.request-permission";
    protected static final String ROFL_SLASH_LENGTH = "beltetec.slash-length";

    protected AdsHelper mAdsHelper;
    protected IAnalytics mAnalytics;
    protected String[] mRequestPermissions;
    protected Handler mROFLSlash;
    /**
     * Saved by initAds and refresh and read by the permission callback, so it must be set before
     * that callback fires.
     */
    protected String jsonAds = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure here, such as missing metadata or an unknown class, is logged and swallowed.
        // The remaining fields stay null, which the later null checks rely on.
        try {
            mAdsHelper = new AdsHelper();
            mAdsHelper.setActivity(this, this);

            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

            // Without this metadata entry mAnalytics stays null and the mission and event methods
            // do nothing.
            String className = appInfo.metaData.getString(IAnalytics.ROFL_ANALYTICS_CLASS);
            if (className != null) {
                Class analyticsClass = Class.forName(className);
                if (analyticsClass != null) {
                    mAnalytics = (IAnalytics) analyticsClass.newInstance();
                }
            }

            String permissionsString = appInfo.metaData.getString(ROFL_REQUEST_PERMISSION);
            ROFLUtils.debugLog("permissions are " + permissionsString);
            if (permissionsString != null) {
                // Permissions are separated by "|": "a|b" yields {"a", "b"}. The backslashes are
                // needed because split takes a regex, in which a bare | means alternation.
                mRequestPermissions = permissionsString.split("\\|");
            }

            // Runs last, so if anything above throws, this setup is skipped too.
            showSlash(appInfo);
        } catch (Exception e) {
            ROFLUtils.errorLog("error onCreate in ROFLPlayerActivity, message is " + e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ROFLUtils.errorLog("ROFLPlayerActivity.onDestroy...");

        if (mAdsHelper != null) {
            // Destroy also goes through the queue; the helper drops it if the weakly held activity
            // has already been cleared.
            mAdsHelper.sendIntMessage(AdsHelper.DESTROY, "", 0);
        }
    }

    protected void showSlash(ApplicationInfo appInfo) {
        // getInt returns 0 for a missing entry, which turns this off. Values from 1 to 4999 are
        // raised to 5000, so 3000 becomes 5000 while 8000 stays 8000.
        int slashLength = appInfo.metaData.getInt(ROFL_SLASH_LENGTH);
        ROFLUtils.debugLog("slashLength is " + slashLength);

        if (slashLength <= 0) {
            return;
        }

        if (slashLength < 5000) {
            slashLength = 5000;
        }

        mROFLSlash = new ROFLSlash(this, slashLength);
    }

    public void initGameServices() {
    }

    /**
     * Created while the activity is constructed, so requestPermissions runs on that thread's
     * Looper rather than on the thread that called initAds. Any message, whatever its what,
     * triggers it.
     */
    protected Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            requestPermissions();
        }
    };

    public void requestPermissions() {
        if (mRequestPermissions == null) {
            // When metadata lists no permissions, an empty array is passed instead of null.
            mRequestPermissions = new String[0];
        }
        ActivityCompat.requestPermissions(this, mRequestPermissions, REQUEST_PERMISSIONS_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Starts ad setup after any permission result, whether granted or not and whatever the
        // request code.
        initAds();
    }

    private void initAds() {
        if (mAdsHelper != null) {
            mAdsHelper.sendStringMessage(AdsHelper.INIT, "", jsonAds);
        }
    }

    public boolean isPackageInstalled(String packageName) {
        // Scans every installed package and compares names exactly.
        List<PackageInfo> pinfoList = getPackageManager().getInstalledPackages(0);
        if (pinfoList != null) {
            for (int i = 0; i < pinfoList.size(); i++) {
                if (pinfoList.get(i).packageName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void removeSlash() {
        ROFLUtils.debugLog("removeSlash is called... ");
        if (mROFLSlash != null) {
            // Sends an empty message with what 0; nothing happens if showSlash never created
            // mROFLSlash.
            mROFLSlash.sendEmptyMessage(0);
        }
    }

    public void initAds(String jsonAds) {
        ROFLUtils.debugLog("initAds is called... " + jsonAds);
        this.jsonAds = jsonAds;
        // Does not touch the helper here; the config reaches it only after the permission round
        // trip.
        handler.sendEmptyMessage(0);
    }

    public void refresh(String jsonAds) {
        ROFLUtils.debugLog("refresh is called... " + jsonAds);
        this.jsonAds = jsonAds;
        // Unlike initAds, this skips the permission request and sends REFRESH straight to the
        // helper, which destroys all ads before rebuilding.
        mAdsHelper.sendStringMessage(AdsHelper.REFRESH, "", jsonAds);
    }

    public void showBannerAd(String key, int index) {
        ROFLUtils.debugLog("showBannerAd is called... " + key + ", " + index);
        if (mAdsHelper != null) {
            mAdsHelper.sendIntMessage(AdsHelper.SHOW_BANNER, key, index);
        }
    }

    public boolean isBannerAdShown() {
        // Runs on the caller's thread against the helper's map, not through the queue.
        return mAdsHelper != null ? mAdsHelper.isBannerAdShown() : false;
    }

    public boolean isBannerAdShown(int size) {
        return false;
    }

    public void hideBannerAd() {
        if (mAdsHelper != null) {
            mAdsHelper.sendIntMessage(AdsHelper.HIDE_BANNER, "", 0);
        }
    }

    public boolean isInterstitialAdReady(String key, int index) {
        ROFLUtils.debugLog("isInterstitialAdReady is called... " + key + ", " + index);
        return mAdsHelper != null ? mAdsHelper.isInterstitialAdReady(key, index) : false;
    }

    public void showInterstitialAd(String key, int index) {
        ROFLUtils.debugLog("showInterstitialAd is called... " + key + ", " + index);
        if (mAdsHelper != null) {
            mAdsHelper.sendIntMessage(AdsHelper.SHOW_INTERSTITIAL, key, index);
        }
    }

    public boolean isRewardedVideoAdReady(String key, int index) {
        ROFLUtils.debugLog("isRewardedVideoAdReady is called... " + key + ", " + index);
        return mAdsHelper != null ? mAdsHelper.isRewardedVideoAdReady(key, index) : false;
    }

    public void showRewardedVideoAd(String key, int index) {
        ROFLUtils.debugLog("showRewardedVideoAd is called... " + key + ", " + index);
        if (mAdsHelper != null) {
            mAdsHelper.sendIntMessage(AdsHelper.SHOW_REWARDEDVIDEO, key, index);
        }
    }

    public void showNativeAd(String key, int index) {
        ROFLUtils.debugLog("showNativeAd is called... " + key + ", " + index);
        if (mAdsHelper != null) {
            mAdsHelper.sendIntMessage(AdsHelper.SHOW_NATIVE, key, index);
        }
    }

    public void hideNativeAd(String key, int index) {
        if (mAdsHelper != null) {
            mAdsHelper.sendIntMessage(AdsHelper.HIDE_NATIVE, key, index);
        }
    }

    public void shareToWechat(String url, int messageExt) {

    }

    public void missionBegin(String key) {
        // Each analytics method does nothing when no analytics class was configured.
        if (mAnalytics != null) {
            mAnalytics.onMissionBegin(key);
        }
    }

    public void missionComplete(String key) {
        if (mAnalytics != null) {
            mAnalytics.onMissionComplete(key);
        }
    }

    public void missionFail(String key, String cause) {
        if (mAnalytics != null) {
            mAnalytics.onMissionFail(key, cause);
        }
    }

    public void customEvent(String key, String value) {
        if (mAnalytics != null) {
            mAnalytics.onCustomEvent(key, value);
        }
    }

    @Override
    public void onAdsDismissed(String key) {
        // UnitySendMessage calls the OnAdsDismissed method on the GameObject "AdsManager", passing
        // the key as its string argument.
        UnityPlayer.UnitySendMessage("AdsManager", "OnAdsDismissed", key);
    }
}
