// Stand-in for the Unity engine's game view, which is not rebuilt here: a plain black view, and a
// UnitySendMessage that logs the message that it would deliver to the game.
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.beltetec.game.casual.dr.resources.R;

public class UnityPlayer extends View {
    public static final String TAG = "Unity";

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setContentDescription(context.getString(R.string.game_view_content_description));
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
