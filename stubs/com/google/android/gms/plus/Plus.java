// Stand-in for Google+ Plus: the API and scope a client asks for.
package com.google.android.gms.plus;

public class Plus {

	/**
	 * Plain objects here; Google's Plus gives an Api and a Scope.
	 */
	public static final Object API = new Object();
	public static final Object SCOPE_PLUS_LOGIN = new Object();
}
