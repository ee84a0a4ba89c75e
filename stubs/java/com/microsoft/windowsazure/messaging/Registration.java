/*
 * Stand-in for the Azure Notification Hubs client's com.microsoft.windowsazure.messaging.Registration,
 * written for this project: the record NotificationHub.register returns (the hub is an outside
 * service that cannot be reached here).
 */
package com.microsoft.windowsazure.messaging;

public class Registration {

    private final String registrationId;

    Registration(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getRegistrationId() {
        return registrationId;
    }
}
