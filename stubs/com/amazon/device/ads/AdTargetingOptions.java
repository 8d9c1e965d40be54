// Stand-in for Amazon Mobile Ads' AdTargetingOptions: the options a banner request is sent with; none are set here.
package com.amazon.device.ads;

public class AdTargetingOptions {
}
