package com.jalravia.security.azure;

import static com.jalravia.security.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.jalravia.security.R;
import com.jalravia.security.TestSupport;
import com.jalravia.security.ui.activities.main.SplashActivity;
import com.jalravia.security.ui.activities.profile.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A push message flags what it carries, alerts a Guard and posts a notification. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseServiceTest {

    @Test
    public void codeTwoToAGuardPostsANotificationAndSetsTheFlag() {
        TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.GUARD);
        // The phone plays the alert tone of res/raw.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        RecyclerView operacion = profile.findViewById(R.id.recyclerviewOp);
        assertEquals(View.GONE, operacion.getChildAt(0).findViewById(R.id.notification).getVisibility());

        receive(message("2", "Ronda por iniciar").build());
        ShadowLooper.idleMainLooper();

        assertTrue(prefs().getBoolean("round_notification"));
        Notification posted = notifications().getAllNotifications().get(0);
        assertEquals("Ronda por iniciar", shadowOf(posted).getContentText());
        assertEquals(SplashActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).isVibrating());
        assertTrue(ShadowLog.getLogsForTag("SONIDO EXCEPRION ").isEmpty());
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The visible home rebuilt its menus: the Rondas tile shows its badge.
        operacion.measure(0, 0);
        operacion.layout(0, 0, 2000, 400);
        assertEquals(View.VISIBLE, operacion.getChildAt(0).findViewById(R.id.notification).getVisibility());
    }

    /**
     * Code "1" stores the message flag and its id for anyone logged in; code "2" to a Supervisor
     * and any message when logged out post nothing. The hub registration of a null token (Firebase
     * reaches no server here) is dropped by the code's own catch.
     */
    @Test
    public void codeOneFlagsTheMessageAndOthersPostNothing() throws InterruptedException {
        receive(message("1", "Nuevo comunicado").addData("communicateId", "c-7").build());
        assertFalse(prefs().getBoolean("communicate_notification"));
        assertTrue(notifications().getAllNotifications().isEmpty());

        prefs().putBoolean("is_login", true);
        prefs().putString("user_info", "{\"Role\":\"Supervisor\"}");
        receive(message("2", "Ronda por iniciar").build());
        assertFalse(prefs().getBoolean("round_notification"));
        assertTrue(notifications().getAllNotifications().isEmpty());

        push("1", "Nuevo comunicado", "c-7");
        assertTrue(prefs().getBoolean("communicate_notification"));
        assertEquals("c-7", prefs().getString("communicate_id"));
        assertEquals("Nuevo comunicado", shadowOf(notifications().getAllNotifications().get(0)).getContentText());

        prefs().putString("asistencia_info", "{\"SiteId\":\"42\"}");
        // The app's process starts Firebase through the manifest's provider.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.jalravia.security.firebaseinitprovider");
        // On its worker thread, as the system runs an IntentService.
        RegistrationIntentService registration = Robolectric.buildIntentService(RegistrationIntentService.class).create().get();
        Thread worker = new Thread(() -> registration.onHandleIntent(null));
        worker.start();
        worker.join();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("notification_hub", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    private static RemoteMessage.Builder message(String code, String text) {
        return new RemoteMessage.Builder("x@gcm.googleapis.com").addData("code", code).addData("message", text);
    }

    private static void receive(RemoteMessage message) {
        Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(message);
    }

    /**
     * As Play services delivers a high-priority push: the RECEIVE broadcast to the app as a
     * foreground broadcast, which the manifest's FirebaseInstanceIdReceiver turns into a start of
     * the messaging service; the service then runs with that very intent as the system starts it.
     */
    private static void push(String code, String text, String communicateId) {
        Intent broadcast = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("com.jalravia.security")
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("from", "x@gcm.googleapis.com").putExtra("google.message_id", "0:" + code)
                .putExtra("code", code).putExtra("message", text).putExtra("communicateId", communicateId);
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
        Intent[] service = new Intent[1];
        TestSupport.waitFor(() -> (service[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        assertEquals("com.google.firebase.MESSAGING_EVENT", service[0].getAction());
        Robolectric.buildService(FirebaseService.class, service[0]).create().startCommand(0, 1);
        TestSupport.waitFor(() -> !notifications().getAllNotifications().isEmpty());
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }
}
