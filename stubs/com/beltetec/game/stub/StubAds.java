// Stand-in for an ad network's ad, which is not rebuilt here: it is ready once initialised, and
// shows as a blue strip with its ad id at the foot of the game. A tap closes it as a user would.
package com.beltetec.game.stub;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beltetec.game.common.AdsBase;
import com.beltetec.game.common.AdsHelper;
import com.beltetec.game.common.ROFLUtils;

public class StubAds extends AdsBase {
    private Activity activity;
    private TextView view;
    private boolean ready;

    @Override
    public void initAds(Activity activity, final AdsHelper.AdsHelperListener listener, String appid, final String adsId) {
        this.activity = activity;
        view = new TextView(activity);
        view.setText(adsId);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0x1a, 0x4a, 0xa8));
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(v -> {
            hideAds();
            listener.onAdsDismissed(adsId);
        });
        ready = true;
    }

    @Override
    public void showAds() {
        if (!ready || isShown())
            return;
        activity.addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150, Gravity.BOTTOM));
        ROFLUtils.debugLog("ad shown " + view.getText());
    }

    @Override
    public void hideAds() {
        if (isShown()) {
            ((ViewGroup) view.getParent()).removeView(view);
            ROFLUtils.debugLog("ad hidden " + view.getText());
        }
    }

    @Override
    public boolean isShown() {
        return view.getParent() != null;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void destroyAds() {
        hideAds();
        ready = false;
    }
}
