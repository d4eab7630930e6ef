/*
 * Process-wide singleton that watches the system connectivity broadcast and notifies registered
 * ConnectivityListeners. Its receiver is registered on the application context when the first
 * listener is added and unregistered when the last one is removed. Listeners fire only on a
 * broadcast that reports an active network while the static connected flag is true, and only when
 * that broadcast is not the sticky one replayed at registration. Any broadcast with a network then
 * clears the flag, and a broadcast without one sets it again.
 */
package com.evnelio.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import core.AppContextHolder;

public class ConnectivityMonitor {

	private static ConnectivityMonitor instance;
	// True until a network is seen; set again when the network is lost.
	private static boolean connected = true;
	
	public static synchronized ConnectivityMonitor getInstance() {
		if (instance == null) {
			instance = new ConnectivityMonitor();
		}

		return instance;
	}

	protected BroadcastReceiver	connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

			if (networkInfo != null) {

				if (connected) {
					// The sticky broadcast replayed at registration reports the current state
					// rather than a change, so it clears the flag without notifying.
					if (networkInfo.isConnectedOrConnecting() && !isInitialStickyBroadcast()) {
						if (listeners != null && !listeners.isEmpty()) {
							for (ConnectivityListener listener: listeners) {
								listener.onConnectivityChanged();
							}
						}
					}
					setConnected(false);
				}
			} else {
				setConnected(true);
			}
		}
	};

	private void registerReceiver3() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		AppContextHolder.getInstance().getContext().registerReceiver(this.connectivityReceiver, intentFilter);
	}

	private void unregisterReceiver2() {
		if (connectivityReceiver != null) {
			AppContextHolder.getInstance().getContext().unregisterReceiver(this.connectivityReceiver);
		}
	}

	protected List<ConnectivityListener> listeners = new ArrayList<>();

	public void addListener(ConnectivityListener listener) {

		// Checked before adding, so the receiver is registered only when the list goes from empty
		// to one listener.
		if (listeners.isEmpty()) {
			registerReceiver3();
		}

		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(ConnectivityListener listener) {

		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}

		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// for example when removing from an already empty list; that exception is ignored.
		if (listeners.isEmpty()) {
			try {
				unregisterReceiver2();
			} catch (IllegalArgumentException ex) {}
		}
	}

	static void setConnected(boolean c) {
		connected = c;
	}
}
