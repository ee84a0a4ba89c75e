package com.jalravia.security.ui.activities.main;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalravia.security.TestSupport;
import com.jalravia.security.ui.activities.login.LoginActivity;
import com.jalravia.security.ui.activities.profile.ProfileActivity;
import com.jalravia.security.ui.activities.registration.ScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the splash asks for what it needs, then routes by what is stored. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void freshInstallGoesThroughTheChainToRegistration() {
        TestSupport.location(-12.0975, -77.0365);
        Activity next = TestSupport.throughSplash(false);
        assertTrue(String.valueOf(next), next instanceof ScanActivity);
    }

    @Test
    public void registeredDeviceGoesToLoginAndLoggedInUserToProfile() {
        TestSupport.phone(-12.0975, -77.0365);
        TestSupport.prefs().putBoolean("is_install", false);
        TestSupport.prefs().putBoolean("is_registration", true);
        assertTrue(TestSupport.throughSplash(false) instanceof LoginActivity);

        TestSupport.prefs().putBoolean("is_login", true);
        assertTrue(TestSupport.throughSplash(false) instanceof ProfileActivity);
    }
}
