package com.jalravia.security.model;

import com.google.gson.annotations.SerializedName;

/**
 * The reply of POST token. Field names are the JSON keys, except the OAuth2 "access_token".
 * Confirmation and IsAprovated are boxed, so an absent value stays null.
 */
public class Login {

    @SerializedName("access_token")
    private String AccessToken;
    private String ApplicationUserId;
    private String CompleteName;
    /**
     * "Guard" or "Supervisor".
     */
    private String Role;
    private Boolean Confirmation;
    private Boolean IsAprovated;
    private String Message;
    private String Exception;

    public String getAccessToken() {
        return AccessToken;
    }

    public String getApplicationUserId() {
        return ApplicationUserId;
    }

    public String getCompleteName() {
        return CompleteName;
    }

    public String getRole() {
        return Role;
    }

    public Boolean getConfirmation() {
        return Confirmation;
    }

    public Boolean getIsAprovated() {
        return IsAprovated;
    }

    public String getMessage() {
        return Message;
    }

    public String getException() {
        return Exception;
    }
}
