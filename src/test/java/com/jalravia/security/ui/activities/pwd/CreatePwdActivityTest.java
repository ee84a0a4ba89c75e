/*
 * Tests the app-lock pattern flow. From the home screen's settings item, the pattern screen opens
 * only once usage access is allowed. The pattern is drawn twice on CreatePwdActivity and later
 * checked on GestureSelfUnlockActivity before LockMainActivity opens. Strokes are simulated with
 * MotionEvents through draw and touch, which place each point with the PatternView's own
 * coordinates. The first test also checks that the splash screen starts LockService and schedules
 * an alarm for it once the lock is on. The second test checks the messages for a short, mismatched
 * or wrong pattern and the value stored in lock_pwd.
 */
package com.jalravia.security.ui.activities.pwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;


import com.jalravia.security.R;
import com.jalravia.security.TestSupport;
import com.jalravia.security.services.LockService;
import com.jalravia.security.ui.activities.lock.GestureSelfUnlockActivity;
import com.jalravia.security.ui.activities.main.LockMainActivity;
import com.jalravia.security.ui.activities.main.SplashActivity;
import com.jalravia.security.ui.activities.main.SysAppFragment;
import com.jalravia.security.ui.activities.main.UserAppFragment;
import com.jalravia.security.ui.activities.profile.ProfileActivity;
import com.jalravia.security.widget.DialogPermission;
import com.jalravia.security.widget.PatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;

/** The app lock pattern is set from the home menu, later checked, and the lock switched on. */
@RunWith(RobolectricTestRunner.class)
public class CreatePwdActivityTest {


    @Test
    public void patternSetThenUnlockOpensTheLockMainScreenAndTheNextLaunchStartsTheLock() {
        TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.GUARD);
        Application app = RuntimeEnvironment.getApplication();

        // Usage access offered but not granted: the permission dialog leads to its settings screen.
        TestSupport.installed(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), "com.android.settings", "UsageAccessSettings");
        // The usage-stats app-op decides where the settings item leads: with MODE_DEFAULT it shows
        // the permission dialog, and with MODE_ALLOWED it opens the pattern screen.
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_setting));
        DialogPermission dialog = (DialogPermission) ShadowDialog.getLatestDialog();
        // findButton takes the dialog's last button, which here starts the usage-access settings
        // action.
        findButton(dialog).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(profile).getNextStartedActivity().getAction());

        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_setting));
        // TestSupport.next returns the activity that was started. The same pattern is drawn twice
        // because the second draw confirms the first, as patternRules shows.
        CreatePwdActivity create = (CreatePwdActivity) TestSupport.next(profile);
        // Numbers are point indexes passed to PatternView.pointX/pointY; five points clear the
        // four-point minimum.
        draw(create, 0, 1, 2, 5, 8);
        draw(create, 0, 1, 2, 5, 8);
        assertTrue(create.isFinishing());
        // is_lock is read with a default of true, so this passes only if false was actually
        // stored.
        assertFalse(TestSupport.prefs().getBoolean("is_lock", true));
        assertTrue(TestSupport.prefs().getBoolean("app_lock_state"));

        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_setting));
        // Once a pattern is stored, the same menu item opens the unlock screen with lock_from set.
        // The intent is peeked, so the next call can still take it.
        assertEquals("lock_from_lock_main_activity", shadowOf(profile).peekNextStartedActivity().getStringExtra("lock_from"));
        GestureSelfUnlockActivity unlock = (GestureSelfUnlockActivity) TestSupport.next(profile);
        // Drawing the stored five points unlocks and starts LockMainActivity with its two
        // fragments.
        draw(unlock, 0, 1, 2, 5, 8);
        LockMainActivity main = (LockMainActivity) TestSupport.next(unlock);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_user_apps) instanceof UserAppFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_sys_apps) instanceof SysAppFragment);

        // Services started earlier are cleared, so getNextStartedService returns what the splash
        // starts.
        shadowOf(app).clearStartedServices();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // No LockService alarm exists before the splash runs, so the later true is the splash's
        // doing.
        assertFalse(startsLockService(alarms));
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(startsLockService(alarms));
    }

    @Test
    public void patternRules() {
        // Built without a login or a server: the pattern screen works on its own and starts with
        // no stored pattern.
        CreatePwdActivity create = Robolectric.buildActivity(CreatePwdActivity.class).setup().get();
        TextView message = create.findViewById(R.id.txtMessage);

        // Three points are below the minimum, so nothing is kept and a first pattern is still
        // needed.
        draw(create, 0, 1, 2);
        assertEquals("Una al menos 4 puntos. Intente de nuevo", message.getText().toString());
        // 0,3,6,7 becomes the first pattern. 0,3,6,8 differs in its last point, so the
        // confirmation fails and lock_pwd stays unset.
        draw(create, 0, 3, 6, 7);
        assertEquals("Dibuje el patrón otra vez para confirmarlo", message.getText().toString());
        draw(create, 0, 3, 6, 8);
        assertEquals("Los patrones no coinciden. Dibuje el patrón otra vez", message.getText().toString());
        assertFalse(create.isFinishing());
        assertEquals("", TestSupport.prefs().getString("lock_pwd"));
        // The first pattern is still held after the mismatch, so redrawing it confirms and stores
        // the indexes joined as digits, "0367".
        draw(create, 0, 3, 6, 7);
        assertTrue(create.isFinishing());
        assertEquals("0367", TestSupport.prefs().getString("lock_pwd"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GestureSelfUnlockActivity.class)
                .putExtra("lock_from", "lock_from_lock_main_activity");
        GestureSelfUnlockActivity unlock = Robolectric.buildActivity(GestureSelfUnlockActivity.class, intent).setup().get();
        // Three points against the stored 0367 are rejected; the screen stays open and starts
        // nothing.
        draw(unlock, 0, 3, 6);
        assertEquals("Patrón incorrecto, intente de nuevo", ((TextView) unlock.findViewById(R.id.txtMessage)).getText().toString());
        assertFalse(unlock.isFinishing());
        assertNull(shadowOf(unlock).getNextStartedActivity());
    }

    /** Drags a finger through the points of the screen's pattern view, in order. */
    private static void draw(Activity activity, int... points) {
        PatternView view = activity.findViewById(R.id.patternView);
        // One down time is shared by every event of the stroke, as in a real gesture.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            // The first point presses and the rest move, and then an up is sent at the last point.
            // draw therefore needs at least one point.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touch(view, down, action, points[i]);
        }
        touch(view, down, MotionEvent.ACTION_UP, points[points.length - 1]);
    }

    private static void touch(PatternView view, long down, int action, int point) {
        // The event uses the point's position from the view and no meta state. It is recycled
        // after dispatch because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, view.pointX(point), view.pointY(point), 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static boolean startsLockService(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // An alarm without a PendingIntent becomes an empty intent, which has no component and
            // so never matches.
            Intent intent = alarm.operation == null ? new Intent() : shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && LockService.class.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    private static Button findButton(DialogPermission dialog) {
        // The button is found by layout position: the first child of the content view, then that
        // box's last child. This only works while the button stays last in the box.
        android.view.ViewGroup content = dialog.findViewById(android.R.id.content);
        android.view.ViewGroup box = (android.view.ViewGroup) content.getChildAt(0);
        return (Button) box.getChildAt(box.getChildCount() - 1);
    }
}
