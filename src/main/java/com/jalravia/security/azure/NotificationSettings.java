/*
 * Holds the hub name and listen connection string that RegistrationIntentService passes to
 * NotificationHub; both are mutable static fields.
 */
package com.jalravia.security.azure;

public class NotificationSettings {

    public static String HubName = "<NOTIFICATION_HUB_NAME>";
    public static String HubListenConnectionString = "Endpoint=sb://notification-hub.example/;SharedAccessKeyName=DefaultFullSharedAccessSignature;SharedAccessKey=<SHARED_ACCESS_KEY>";

}
