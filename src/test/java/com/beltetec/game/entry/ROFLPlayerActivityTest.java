/*
 * Checks the activity's other duties against the manifest: the permissions initAds requests, the
 * splash's timing and early removal, analytics calls reaching the manifest's analytics object, and
 * package lookup. Each test starts from a freshly set up activity, with the launch time noted for
 * the splash timing.
 */
package com.beltetec.game.entry;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.ImageView;

import com.beltetec.game.stub.StubAnalytics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ROFLPlayerActivityTest {
    private ROFLPlayerActivity activity;
    private long launched;

    @Before
    public void launch() {
        // Taken before setup, which starts the splash's delay, so the offsets below count from
        // launch.
        launched = SystemClock.uptimeMillis();
        activity = Robolectric.buildActivity(ROFLPlayerActivity.class).setup().get();
    }

    @Test
    public void initAdsAsksForTheManifestsPermissions() {
        // Even an empty JSON object leads to the request; the idle lets it be made.
        activity.initAds("{}");
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new String[] {"android.permission.READ_PHONE_STATE", "android.permission.ACCESS_COARSE_LOCATION"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void splashIsRaisedTo5000Ms() {
        ImageView splash = ((ROFLSlash) activity.mROFLSlash).mView;
        assertNotNull(splash.getParent());
        assertNotNull(splash.getDrawable());
        // Advances to 4999 ms after launch, whatever setup already used. If setup took 3 ms, this
        // idles 4996 ms, and the next 1 ms reaches 5000.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(launched + 4999 - SystemClock.uptimeMillis()));
        assertNotNull(splash.getParent());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertNull(splash.getParent());
    }

    @Test
    public void removeSlashTakesTheSplashAwaySooner() {
        activity.removeSlash();
        shadowOf(getMainLooper()).idle();
        assertNull(((ROFLSlash) activity.mROFLSlash).mView.getParent());
        // A second removal, with the view already detached, must not throw.
        activity.removeSlash();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void noLengthMakesNoSplash() {
        // Cleared first, so a null field afterwards shows that metadata with no length made no
        // splash.
        activity.mROFLSlash = null;
        ApplicationInfo info = new ApplicationInfo();
        info.metaData = new Bundle();
        activity.showSlash(info);
        assertNull(activity.mROFLSlash);
    }

    @Test
    public void analyticsCallsReachTheManifestsAnalyticsObject() {
        assertTrue(activity.mAnalytics instanceof StubAnalytics);
        activity.missionBegin("m1");
        activity.missionComplete("m1");
        activity.missionFail("m2", "timeout");
        activity.customEvent("coins", "7");
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(StubAnalytics.TAG)) {
            logged.add(item.msg);
        }
        // The order and wording of the four events as the stub logs them.
        assertEquals(List.of("mission begin m1", "mission complete m1", "mission fail m2 because timeout", "custom event coins = 7"), logged);
    }

    @Test
    public void isPackageInstalledMatchesTheWholeName() {
        // A prefix of an installed package's name must not count as installed.
        assertTrue(activity.isPackageInstalled("com.beltetec.game.casual.dr.resources"));
        assertFalse(activity.isPackageInstalled("com.beltetec.game"));
    }
}
