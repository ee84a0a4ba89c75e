/*
 * Registers this device with an Azure Notification Hub each time the service handles an intent. It
 * subscribes to the Firebase topic weather, then fetches the Firebase instance ID token and blocks
 * until it arrives. Next it builds a tag from the SiteId in the ST_ASISTENCIA_INFO JSON and
 * registers the token under that tag. After the registration attempt it calls ProfileActivity when
 * that activity is visible.
 */
package com.jalravia.security.azure;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.messaging.Registration;
import com.jalravia.security.R;
import com.jalravia.security.ui.activities.profile.ProfileActivity;
import com.jalravia.security.utils.SpUtil;

import java.util.concurrent.ExecutionException;

import static com.jalravia.security.azure.NotificationSettings.HubListenConnectionString;
import static com.jalravia.security.azure.NotificationSettings.HubName;
import static com.jalravia.security.base.TrackerContants.ST_ASISTENCIA_INFO;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    private NotificationHub hub;
    /**
     * Written by the token listener and again by the await below; the awaited value is the one
     * that registration uses.
     */
    String FCM_token = null;

    public RegistrationIntentService() {
        super(TAG);
    }

    /**
     * Runs on the IntentService worker thread, so the wait below blocks only that thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(TAG, "Subscribing to weather topic");
        // Only logs the outcome; the registration below does not wait for the subscription.
        FirebaseMessaging.getInstance().subscribeToTopic("weather")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String msg = getString(R.string.msg_subscribed);
                        if (!task.isSuccessful()) {
                            msg = getString(R.string.msg_subscribe_failed);
                        }
                        Log.e(TAG, msg);
                    }
                });


        // The listener only logs. On failure it returns without touching FCM_token, and the await
        // below then throws instead.
        Task<InstanceIdResult> tokenTask = FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.e(TAG, "getInstanceId failed", task.getException());
                            return;
                        }
                        // Get new Instance ID token
                        FCM_token = task.getResult().getToken();

                        // Log
                        String msg = getString(R.string.msg_token_fmt, FCM_token);
                        Log.e(TAG, msg);
                    }
                });

        // Wait for the token task itself before registering, and take the token from its result
        try {
            FCM_token = Tasks.await(tokenTask).getToken();
        } catch (ExecutionException | InterruptedException e) {
            // On failure FCM_token keeps its earlier value, which is null unless the listener
            // already ran, and registration still goes ahead with it.
            e.printStackTrace();
            Log.e("TIMER ", String.valueOf(e.getMessage()));
        }

        try{

            // A stored JSON without SiteId throws a NullPointerException, caught at the end, which
            // skips both registration and the ProfileActivity call.
            JsonObject mObject = new JsonParser().parse(SpUtil.getInstance().getString(ST_ASISTENCIA_INFO)).getAsJsonObject();

            String mASiteId = mObject.get("SiteId").getAsString();

            // For SiteId 42 the tag is UserId:42, so every device registered for that site shares
            // one tag.
            String mUserid = "UserId:" + mASiteId;

            // Built on each call in a local variable that shadows the hub field.
            NotificationHub hub = new NotificationHub(HubName, HubListenConnectionString, this);

            try{

                // register runs synchronously on this worker thread; its failures are only
                // printed, so ProfileActivity is still called.
                Registration mIdRegistro = hub.register(FCM_token, mUserid);
                Log.e("regID ", mIdRegistro.getRegistrationId());
            }catch (Exception e){
                e.printStackTrace();
            }

            if (ProfileActivity.isVisible){
                ProfileActivity.mainActivity.ToastNotify();
            }

        }catch (NullPointerException e){}

    }
}
