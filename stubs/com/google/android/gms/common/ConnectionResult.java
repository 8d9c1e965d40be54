// Stand-in for Google Play services' ConnectionResult: why a client could not connect.
package com.google.android.gms.common;

public class ConnectionResult {

	// The player would have to sign in, which cannot happen here.
	public static final int SIGN_IN_REQUIRED = 4;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	// Nothing here can resolve a failure.
	public boolean hasResolution() {
		return false;
	}

	@Override
	public String toString() {
		String name = errorCode == SIGN_IN_REQUIRED ? "SIGN_IN_REQUIRED" : "UNKNOWN";
		return "ConnectionResult{errorCode=" + name + " (" + errorCode + ")}";
	}
}
