package com.evnelio.common.models.norvoMex;

/**
 * A response saved in the debugger's remote store, listed per group.
 */
public class FirebaseSavedResponse {
}
