/*
 * Parses one SKU details JSON string. The getters give an empty string or 0 when a field is
 * missing. For example, price_amount_micros 1990000 means 1.99 in the currency code.
 */
package com.privotec.mobile.acs.services.billing.google.v3.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

	JSONObject mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = new JSONObject(jsonSkuDetails);
	}

	public String getPrice() {
		return mJson.optString("price");
	}

	public String getPriceCurrencyCode() {
		return mJson.optString("price_currency_code");
	}

	public long getPriceAmountMicros() {
		return mJson.optLong("price_amount_micros");
	}
}
