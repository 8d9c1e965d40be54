// Stand-in for Google Play services' GoogleApiClient: a client that can never sign in here.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {

		private OnConnectionFailedListener failedListener;

		public Builder(Context context) {
		}

		// The client never connects, so these callbacks are never called.
		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListener = listener;
			return this;
		}

		public Builder addApi(Object api) {
			return this;
		}

		public Builder addScope(Object scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(failedListener);
		}
	}

	private final OnConnectionFailedListener failedListener;

	private GoogleApiClient(OnConnectionFailedListener failedListener) {
		this.failedListener = failedListener;
	}

	// No sign-in is possible here, so every attempt fails at once.
	public void connect() {
		// This stub fails during connect itself, where the real client reports the failure on a
		// later callback.
		if (failedListener != null) {
			failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
		}
	}

	public boolean isConnected() {
		return false;
	}

	public void disconnect() {
	}
}
