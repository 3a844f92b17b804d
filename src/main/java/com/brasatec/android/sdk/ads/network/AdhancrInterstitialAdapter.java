/*
 * Empty MediationAdapter; the factory test expects it for ADHANCR in interstitial waterfalls.
 */
package com.brasatec.android.sdk.ads.network;

import com.brasatec.android.sdk.ads.MediationAdapter;

public class AdhancrInterstitialAdapter implements MediationAdapter {
}
