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
import java.util.Set;
import java.util.UUID;

public class NotificationHub {

    private final String notificationHubPath;
    private final Context context;

    public NotificationHub(String notificationHubPath, String connectionString, Context context) {
        if (notificationHubPath == null || notificationHubPath.isEmpty()) {
            throw new IllegalArgumentException("notificationHubPath");
        }
        if (connectionString == null || !connectionString.contains("Endpoint=")) {
            throw new IllegalArgumentException("connectionString");
        }
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        this.notificationHubPath = notificationHubPath;
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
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
        Set<String> tagSet = new LinkedHashSet<>();
        if (tags != null) {
            tagSet.addAll(Arrays.asList(tags));
        }
        if (!prefs.edit()
                .putString(idKey, registrationId)
                .putStringSet(notificationHubPath + "/tags:" + pnsHandle, tagSet)
                .commit()) {
            throw new Exception("The registration could not be stored.");
        }
        return new Registration(registrationId);
    }
}
