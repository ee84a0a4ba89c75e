/*
 * Stand-in for the Azure Notification Hubs client's com.microsoft.windowsazure.messaging.NotificationHub,
 * written for this project. The hub is an outside service that cannot be reached here, so
 * register() records the registration on the device, in the SharedPreferences file
 * "notification_hub": for each hub and PNS handle its registration id
 * ("<hubName>/registrationId:<handle>", generated once and kept for later registrations of the same
 * handle) and its tags ("<hubName>/tags:<handle>", a string set replaced on each registration).
 */
package com.microsoft.windowsazure.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

public class NotificationHub {

    private final String notificationHubPath;
    private final Context context;

    public NotificationHub(String notificationHubPath, String connectionString, Context context) {
        this.notificationHubPath = notificationHubPath;
        this.context = context.getApplicationContext();
    }

    public Registration register(String pnsHandle, String... tags) throws Exception {
        if (pnsHandle == null || pnsHandle.trim().isEmpty()) {
            throw new IllegalArgumentException("pnsHandle");
        }
        SharedPreferences prefs = context.getSharedPreferences("notification_hub", Context.MODE_PRIVATE);
        String idKey = notificationHubPath + "/registrationId:" + pnsHandle;
        String registrationId = prefs.getString(idKey, null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString();
        }
        prefs.edit()
                .putString(idKey, registrationId)
                .putStringSet(notificationHubPath + "/tags:" + pnsHandle, new LinkedHashSet<>(Arrays.asList(tags)))
                .commit();
        return new Registration(registrationId);
    }
}
