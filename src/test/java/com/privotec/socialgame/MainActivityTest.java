/*
 * Runs MainActivity under Robolectric and drives its billing service against a PlayStore bound in
 * the same process. Each test gets a fresh activity through the field initialisers. init registers
 * a non-consumable, a consumable and an SKU the store does not sell, then calls init on the
 * service. initWithPlay installs the store and waits for setup.
 */
package com.privotec.socialgame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.privotec.mobile.acs.services.billing.InAppPurchaseServiceBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	MainActivity activity = controller.get();
	InAppPurchaseServiceBase billing = activity.getInAppPurchaseService();
	SharedPreferences userData = activity.getSharedPreferences("user_data", 0);

	void init() {
		billing.addItem("gold", "hasGold", false);
		billing.addItem("coins_100", "coins", true);
		billing.addItem("unknown", "hasUnknown", false);
		billing.init(activity);
	}

	void initWithPlay() throws Exception {
		IInAppBillingService.PlayStore play = new IInAppBillingService.PlayStore(activity);
		play.addProduct("gold", "$1.99", 1990000, "USD");
		play.addProduct("coins_100", "$0.99", 990000, "USD");
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Play"), play);
		init();
		// Polls up to 500 times at 10 ms each, about five seconds in all, idling the main looper
		// so posted callbacks run. The wait ends once billing reports support.
		for (int i = 0; i < 500 && !billing.isBillingSupported(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void startsWithItsResourcesAndBillingService() {
		assertEquals("com.privotec.socialgame", activity.getPackageName());
		assertEquals("Social Game", activity.getTitle().toString());
		assertNotNull(billing);
	}

	@Test
	public void restoreTakesPricesAndOwnershipFromPlay() throws Exception {
		initWithPlay();
		assertTrue(billing.isBillingSupported());
		assertEquals("$1.99", billing.getPrice("gold"));
		assertEquals("$0.99", billing.getPrice("coins_100"));
		// The store sells no "unknown", so no price is filled in and the registered null
		// placeholder remains.
		assertNull(billing.getPrice("unknown"));
		// The default of true proves the flag was actually written as false, since the store
		// reports no owned purchases.
		assertFalse(userData.getBoolean("hasGold", true));
	}

	@Test
	public void cancelledOrUnverifiedPurchasesAreRefunded() throws Exception {
		initWithPlay();
		billing.purchase("gold");
		assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
		// Result codes 0 and -1 are Activity.RESULT_CANCELED and RESULT_OK. The second result
		// carries purchase data whose signature is expected not to verify, so both results should
		// log a refund.
		activity.onActivityResult(10001, 0, null);
		billing.purchase("gold");
		activity.onActivityResult(10001, -1, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gold\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk"));
		assertEquals("inAppPurchaseRefund", ShadowLog.getLogsForTag("game").get(0).msg);
		assertEquals("inAppPurchaseRefund", ShadowLog.getLogsForTag("game").get(1).msg);
		assertFalse(userData.getBoolean("hasGold", false));
	}

	@Test
	public void withoutPlayBillingIsNotSupported() {
		// Refusing the bind action sends startSetup down its failed-bind path, so setup fails at
		// once and no flag is written.
		shadowOf(activity.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		init();
		assertFalse(billing.isBillingSupported());
		assertFalse(userData.contains("hasGold"));
	}

	@Test
	public void destroyUnbindsFromPlay() throws Exception {
		initWithPlay();
		controller.destroy();
		// Destroying the activity reaches the service's destroy. One unbound connection shows that
		// the billing bind was released.
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}
}
