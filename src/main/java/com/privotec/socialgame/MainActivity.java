/*
 * Owns the in-app purchase service. It creates the Google service in onCreate, offers each
 * activity result to that service first and passes on only the results it declines, and relays
 * stop and destroy. The service is created here but not initialised, so callers add items and call
 * init themselves.
 */
package com.privotec.socialgame;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.privotec.mobile.acs.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.acs.services.billing.google.GoogleInAppPurchaseService;

public class MainActivity extends Activity {

	private InAppPurchaseServiceBase mInAppPurchaseService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInAppPurchaseService = new GoogleInAppPurchaseService();
	}

	public InAppPurchaseServiceBase getInAppPurchaseService() {
		return mInAppPurchaseService;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!mInAppPurchaseService.activityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		mInAppPurchaseService.stop();
	}

	@Override
	protected void onDestroy() {
		mInAppPurchaseService.destroy();
		super.onDestroy();
	}

	public String getInAppKey() {
		return null;
	}

	/**
	 * True only for a debuggable build, read from the application flags.
	 */
	public boolean isLogEnable() {
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
