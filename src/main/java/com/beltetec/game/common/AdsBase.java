package com.beltetec.game.common;

import android.app.Activity;

/**
 * One ad of one type. AdsHelper creates it by the class name in the manifest's metadata, with its
 * no-arg constructor, and then calls initAds once.
 */
public abstract class AdsBase {
    public abstract void initAds(Activity activity, AdsHelper.AdsHelperListener listener, String appid, String adsId);

    public abstract void showAds();

    public abstract void hideAds();

    public abstract boolean isShown();

    public abstract boolean isReady();

    public abstract void destroyAds();
}
