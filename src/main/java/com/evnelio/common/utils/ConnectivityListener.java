/*
 * Callback that ConnectivityMonitor invokes on each registered listener when a network becomes
 * active again.
 */
package com.evnelio.common.utils;

public interface ConnectivityListener {

	void onConnectivityChanged();
}
