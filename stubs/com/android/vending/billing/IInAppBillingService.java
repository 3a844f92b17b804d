// Stand-in for Google Play's In-app Billing v3 service: its AIDL interface, in one process, and
// the Play Store's side, which a run binds for the billing bind intent.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		/**
		 * The generated AIDL Stub returns null for a null binder and wraps a binder from another
		 * process in a proxy. This one only casts, so it works only with a PlayStore in the same
		 * process.
		 */
		public static IInAppBillingService asInterface(IBinder binder) {
			return (IInAppBillingService) binder;
		}

		public IBinder asBinder() {
			return this;
		}
	}

	// Sells the products it is given; nobody owns any: it answers unpaid.
	class PlayStore extends Stub {

		private Context mContext;
		private Map<String, String> mDetails = new HashMap<String, String>();

		public PlayStore(Context context) {
			mContext = context;
		}

		public void addProduct(String sku, String price, long priceMicros, String currencyCode) throws JSONException {
			mDetails.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
					.put("price_amount_micros", priceMicros).put("price_currency_code", currencyCode).toString());
		}

		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion == 3 ? 0 : 3;
		}

		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (mDetails.containsKey(sku)) {
					details.add(mDetails.get(sku));
				}
			}
			Bundle answer = answer(0);
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}

		/**
		 * Play's buy intent opens its purchase dialog, whereas this one wraps an empty Intent. The
		 * API version and type are also ignored here.
		 */
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			if (!mDetails.containsKey(sku)) {
				return answer(4);
			}
			Bundle answer = answer(0);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle answer = answer(0);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return answer;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return 8;
		}

		private static Bundle answer(int responseCode) {
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", responseCode);
			return answer;
		}
	}
}
