package com.beltetec.game.entry;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beltetec.game.common.ROFLUtils;

/**
 * Full-screen splash over the game, on the Looper of the thread that creates it. It is removed
 * once the length has passed, or at once by any message.
 */
public class ROFLSlash extends Handler {
    protected final ImageView mView;

    public ROFLSlash(Activity activity, int length) {
        mView = new ImageView(activity);
        mView.setScaleType(ImageView.ScaleType.FIT_XY);
        mView.setImageResource(activity.getResources().getIdentifier("slash", "drawable", activity.getPackageName()));
        activity.addContentView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ROFLUtils.debugLog("splash shown for " + length + " ms");
        sendEmptyMessageDelayed(0, length);
    }

    @Override
    public void handleMessage(Message msg) {
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
            ROFLUtils.debugLog("splash removed");
        }
    }
}
