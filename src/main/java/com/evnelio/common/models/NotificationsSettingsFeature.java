package com.evnelio.common.models;

public class NotificationsSettingsFeature {
}
