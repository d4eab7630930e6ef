package com.evnelio.common.models;

/**
 * A country offered by the global properties; the app only counts on its presence.
 */
public class Country {
}
