/*
 * Wraps a billing response code. Success means exactly OK, 0, so every other value, ERROR
 * included, counts as a failure.
 */
package com.privotec.mobile.acs.services.billing.google.v3.util;

public class IabResult {

	int mResponse;

	public IabResult(int response) {
		mResponse = response;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: response " + mResponse;
	}
}
