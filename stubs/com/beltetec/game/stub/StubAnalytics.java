// Stand-in for an analytics service, which is not rebuilt here: it logs each event that it receives.
package com.beltetec.game.stub;

import android.util.Log;

import com.beltetec.game.common.IAnalytics;

public class StubAnalytics implements IAnalytics {
    public static final String TAG = "StubAnalytics";

    @Override
    public void onMissionBegin(String key) {
        Log.i(TAG, "mission begin " + key);
    }

    @Override
    public void onMissionComplete(String key) {
        Log.i(TAG, "mission complete " + key);
    }

    @Override
    public void onMissionFail(String key, String cause) {
        Log.i(TAG, "mission fail " + key + " because " + cause);
    }

    @Override
    public void onCustomEvent(String key, String value) {
        Log.i(TAG, "custom event " + key + " = " + value);
    }
}
