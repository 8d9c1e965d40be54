// Stand-in for Amazon Mobile Ads' AdError: why an ad did not load.
package com.amazon.device.ads;

public class AdError {

	private final String message;

	public AdError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
