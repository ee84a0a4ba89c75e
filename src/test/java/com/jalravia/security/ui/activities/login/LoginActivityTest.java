package com.jalravia.security.ui.activities.login;

import static org.junit.Assert.assertEquals;

import com.jalravia.security.TestSupport;
import com.jalravia.security.ui.activities.profile.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4: credential, photo and attendance lead to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void guardLogsInWithPhotoAndAttendance() {
        TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.GUARD);
        assertEquals("Guard", new com.google.gson.JsonParser().parse(TestSupport.prefs().getString("user_info")).getAsJsonObject().get("Role").getAsString());
        TestSupport.show(profile);
    }
}
