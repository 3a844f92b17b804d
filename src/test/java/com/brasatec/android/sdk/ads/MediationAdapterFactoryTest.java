/*
 * Checks how the factory turns a semicolon-separated network list into adapters, comparing their
 * simple class names joined by semicolons.
 */
package com.brasatec.android.sdk.ads;

import static com.brasatec.android.sdk.ads.MediationAdapterFactory.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class MediationAdapterFactoryTest {

	static String names(List<MediationAdapter> adapters) {
		String names = "";
		for (MediationAdapter adapter : adapters) {
			names += adapter.getClass().getSimpleName() + ";";
		}
		return names;
	}

	@Test
	public void interstitialWaterfallKeepsOrderAndSkipsNetworksWithoutAdapter() {
		assertEquals("InMobiAdapter;AdhancrInterstitialAdapter;DummyAdapter;", names(buildInterstitialAdapterWaterfall("INMOBI;VUNGLE;ADHANCR;DUMMY")));
		// A string of only separators gives null, while an empty string gives an empty list, so
		// the two inputs are not treated alike.
		assertNull(buildInterstitialAdapterWaterfall(";;"));
		assertEquals("", names(buildInterstitialAdapterWaterfall("")));
	}

	@Test
	public void videoWaterfallTakesOnlyAdhancr() {
		// DUMMY and INMOBI are dropped here even though both have interstitial adapters.
		assertEquals("AdhancrVideoAdapter;", names(buildVideoAdapterWaterfall("DUMMY;ADHANCR;INMOBI")));
	}
}
