/*
 * Turns network names into mediation adapter instances for interstitial and video ads, either one
 * at a time or as an ordered waterfall from a semicolon-separated string. Each waterfall method
 * splits its input and calls the matching single-adapter builder for each name. A single-adapter
 * builder returns null for a name with no branch or when construction fails, and the waterfall
 * drops those nulls.
 */
package com.brasatec.android.sdk.ads;

import android.util.Log;

import com.brasatec.android.sdk.ads.network.AdhancrInterstitialAdapter;
import com.brasatec.android.sdk.ads.network.AdhancrVideoAdapter;
import com.brasatec.android.sdk.ads.network.DummyAdapter;
import com.brasatec.android.sdk.ads.network.InMobiAdapter;

import java.util.ArrayList;
import java.util.List;

public class MediationAdapterFactory {

    public static final String AD_NETWORK_ADHANCR = "ADHANCR";
    public static final String AD_NETWORK_DUMMY = "DUMMY";
    public static final String AD_NETWORK_VUNGLE = "VUNGLE";
    public static final String AD_NETWORK_INMOBI = "INMOBI";
    
    /**
     * Names match by exact, case-sensitive equality with no trimming, so " INMOBI" or "VUNGLE"
     * yields null.
     */
    public static MediationAdapter buildInterstitialAdapterFor(String network) {
        MediationAdapter result = null;
        
        try {
            if (network.equals(AD_NETWORK_DUMMY)) {
                result = new DummyAdapter();
            }
            else if (network.equals(AD_NETWORK_ADHANCR)) {
                try {
                    result = new AdhancrInterstitialAdapter();
                } catch (NoClassDefFoundError e) {
                    Log.e("brasaTec", "Adhancr plugin not found");
                    throw e;
                }
                
            } else if (network.equals(AD_NETWORK_INMOBI)) {
                result = new InMobiAdapter();    
            }
        }
        catch (Throwable ex) {
            Log.e("brasaTec", "Failed to build interstitial adapter for " + network, ex);
        }
        
        return result;
    }
    
    public static List<MediationAdapter> buildInterstitialAdapterWaterfall(String waterfallCSV) {
        List<MediationAdapter> result = null;
        String[] networkArray = waterfallCSV.split(";");
        // String.split drops trailing empty strings, so ";;" gives length 0 and a null result,
        // while "" gives [""] and an empty list.
        if (0 < networkArray.length) {
            result = new ArrayList<MediationAdapter>();
            for (String network : networkArray) {
                MediationAdapter adapter = buildInterstitialAdapterFor(network);
                // Unknown, empty or failed entries are skipped and the rest keep their input
                // order, e.g. "INMOBI;;DUMMY" gives two adapters.
                if (adapter != null) {
                    result.add(adapter);
                }
            }
        }
        return result;
    }
    
    public static MediationAdapter buildVideoAdapterFor(String network) {
        MediationAdapter result = null;
        
        try {
            // ADHANCR is the only name that produces a video adapter; any other name returns null.
            if (network.equals(AD_NETWORK_ADHANCR)) {
                result = new AdhancrVideoAdapter();
            }
        }
        catch (Throwable ex) {
            Log.e("brasaTec", "Failed to build video adapter for " + network, ex);
        }
        
        return result;
    }
    
    public static List<MediationAdapter> buildVideoAdapterWaterfall(String waterfallCSV) {
        List<MediationAdapter> result = null;
        String[] networkArray = waterfallCSV.split(";");
        if (0 < networkArray.length) {
            result = new ArrayList<MediationAdapter>();
            for (String network : networkArray) {
                MediationAdapter adapter = buildVideoAdapterFor(network);
                if (adapter != null) {
                    result.add(adapter);
                }
            }
        }
        return result;
    }
    
}
