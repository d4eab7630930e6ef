/*
 * Gson request body built once through the constructor; with no getters, its four fields leave the
 * object only through serialisation.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Switches notifications of a feature (typeId null) or of one of its types for a user.
 */
public class PostNotificationsSettingRequest {

    @Expose
    @SerializedName("userId")
    private String userId;

    @Expose
    @SerializedName("featureId")
    private String featureId;

    @Expose
    @SerializedName("typeId")
    private String typeId;

    @Expose
    @SerializedName("allowNotifications")
    private boolean allowNotifications;

    /**
     * Pass a null typeId for a switch that covers the whole feature; Gson omits null fields by
     * default, so the body then carries no typeId key.
     */
    public PostNotificationsSettingRequest(String userId, String featureId, String typeId, boolean allowNotifications) {
        this.userId = userId;
        this.featureId = featureId;
        this.typeId = typeId;
        this.allowNotifications = allowNotifications;
    }
}
