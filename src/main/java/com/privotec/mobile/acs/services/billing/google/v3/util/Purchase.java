/*
 * Holds one purchase as parsed JSON for field lookups, along with the original string and
 * signature as received. The constructor throws on malformed JSON, and the getters give an empty
 * string for a missing field.
 */
package com.privotec.mobile.acs.services.billing.google.v3.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	JSONObject mJson;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mJson = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku() {
		return mJson.optString("productId");
	}

	public String getToken() {
		return mJson.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
