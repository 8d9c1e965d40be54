// Stand-in for Amazon Mobile Ads' AdProperties: what a loaded ad is; nothing here describes one.
package com.amazon.device.ads;

public class AdProperties {
}
