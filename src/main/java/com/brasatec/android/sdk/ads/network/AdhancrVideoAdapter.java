/*
 * Empty MediationAdapter; the factory test expects it as the only video waterfall entry.
 */
package com.brasatec.android.sdk.ads.network;

import com.brasatec.android.sdk.ads.MediationAdapter;

public class AdhancrVideoAdapter implements MediationAdapter {
}
