/*
 * Wraps the Play billing service binder. startSetup binds it and reports whether in-app billing
 * version 3 is supported, and the query, purchase and consume calls then go through mService.
 * Inventory queries and consumes run on a new thread and post their listener calls back to the
 * main looper. The purchase flow starts Play's buy intent and completes only when the activity
 * forwards its result to handleActivityResult, which matches it by the stored request code and
 * listener. dispose unbinds the connection and clears mService, so any later call finds no
 * service.
 */
package com.privotec.mobile.acs.services.billing.google.v3.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

// Google Play In-app Billing v3; a purchase counts only when its SHA1withRSA signature verifies.
public class IabHelper {

	/**
	 * ERROR stands for thrown exceptions and failed signature checks, not for a code the service
	 * returned.
	 */
	static final int OK = 0;
	static final int USER_CANCELED = 1;
	static final int BILLING_UNAVAILABLE = 3;
	static final int ERROR = -1000;

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect or dispose.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Tied to the main looper, so listener calls posted from worker threads run on the UI thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set only when a buy intent is launched. handleActivityResult clears the listener, so each
	 * purchase result is delivered at most once.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Asks about version 3 and type inapp. The service's answer becomes the
					// result, so any non-zero code reports a failed setup.
					response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				} catch (RemoteException e) {
					response = ERROR;
				}
				listener.onIabSetupFinished(new IabResult(response));
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When binding is refused, the connection is dropped so that dispose won't unbind it, and
		// the listener hears BILLING_UNAVAILABLE at once on the calling thread.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE));
		}
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				int response;
				try {
					response = queryPurchases(inventory);
					if (response == OK && querySkuDetails) {
						Bundle query = new Bundle();
						// moreSkus must be non-null whenever querySkuDetails is true; otherwise
						// this copy throws and the result becomes ERROR.
						query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
						Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", query);
						// The details call's code replaces the purchases code, so a failure here
						// reports failure even though the owned purchases are already filled in.
						response = details.getInt("RESPONSE_CODE");
						for (String json : details.getStringArrayList("DETAILS_LIST")) {
							SkuDetails skuDetails = new SkuDetails(json);
							// Keyed by productId from the raw JSON, so a SKU the service does not
							// return is simply absent.
							inventory.mSkuMap.put(skuDetails.mJson.getString("productId"), skuDetails);
						}
					}
				} catch (Exception e) {
					// Any failure, including a null mService or malformed JSON, becomes ERROR, and
					// the partly filled inventory is still delivered.
					response = ERROR;
				}
				final IabResult result = new IabResult(response);
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	/**
	 * Signatures pair with purchase data by index. A purchase whose check fails is dropped without
	 * notice, and a second purchase with the same SKU replaces the first.
	 */
	int queryPurchases(Inventory inventory) throws Exception {
		Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
		List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		for (int i = 0; i < data.size(); i++) {
			Purchase purchase = verified(data.get(i), signatures.get(i));
			if (purchase != null) {
				inventory.mPurchaseMap.put(purchase.getSku(), purchase);
			}
		}
		return owned.getInt("RESPONSE_CODE");
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		int response;
		try {
			// The developer payload is sent empty.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", "");
			response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == OK) {
				// Stored before the intent is sent so that handleActivityResult can match the
				// returning result. The listener then hears nothing until that result arrives.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			// A failure while fetching or sending clears the stored listener so that a stale
			// result can't reach it, then reports ERROR below.
			mPurchaseListener = null;
			response = ERROR;
		}
		// Also reached for any non-OK code from the service, which is reported with no purchase.
		listener.onIabPurchaseFinished(new IabResult(response), null);
	}

	/**
	 * Returns false for results it does not own, letting the activity handle them.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (requestCode != mRequestCode || listener == null) {
			return false;
		}
		mPurchaseListener = null;
		// RESULT_CANCELED gives USER_CANCELED, while any other code, or RESULT_OK with null data,
		// stays ERROR. RESULT_OK with data that lacks RESPONSE_CODE defaults to OK.
		int response = resultCode == Activity.RESULT_CANCELED ? USER_CANCELED : ERROR;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && data != null) {
			response = data.getIntExtra("RESPONSE_CODE", OK);
		}
		if (response == OK) {
			// response can be OK here only when data is non-null. The purchase must still verify,
			// or the result becomes ERROR.
			purchase = verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			response = purchase == null ? ERROR : OK;
		}
		listener.onIabPurchaseFinished(new IabResult(response), purchase);
		return true;
	}

	/**
	 * Rebuilds the RSA key from the base64 X.509 public key on every call and checks the signature
	 * over the UTF-8 bytes of the JSON exactly as received. A bad key, a null or malformed
	 * signature, or JSON that Purchase can't parse all give null, the same as a mismatch.
	 */
	Purchase verified(String json, String signature) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, 0))));
			verifier.update(json.getBytes("UTF-8"));
			if (verifier.verify(Base64.decode(signature, 0))) {
				return new Purchase(json, signature);
			}
		} catch (Exception e) {
			if (mDebugLog) {
				Log.d("IabHelper", "Signature not verified: " + e);
			}
		}
		return null;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					// The service's code, or ERROR on RemoteException, is posted to the main
					// thread. A null listener just skips the callback.
					response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					response = ERROR;
				}
				final IabResult result = new IabResult(response);
				if (listener != null) {
					mHandler.post(new Runnable() {
						public void run() {
							listener.onConsumeFinished(purchase, result);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Runs on the caller's thread and consumes the SKU only if it is among the verified owned
	 * purchases; the consume code is discarded.
	 */
	public void consumeTestItem(String sku) throws Exception {
		Inventory inventory = new Inventory();
		if (queryPurchases(inventory) == OK && inventory.hasPurchase(sku)) {
			mService.consumePurchase(3, mContext.getPackageName(), inventory.mPurchaseMap.get(sku).getToken());
		}
	}

	/**
	 * Unbinds only when startSetup actually bound a connection. Both references are cleared, so a
	 * repeated call does nothing.
	 */
	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
	}
}
