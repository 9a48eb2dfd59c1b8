package com.google.android.gms.common;

import android.os.Bundle;

/** Stand-in for Play services' GooglePlayServicesClient: the callbacks a client such as LocationClient reports to. */
public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
