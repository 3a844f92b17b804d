/*
 * Passes purchase outcomes to native code, and the static block must load the game library before
 * any of these native methods can be called.
 */
package com.privotec.mobile.acs.services;

public class ActionUtilsWrapperJni {

	static {
		System.loadLibrary("game");
	}

	public native void inAppPurchaseValid();

	public native void inAppPurchaseInvalid();

	public native void inAppPurchaseRefund();

	public native void newPurchase(String itemId);
}
