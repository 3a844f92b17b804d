/*
 * Marker interface with no methods that every ad network adapter here implements.
 */
package com.brasatec.android.sdk.ads;

public interface MediationAdapter {
}
