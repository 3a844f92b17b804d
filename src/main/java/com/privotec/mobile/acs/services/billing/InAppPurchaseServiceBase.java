/*
 * Keeps the store catalogue and the user's purchase flags for a billing back end, and leaves the
 * store-specific work to subclasses. Items are registered with addItem. init stores the activity,
 * opens the "user_data" preferences editor and calls registerObservers, and it must run before any
 * result callback, because only init creates that editor. purchase records the requested SKU in
 * mSku and hands off to purchaseImpl. Subclasses report results through onItemPurchased,
 * onItemPurchaseRefund and saveConsumablePurchaseInformation.
 */
package com.privotec.mobile.acs.services.billing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.privotec.socialgame.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

public abstract class InAppPurchaseServiceBase {

	protected static final String TAG = "InAppPurchaseService";

	protected MainActivity mMainActivity;
	protected String mSku;
	protected String mTestInAppFlag;
	protected String purchaseReceipt;
	protected boolean mRestoreRequestSent;
	protected boolean mIsBillingSupported;

	/**
	 * Maps a store SKU to the preference key of a non-consumable item. Because the map is
	 * bidirectional, putting a key or a value that is already present replaces the old pairing.
	 */
	protected BidiMap mStoreToUserDataBidiMap = new DualHashBidiMap();
	protected BidiMap mConsumablesStoreToUserDataBidiMap = new DualHashBidiMap();
	/**
	 * addItem fills prices with null placeholders, so a present key with a null value means the
	 * item is registered but its price is not yet known.
	 */
	protected Map<String, String> mStorePricesMap = new HashMap<String, String>();
	protected Map<String, String> mConsumablesStorePricesMap = new HashMap<String, String>();
	protected Map<String, String> mStoreCurrencyCodes = new HashMap<String, String>();
	protected Map<String, Float> mStorePriceValues = new HashMap<String, Float>();

	/**
	 * Created in init. Puts on it stay pending until a commit, which updateParams or
	 * saveConsumablePurchaseInformation performs.
	 */
	private SharedPreferences.Editor mUserData;

	protected abstract void registerObservers();

	public abstract void purchaseImpl();

	public abstract boolean activityResult(int requestCode, int resultCode, Intent data);

	public abstract void stop();

	public abstract void destroy();

	/**
	 * Consumables and non-consumables go into separate map pairs, while the currency code and
	 * price value maps are shared and keyed by store id.
	 */
	public void addItem(String storeId, String userDataId, boolean consumable) {
		if (consumable) {
			mConsumablesStoreToUserDataBidiMap.put(storeId, userDataId);
			mConsumablesStorePricesMap.put(storeId, null);
		} else {
			mStoreToUserDataBidiMap.put(storeId, userDataId);
			mStorePricesMap.put(storeId, null);
		}
		mStoreCurrencyCodes.put(storeId, null);
		mStorePriceValues.put(storeId, null);
	}

	public void init(MainActivity activity) {
		mMainActivity = activity;
		mUserData = activity.getSharedPreferences("user_data", 0).edit();
		registerObservers();
	}

	public void purchase(String storeId) {
		mSku = storeId;
		purchaseImpl();
	}

	/**
	 * Looks in the non-consumable prices first, then falls back to the consumable prices. For a
	 * consumable "coins_100", the first lookup gives null and the second gives its price; an
	 * unregistered id gives null from both.
	 */
	public String getPrice(String storeId) {
		String price = mStorePricesMap.get(storeId);
		return price != null ? price : mConsumablesStorePricesMap.get(storeId);
	}

	public boolean isBillingSupported() {
		return mIsBillingSupported;
	}

	protected void logMessage(String message) {
		Log.d(TAG, message);
	}

	/**
	 * Writes only to the pending editor, so nothing persists until updateParams commits it.
	 */
	protected void onItemPurchased(String storeId) {
		mUserData.putBoolean((String) mStoreToUserDataBidiMap.get(storeId), true);
	}

	protected void onItemPurchaseRefund(String storeId) {
		mUserData.putBoolean((String) mStoreToUserDataBidiMap.get(storeId), false);
	}

	protected void updateParams() {
		mUserData.commit();
	}

	/**
	 * Unlike the flag writes, this commits at once, storing the current purchaseReceipt under the
	 * consumable's key.
	 */
	protected void saveConsumablePurchaseInformation(String storeId) {
		mUserData.putString((String) mConsumablesStoreToUserDataBidiMap.get(storeId), purchaseReceipt).commit();
	}

	protected void logAnalyticsForPurchase(String storeId, String value) {
		Log.i(TAG, "Purchase " + storeId + ": " + value);
	}

	protected void logAnalyticsForPurchaseConsumableItem(String storeId) {
		Log.i(TAG, "Consumable purchase " + storeId);
	}
}
