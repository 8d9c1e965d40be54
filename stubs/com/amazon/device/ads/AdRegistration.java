// Stand-in for Amazon Mobile Ads' AdRegistration: takes the app key, which nothing here uses.
package com.amazon.device.ads;

public class AdRegistration {

	public static void setAppKey(String appKey) {
	}
}
