/*
 * Handles incoming Firebase Cloud Messaging messages for a logged-in user and turns each into a
 * system notification. A notification payload supplies the text directly, while a data payload
 * supplies it through its message entry and uses its code to pick extra work. Code 1 stores the
 * communicate flag and id, and code 2 alerts a Guard with vibration and a full-volume sound and
 * sets the round flag. Messages that get through these checks also call ProfileActivity when it is
 * visible, then sendNotification posts a notification that opens SplashActivity.
 */
package com.jalravia.security.azure;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.R;
import com.jalravia.security.ui.activities.main.SplashActivity;
import com.jalravia.security.ui.activities.profile.ProfileActivity;
import com.jalravia.security.utils.SpUtil;

import static com.jalravia.security.base.TrackerContants.*;

public class FirebaseService extends FirebaseMessagingService{

    private String TAG = "FirebaseService";
    /**
     * Used as the user-visible channel name when the channel is created on Android 8.0 and later.
     */
    public static final String NOTIFICATION_CHANNEL_DESCRIPTION = "Activar Security Tracker";
    /**
     * Static and shared by every instance; assigned only by createChannelAndHandleNotifications.
     */
    static Context ctx;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.e(TAG, "From: " + remoteMessage.getFrom());

        // While logged out the message is dropped entirely: no flags, no alert and no
        // notification.
        if (!SpUtil.getInstance().getBoolean(ST_IS_LOGIN)) return;

        String Body = null;

        // Codes are read only when the message has no notification block, so a message carrying
        // both is shown without its code being handled.
        if (remoteMessage.getNotification() != null) {

            Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            Body = remoteMessage.getNotification().getBody();

        }else {

            Body = remoteMessage.getData().get("message");

            String mCode = remoteMessage.getData().get("code");

            if (mCode.equalsIgnoreCase("1")){

                SpUtil.getInstance().putBoolean(ST_COMMUNICATE_NOTIFICATION, true);

                String mCommunicateId = remoteMessage.getData().get("communicateId");

                SpUtil.getInstance().putString(ST_COMMUNICATE_ID, mCommunicateId);

            }

            // A non-Guard role, or user info that fails to parse or lacks Role, returns from the
            // method, so that message posts no notification either.
            if (mCode.equalsIgnoreCase("2")){

                boolean mIsGuard = false;
                try {
                    JsonObject mObject = new JsonParser().parse(SpUtil.getInstance().getString(ST_USER_INFO)).getAsJsonObject();

                    String mRole = mObject.get("Role").getAsString();

                    if (mRole.equalsIgnoreCase("Guard"))
                        mIsGuard = true;
                    else
                        return;
                }catch (RuntimeException e){
                    return;
                }

                if (mIsGuard){

                    try{
                        // Vibrates for 1000 ms; a failure here is only logged, so the sound still
                        // plays.
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(1000);
                    }catch (Exception e){
                        Log.e(" Exception ", "vibrator");
                    }

                    try{
                        playBeepSound();
                    }catch (Exception e){
                        Log.e("SONIDO EXCEPRION ", e.toString());
                    }

                    // Set even when vibration or sound failed, since both failures are caught
                    // above.
                    SpUtil.getInstance().putBoolean(ST_ROUND_NOTIFICATION, true);
                }
            }
        }

        // ProfileActivity.isVisible and mainActivity are static fields of that activity, read here
        // from the messaging service.
        if (ProfileActivity.isVisible){
            ProfileActivity.mainActivity.ToastNotify();
        }

        // Body is null when a data message has no message entry.
        sendNotification(Body);

    }

    private void sendNotification(String messageBody) {

        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT, so the pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_logo_st)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8.0. Creating a channel whose id already exists does
        // not apply changed importance, light or vibration settings, so edits below do not reach
        // an installed channel.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationChannel mChannel = new NotificationChannel(
                    channelId, NOTIFICATION_CHANNEL_DESCRIPTION, NotificationManager.IMPORTANCE_HIGH);

            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            // Durations in milliseconds that alternate between off and on, starting with a 100 ms
            // wait.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});


            notificationManager.createNotificationChannel(mChannel);
        }

        // Fixed id 0, so each new message replaces the notification shown before it.
        notificationManager.notify(0, notificationBuilder.build());
    }

    public void createChannelAndHandleNotifications(Context context){

        ctx = context;

    }

    public void playBeepSound() {

        // Checked again because playBeepSound is public and can be called apart from
        // onMessageReceived.
        if (!SpUtil.getInstance().getBoolean(ST_IS_LOGIN)) return;

        final AudioManager mAudioManager;

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Saved before the volume is raised so that both listeners below can restore it.
        final int originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Play at full volume, restore the previous volume once done
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        MediaPlayer mp=MediaPlayer.create(this, R.raw.notific);

        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Restores the saved level, then stops and releases the player, which is not used
                // again.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                mp.stop();
                mp.release();
            }

        });

        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mp, int what, int extra) {
                // Restores the saved volume here too, since returning true stops the completion
                // listener from running after an error.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                mp.stop();
                mp.release();
                return(true);
            }
        });

        // MediaPlayer.create already returns a prepared player; an IllegalStateException from
        // prepareAsync is ignored, so start still runs.
        try {
            mp.prepareAsync();
        } catch (IllegalStateException e) {

        }
        mp.start();

    }
}
