// Stand-in for Amazon Mobile Ads' Ad: any Amazon ad, as its listener is told about it.
package com.amazon.device.ads;

public interface Ad {
}
