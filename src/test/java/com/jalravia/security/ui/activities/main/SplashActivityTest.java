/*
 * Robolectric tests start SplashActivity and check which screen it opens from the stored flags
 * is_install, is_registration and is_login, using TestSupport.throughSplash to run the chain and
 * return the started activity. One test feeds a RESULT_OK with a granted battery exemption
 * straight into onActivityResult. Another presses Back during the animation and checks that
 * nothing is started afterwards.
 */
package com.jalravia.security.ui.activities.main;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.PowerManager;

import com.jalravia.security.TestSupport;
import com.jalravia.security.ui.activities.login.LoginActivity;
import com.jalravia.security.ui.activities.profile.ProfileActivity;
import com.jalravia.security.ui.activities.registration.ScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The splash asks for what it needs, then routes by what is stored. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void freshInstallGoesThroughTheChainToRegistration() {
        TestSupport.location(TestSupport.LAT, TestSupport.LON);
        // Only a location is set and no flags are stored, so the splash takes the fresh-install
        // route.
        Activity next = TestSupport.throughSplash(false);
        assertTrue(String.valueOf(next), next instanceof ScanActivity);
    }

    @Test
    public void registeredDeviceGoesToLoginAndLoggedInUserToProfile() {
        TestSupport.phone(TestSupport.LAT, TestSupport.LON);
        // is_install false with is_registration true routes to login. Adding is_login true makes
        // the same splash route to the profile instead.
        TestSupport.prefs().putBoolean("is_install", false);
        TestSupport.prefs().putBoolean("is_registration", true);
        assertTrue(TestSupport.throughSplash(false) instanceof LoginActivity);

        TestSupport.prefs().putBoolean("is_login", true);
        assertTrue(TestSupport.throughSplash(false) instanceof ProfileActivity);
    }

    /** The battery exemption granted answers RESULT_OK: the chain goes on, with no GPS notice while GPS is on. */
    @Test
    public void batteryExemptionGrantedGoesOnWithoutTheGpsNotice() {
        TestSupport.phone(TestSupport.LAT, TestSupport.LON);
        TestSupport.prefs().putBoolean("data_background", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The shadow PowerManager reports the package as exempt before the result arrives, so
        // RESULT_OK for request code 4 lets the chain continue.
        shadowOf((PowerManager) splash.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(splash.getPackageName(), true);
        splash.onActivityResult(4, Activity.RESULT_OK, null);
        Dialog shown = ShadowDialog.getLatestDialog();
        // Either no dialog was ever created or the latest one is not showing.
        assertTrue(shown == null || !shown.isShowing());
        assertTrue(TestSupport.next(splash) instanceof ScanActivity);
    }

    /** Back during the splash animation: nothing is routed or shown afterwards. */
    @Test
    public void backDuringTheAnimationRoutesNowhere() {
        TestSupport.phone(TestSupport.LAT, TestSupport.LON);
        TestSupport.prefs().putBoolean("is_install", false);
        // Frames wait for the clock, so the three-second fade is still running when Back comes.
        ShadowChoreographer.setPaused(true);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // One simulated second in, the fade has not ended, so Back lands during the animation.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        splash.get().onBackPressed();
        // The activity is torn down, then the looper runs four more seconds, past the fade's end.
        // Any routing still pending would have started an activity by now.
        splash.pause().stop().destroy();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
